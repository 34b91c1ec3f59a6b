/*
 * Parses a dotted "[catalog.][schema.]tablename" string into catalog, schema and table parts, and
 * rebuilds a normalized full name from them. The original and plain accessors are filled with the
 * same split values, and the input string is kept as the original full name. Equality, ordering
 * and the hash code cached at construction all depend only on the rebuilt full name.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;

public class TableName implements Comparable, Serializable
{
    private final String origFullName;
    private final String origSchemaName;
    private final String origShortName;
    private final String fullName;
    private final String schemaName;
    private final String shortName;
    private final boolean hasSchema;
    private final boolean hasCatalog;
    private final String catalogName;
    private final String origCatalogName;
    private final int hashcode;

    public TableName(String tname)
    {
        // Null or empty input is rejected with the same ConfigException used for malformed names.
        if (tname == null || tname.length() == 0)
            throw new ConfigException("Table names only support [catalog.][schema.]tablename");

        origFullName = tname;
        // The input is trimmed before splitting, and split drops trailing empty strings. So "a."
        // becomes one part and is accepted as table "a", while "." yields no parts and is
        // rejected.
        String[] parts = tname.trim().split("\\.");

        //three parts must start with catalog...
        int schemaOffset = 0;

        // One or two parts are allowed if the last is non-empty. Three parts need a non-empty
        // catalog, and schemaOffset then points the schema at index 1. For example, "c.s.t" gives
        // catalog c, schema s, table t.
        if ((parts.length > 0 && parts.length <= 2) &&
            (parts[parts.length - 1].length() != 0))
            schemaOffset = 0;
            // these are the allowed parts
        else if (parts.length == 3 && parts[0].length() > 0)
            schemaOffset = 1;
        else
            // don't allow any other case
            throw new ConfigException("Table names only support [catalog.][schema.]tablename");

        origCatalogName = parts.length > 2 ? parts[0] : "";
        origSchemaName = parts.length > 1 ? parts[schemaOffset] : "";
        origShortName = parts[parts.length-1];
        catalogName = origCatalogName;
        schemaName = origSchemaName;
        shortName = origShortName;
        // Empty segments are dropped when rebuilding, so "c..t" gets full name "c.t" with
        // hasSchema false. Because the parts come from the trimmed string, " s.t " becomes "s.t"
        // while getOriginalName keeps the spaces.
        String tmpfullName = (schemaName.length() == 0) ? shortName :
                schemaName + "." + shortName;

        tmpfullName = (catalogName.length() == 0) ? tmpfullName :
                catalogName + "." + tmpfullName;
        fullName = tmpfullName;

        hasSchema = schemaName.length() > 0;
        hasCatalog = catalogName.length() > 0;

        //the name is immutable, so the hash code is computed once
        hashcode = preCalcHashCode();
    }


    public String getFullName()
    {
        return fullName;
    }


    public String getShortName()
    {
        return shortName;
    }

    public String getOriginalName()
    {
        return origFullName;
    }

    public String getOriginalShortName()
    {
        return origShortName;
    }

    public String getOriginalSchemaName()
    {
        return origSchemaName;
    }



    public boolean hasSchemaName()
    {
        return hasSchema;
    }

    public boolean hasCatalogName()
    {
        return hasCatalog;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getCatalogName()
    {
        return catalogName;
    }

    public String getOriginalCatalogName()
    {
        return origCatalogName;
    }

    public String toString()
    {
        return getFullName();
    }


    /**
     * Converts the full table name to camel case.
     */
    public String toCamelCase()
    {
        return Convert.toCamelCase(fullName, 8);
    }


    /**
     * Comparison is only on the case-sensitive full name, so "S.T" differs from "s.t", while "
     * s.t" equals "s.t".
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TableName))
            return false;
        if (this == obj)
            return true;
        TableName rhs = (TableName)obj;
        return fullName.equals(rhs.fullName);
    }

    public int hashCode()
    {
        return hashcode;
    }

    /**
     * Orders by full name. A non-TableName argument throws ClassCastException, and null throws
     * NullPointerException.
     */
    public int compareTo(Object obj)
    {
        TableName t = (TableName) obj;
        return fullName.compareTo(t.fullName);
    }

    /**
     * Derived only from fullName, which the constructor always sets non-null, so equal names
     * always share a hash code.
     */
    private final int preCalcHashCode()
    {
        return (7 * 97 + ((fullName != null )  ? fullName.hashCode() : 0));
    }

}
