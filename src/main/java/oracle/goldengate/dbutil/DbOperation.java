/*
 * Describes one row-level change for a table. It splits the qualified table name into schema and
 * table parts, maps a numeric operation code to a type label, parses the transaction time with a
 * shared lenient formatter, and records the local read time at construction. Columns are appended
 * in arrival order and can be looked up by name. The before/after predicates tell a consumer which
 * column values this kind of operation can carry.
 */
package oracle.goldengate.dbutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DbOperation {

    private static final byte HDR_IOTYPE_DO_DELETE = 3;
    private static final byte HDR_IOTYPE_DO_INSERT = 5;
    private static final byte HDR_IOTYPE_DO_DUMP = 65;
    private static final byte HDR_IOTYPE_DO_UPDATE = 10;
    private static final byte HDR_IOTYPE_DO_UPDATE_AC = 11;
    private static final byte HDR_IOTYPE_DO_UPDATE_FC = 15;
    private static final byte HDR_IOTYPE_DO_UPDATE_FC_PK =115;
    private static final byte HDR_IOTYPE_DO_TRUNCATE = 100;

    private static final String DO_DELETE = "Delete";
    private static final String DO_INSERT = "Insert";
    private static final String DO_DUMP = "Dump";
    private static final String DO_UPDATE = "Update";
    private static final String DO_TRUNCATE = "Truncate";
    private static final String DO_UNKNOWN = "Unknown";

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private String tableName;
    private String justTableName;
    private String justSchemaName;
    private String type;
    private int nativeType;
    private Date txTime;
    private List columns;
    private Date readTime;

    public DbOperation(String tableName, int ioType, String txTimeAsString) {
        this.tableName = tableName;
        // Splits at the last dot, so "HR.JOB_HISTORY" gives schema "HR" and table "JOB_HISTORY",
        // and "A.B.C" gives schema "A.B". With no dot the schema is empty.
        int dotPos = tableName.lastIndexOf('.');

        if (dotPos != -1) {
            justTableName = tableName.substring(dotPos + 1);
            justSchemaName = tableName.substring(0, dotPos);
        } else {
            justTableName = tableName;
            justSchemaName = "";
        }

        // The raw code is kept because canHaveBeforeValues and canHaveAfterValues test it rather
        // than the label, which setType may overwrite.
        nativeType = ioType;
        type = getDbOperationType(ioType);
        readTime = new Date();
        // An unparseable time leaves txTime null, and getTxTimeAsString then returns null.
        setTxTimeFromString(txTimeAsString);

    }

    /**
     * All four update codes map to the same "Update" label; any code outside the listed constants
     * yields "Unknown".
     */
    public static String getDbOperationType(int ioType) {
        if (ioType == HDR_IOTYPE_DO_DELETE) {
            return DO_DELETE;
        } else if (ioType == HDR_IOTYPE_DO_INSERT) {
            return DO_INSERT;
        } else if (ioType == HDR_IOTYPE_DO_DUMP) {
            return DO_DUMP;
        } else if (ioType == HDR_IOTYPE_DO_TRUNCATE) {
            return DO_TRUNCATE;
        } else if (ioType == HDR_IOTYPE_DO_UPDATE
                || ioType == HDR_IOTYPE_DO_UPDATE_AC
                || ioType == HDR_IOTYPE_DO_UPDATE_FC
                || ioType == HDR_IOTYPE_DO_UPDATE_FC_PK) {
            return DO_UPDATE;
        } else {
            return DO_UNKNOWN;
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Changes only the full name; the schema and table parts split in the constructor, and the XML
     * names cached from them, keep their old values.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getJustTableName() {
        return justTableName;
    }

    public String getJustSchemaName() {
        return justSchemaName;
    }

    /**
     * Lowercases the name, splits it on underscores, then capitalizes the first letter of each
     * piece and replaces any non-letter with 'X'. For example, "JOB_HISTORY" becomes "JobHistory"
     * and "TAB_1" becomes "TabX". The underscores themselves vanish, and empty pieces from doubled
     * underscores add nothing.
     */
    private static String xmlConvertNicely(String name) {
        String[] working = name.toLowerCase().split("_");
        String ret = "";

        for (int i = 0; i < working.length; i++) {
            for (int j = 0; j < working[i].length(); j++) {
                char c = working[i].charAt(j);

                if (Character.isLetter(c)) {
                    if (j == 0) {
                        ret = ret + Character.toUpperCase(c);
                    } else {
                        ret = ret + c;
                    }
                } else {
                    ret = ret + 'X';
                }
            }
        }

        return ret;
    }

    private String xmlTableName = null;

    /**
     * Converted on the first call and cached; later calls return the stored result.
     */
    public String getJustTableNameAsXMLName() {
        if (xmlTableName == null) {
            xmlTableName = xmlConvertNicely(justTableName);
        }
        return xmlTableName;
    }

    private String xmlSchemaName = null;

    static {
        // Lenient parsing lets out-of-range fields roll over instead of failing; for example, a
        // minute of 60 becomes the next hour.
        sdf.setLenient(true);
    }

    public String getJustSchemaNameAsXMLName() {
        if (xmlSchemaName == null) {
            xmlSchemaName = xmlConvertNicely(justSchemaName);
        }
        return xmlSchemaName;
    }

    public Date getTxTime() {
        return txTime;
    }

    public String getTxTimeAsString() {
        return txTime == null ? null : sdf.format(txTime);
    }

    /**
     * On a ParseException the previous txTime is kept, which right after construction is null.
     */
    public void setTxTimeFromString(String txTimeAsString) {
        try {
            txTime = sdf.parse(txTimeAsString);
        } catch (ParseException e) {
        }
    }

    public Date getReadTime() {
        return readTime;
    }

    public String getReadTimeAsString() {
        return sdf.format(readTime);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Only delete and the update codes can carry before values; insert, dump and truncate cannot.
     */
    public boolean canHaveBeforeValues() {
        if (nativeType == HDR_IOTYPE_DO_DELETE
                || nativeType == HDR_IOTYPE_DO_UPDATE
                || nativeType == HDR_IOTYPE_DO_UPDATE_AC
                || nativeType == HDR_IOTYPE_DO_UPDATE_FC
                || nativeType == HDR_IOTYPE_DO_UPDATE_FC_PK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Insert, dump and the update codes can carry after values; delete and truncate cannot, so an
     * update is the only kind that allows both.
     */
    public boolean canHaveAfterValues() {
        if (nativeType == HDR_IOTYPE_DO_INSERT
                || nativeType == HDR_IOTYPE_DO_DUMP
                || nativeType == HDR_IOTYPE_DO_UPDATE
                || nativeType == HDR_IOTYPE_DO_UPDATE_AC
                || nativeType == HDR_IOTYPE_DO_UPDATE_FC
                || nativeType == HDR_IOTYPE_DO_UPDATE_FC_PK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null, not an empty list, until the first column is added.
     */
    public List getDbColumns() {
        return columns;
    }

    public int getNumDbColumns() {
        if (columns != null) {
            return columns.size();
        } else {
            return 0;
        }
    }

    public void addDbColumn(DbColumn col) {
        if (columns == null) {
            columns = new ArrayList();
        }
        columns.add(col);
    }

    /**
     * Searches the columns in order, matching names exactly and case-sensitively, and returns the
     * first match. Returns null when nothing matches or when there are no columns.
     */
    public DbColumn getDbColumnByName(String name) {
        if ((columns == null) || (columns.size() == 0))
            return null;

        Iterator it = columns.iterator();
        while (it.hasNext()) {
            DbColumn c = (DbColumn) it.next();
            if (name.equals(c.getName()))
                return c;
        }
        return null;
    }

    public String toString() {
        String oprep = "DbOperation {";

        oprep = oprep + "Type:" + getType() + ",";
        oprep = oprep + "Table:" + getTableName() + ",";
        oprep = oprep + "TS:" + getTxTimeAsString() + ",";
        oprep = oprep + "ReadTS:" + getReadTimeAsString() + ",";
        oprep = oprep + "DbColumns:";

        if (getNumDbColumns() == 0) {
            oprep = oprep + "NULL";
        } else {
            oprep = oprep + "{";
            Iterator it = columns.iterator();
            while (it.hasNext()) {
                oprep = oprep + it.next().toString();
            }
            oprep = oprep + "}";
        }
        oprep = oprep + "}";

        return oprep;

    }

    /**
     * Prints the name conversion for two sample table names, giving "Employees" and "JobHistory".
     */
    public static void main(String[] args) {
        String test = "EMPLOYEES";
        System.out.println(test + " becomes " + xmlConvertNicely(test));
        test = "JOB_HISTORY";
        System.out.println(test + " becomes " + xmlConvertNicely(test));
    }

}
