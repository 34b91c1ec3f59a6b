package oracle.goldengate.datasource.meta;

import java.io.Serializable;

import oracle.goldengate.util.Convert;

/**
 * ColumnName provides the following:
 * 
 * - getColumnName() - toString() - toCamelCase()
 * 
 * Stores the original column name and can convert it to camel case format.
 */

public class ColumnName implements Comparable, Serializable
{
   /**
    * Both fields hold the same string; the name given at construction is kept unchanged.
    */
   private final String columnName;
   private final String columnNameOriginal;

   public ColumnName(String cname)
   {
      // Rejected up front so equals, compareTo and toString can use the name without null checks.
      if (cname == null) throw new IllegalArgumentException("Column name must be a non-null String value");
      columnNameOriginal = cname;
      columnName = cname;
   }

   /**
    * get the column name
    * 
    * @return the column name
    */
   public String getColumnName()
   {
      return columnName;
   }

   /**
    * get the originally supplied column name
    * 
    * @return the original column name
    */
   public String getOriginalColumnName()
   {
      return columnNameOriginal;
   }

   /**
    * Converts the original column name to camel case. Use
    * getOriginalColumnName() to get the original column name.
    * 
    * @return the column name in camel case form
    */
   public String toCamelCase()
   {
      return Convert.toCamelCase(columnNameOriginal);
   }

   /**
    * @return the column name
    */
   @Override
   public String toString()
   {
      return columnName;
   }

   /**
    * @param obj
    *           the object to be compared for equality
    * @return true if this object is the same as the object argument
    */
   @Override
      public boolean equals(Object obj)
   {
      if (this == obj) return true;
      if (!(obj instanceof ColumnName)) return false;
      ColumnName rhs = (ColumnName)obj;
      
      // Compares the exact string, so names differing only in case are different columns.
      return columnName.equals(rhs.columnName);
   }

   /**
    * @return a hash code value for this object
    */
   @Override
   public int hashCode()
   {
      int hash = 3;
      // The null branch is never taken, since the constructor rejects null names.
      hash = 79 * hash + (this.columnName != null ? this.columnName.hashCode() : 0);
      return hash;
   }

   /**
    * @param obj
    *           the object to be compared
    * @return a negative integer, zero, or a positive integer as this object is
    *         less than, equal to, or greater than the specified object.
    */
   @Override
   public int compareTo(Object obj)
   {
      if (this == obj) return 0;

      // A non-ColumnName argument throws ClassCastException; null throws NullPointerException.
      ColumnName c = (ColumnName)obj;
      // Case-sensitive ordering by UTF-16 code unit, so uppercase letters sort before lowercase.
      return columnName.compareTo(c.columnName);
   }
}
