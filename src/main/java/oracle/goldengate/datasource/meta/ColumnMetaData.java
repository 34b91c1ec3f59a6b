/*
 * Describes one table column: its name, index, lengths, nullability, key and partition membership,
 * a DsType built from GG type codes, and optional extra layout values in Meta. Constructors take
 * either raw short codes or a ColumnDataType, and the shorter code-based forms fill in defaults
 * and delegate to the full one. Most fields are set once. The name, tag and column data type can
 * change later, and the isAssigned constructors set the assigned flag after delegating. equals and
 * hashCode depend on the index and the current name, so renaming a column changes its identity.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;

import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ColumnMetaData provides metadata for each column in a table.
 * <p>
 * Most values are final and do not change once the column has been created.
 */
public class ColumnMetaData implements MetaData, Serializable
{
   private static final Logger logger = LoggerFactory.getLogger(ColumnMetaData.class);

   /**
    * Not final because renameColumn swaps in a new ColumnName; equals and hashCode read it.
    */
   private ColumnName cName;
   private final long cName_max_length;
   private final int cIndex;
   private final long cLength;
   /**
    * True when cLength is at least Integer.MAX_VALUE; size() then logs an error and, unless debug
    * logging is on, throws.
    */
   private final boolean warnOnLargeColumnSize;
   private final boolean throwExceptionOnLargeColumnSize = true;
   private final boolean is_nullable;
   private final boolean isKeyCol;
   private final int keyColIndex;
   private final long binaryLength;
   private final DsType colType;
   private final int native_data_type;
   // length of external data, not the same as binary length
   private final long externalLength;
   private final int sourceOrTarget;
   private final boolean isTimestamp; // called upon construction, based on
   // colType and binary_length
   private boolean isPartOfPartition = false;
   /**
    * -1 means no partition position; only the ColumnDataType constructors and the copy constructor
    * set it.
    */
   private int partitionColumnIndex = -1;
   // whether the column is assigned (mappings present between source and target) or not
   private boolean isAssigned = true;

   /**
    * Holds any object a caller attaches; it takes no part in equals, hashCode or toString.
    */
   private Object tag = null;

   /**
    * Meta.UNSET unless a Meta is passed to the full code-based constructor or copied; the
    * significant-digit getters read it directly.
    */
   private final Meta moreMeta;

   /**
    * Extra layout values for a column, all fixed at construction; Meta.UNSET sets every one to -1.
    */
   public static class Meta implements Serializable
   {
      private final int fetchOffset;
      private final int level;
      private final int bumpIfOdd;
      private final int internalLength;
      private final int tableLength;
      private final int mostSignificantDT;
      private final int leastSignificantDT;
      private final int elementaryItem;
      private final int occurs;

      /**
       * Built once in the constructor because every field is final, so toString just returns it.
       */
      private final String tostring;

      // shared instance for columns that have no additional metadata
      public static final Meta UNSET = new Meta();

      /**
       * Private; used only to create Meta.UNSET.
       */
      private Meta()
      {
         this(-1, -1, -1, -1, -1, -1, -1, -1, -1);
      }

      public Meta(int fetchOffset, int level, int bumpIfOdd, int internalLength, int tableLength, int mostSignificantDT, int leastSignificantDT, int elementaryItem, int occurs)
      {
         this.fetchOffset = fetchOffset;
         this.level = level;
         this.bumpIfOdd = bumpIfOdd;
         this.internalLength = internalLength;
         this.tableLength = tableLength;
         this.mostSignificantDT = mostSignificantDT;
         this.leastSignificantDT = leastSignificantDT;
         this.elementaryItem = elementaryItem;
         this.occurs = occurs;

         tostring = String.format("fetchOffset=%d, level=%d, bumpIfOdd=%d, internalLen=%d, tableLen=%d, mostSigDT=%d," +
               " leastSigDT=%d, elementItem=%d, occurs=%d", fetchOffset, level, bumpIfOdd, internalLength, tableLength,
               mostSignificantDT, leastSignificantDT, elementaryItem, occurs);
      }

      public int getFetchOffset()
      {
         return fetchOffset;
      }

      public int getLevel()
      {
         return level;
      }

      public int getBumpIfOdd()
      {
         return bumpIfOdd;
      }

      public int getInternalLength()
      {
         return internalLength;
      }

      public int getTableLength()
      {
         return tableLength;
      }

      public int getMostSignificantDT()
      {
         return mostSignificantDT;
      }

      public int getLeastSignificantDT()
      {
         return leastSignificantDT;
      }

      public int getElementaryItem()
      {
         return elementaryItem;
      }

      public int getOccurs()
      {
         return occurs;
      }

      @Override
      public String toString()
      {
         return tostring;
      }
   }

   // placeholder instance whose accessors all throw UnsupportedOperationException
   protected static final ColumnMetaData UNSET = new ColumnMetaData()
   {
      // Only the nine getters overridden here throw; other methods such as getDataType,
      // getOriginalColumnName and toString run the base code on the values set by the private
      // constructor.
      @Override
      public String getColumnName()
      {
         // nop always throws, so the return after it is never reached; Java still requires the
         // statement.
         nop();
         return null;
      }

      @Override
      public int getIndex()
      {
         nop();
         return -1;
      }

      @Override
      public long getBinaryLength()
      {
         nop();
         return -1;
      }

      @Override
      public boolean isNullable()
      {
         nop();
         return false;
      }

      @Override
      public boolean getNullable()
      {
         nop();
         return false;
      }

      @Override
      public boolean isKeyCol()
      {
         nop();
         return false;
      }

      @Override
      public int getKeyIndex()
      {
         nop();
         return -1;
      }

      @Override
      public long getColumnLength()
      {
         nop();
         return -1;
      }

      @Override
      public int getNativeDataType()
      {
         nop();
         return -1;
      }

      private void nop()
      {
         throw new UnsupportedOperationException("ColumnMetadata is UNSET; operations not supported.");
      }
   };


   /**
    * Null for objects built from raw codes unless setColumnDataType is called; the copy
    * constructor shares the same reference, so changes made through its setters show in both
    * objects.
    */
   private ColumnDataType columnDataType;

   /**
    * Runs when the anonymous UNSET is created; the chain goes through ColumnMetaData(String, int),
    * giving a max name length of 5 (the length of "UNSET"), index -1, GG type and subtype codes -1
    * and Meta.UNSET.
    */
   private ColumnMetaData()
   {
      // this call handles the CName
      this("UNSET", -1);

      logger.debug("ColumnMetaData private constructor called (only one should be created)");
   }

   public ColumnMetaData(String colName, int colIndex)
   {
      // colName.length() is evaluated before ColumnName checks for null, so a null name fails here
      // with NullPointerException. Flags and lengths default to 0, and the GG type and subtype to
      // -1.
      this(colName, colIndex, colName.length(), (short) 0, (short) -1, (short) -1, (short) 0, (short) 0, (short) 0, 0L, 0L, 0L, (short) 0, (short) 0);
      if (logger.isTraceEnabled())
         logger.trace("ColumnMetaData ctor: (colName=" + colName + ", colIndex=" + colIndex + "), calling nested ctor");
   }

   public ColumnMetaData(String colName, int colIndex, boolean isKey)
   {
      // Same defaults as the two-argument form, with is_part_of_key 1 or 0 from isKey; it calls
      // the full constructor directly, so the values-set trace is not written.
      this(colName, colIndex, colName.length(), (short) 0, (short) -1, (short) -1, (short) 0, (short) (isKey ? 1 : 0), (short) 0, 0L, 0L, 0L, (short) 0, (short) 0, Meta.UNSET);
      if (logger.isTraceEnabled())
         logger.trace("ColumnMetaData ctor: (colName=" + colName + ", colIndex=" + colIndex + ", isKey=" + isKey + ") , calling nested ctor");
   }
   
   public ColumnDataType getColumnDataType()
   {
      return columnDataType;
   }

   public void setColumnDataType(ColumnDataType columnDataType)
   {
      this.columnDataType = columnDataType;
   }
   
   public ColumnMetaData(String colName, int colIndex, ColumnDataType colDataType,  boolean isNullable, 
                         boolean isPartOfKey, int keyColIndex, boolean isPartOfPartition, int partitionColIndex, boolean isAssigned)
   {
      // isAssigned is not final, so it can be set after delegation; the delegated constructor
      // leaves it true.
      this(colName, colIndex, colDataType, isNullable, isPartOfKey, keyColIndex, isPartOfPartition, partitionColIndex);
      
      this.isAssigned = isAssigned;
   }
   
   public ColumnMetaData(String colName, int colIndex, ColumnDataType columnDataType,  boolean isNullable, 
                         boolean isPartOfKey, int keyColumnIndex, boolean isPartOfPartition, int partitionColumnIndex)
   {
	   
	   this.cName = new ColumnName(colName);
       this.cIndex = colIndex;
       // Comes from ColumnDataType.getColumnLength, which equals precision unless setColumnLength
       // changed it.
       this.cLength = columnDataType.getColumnLength();
       this.binaryLength = columnDataType.getByteSize();
       this.columnDataType = columnDataType;
       this.is_nullable = isNullable;
       this.isKeyCol = isPartOfKey;
       this.keyColIndex = keyColumnIndex;
       this.partitionColumnIndex = partitionColumnIndex;
       this.isPartOfPartition = isPartOfPartition;
       this.warnOnLargeColumnSize = cLength >= Integer.MAX_VALUE;
       // These columns always get sourceOrTarget 1, and -1 for native type, external length and
       // max name length, since ColumnDataType supplies none of them.
       this.sourceOrTarget = 1;
       native_data_type = -1;
       this.moreMeta =  Meta.UNSET;
       this.externalLength = -1;
       // Scale is narrowed to short, so values outside -32768..32767 wrap; for example, 40000
       // becomes -25536. With the base ColumnDataType the type is GG_ASCII_V with the default
       // subtype, so isTimestamp below is false unless a subclass overrides getGGType.
       this.colType =  DsType.getDsType(columnDataType.getGGType(), columnDataType.getGGSubType(), (short) columnDataType.getScale(), columnDataType.getPrecision());
       cName_max_length = -1;
       isTimestamp = checkIfTimestampColumn(columnDataType.getGGType(), binaryLength);
       if(logger.isTraceEnabled())
         logger.trace("ColumnMetaData values set: " + toString());
   }
   
   public ColumnMetaData(String colName, int colIndex, long max_name_length, short native_data_type,
                         short gg_data_type, short gg_sub_data_type, short is_nullable, short is_part_of_key, short key_column_index,
                         long length, long binary_length, long precision, short scale, short source_or_target, Meta meta)
   {
      this.cName = new ColumnName(colName);
      this.cName_max_length = max_name_length;
      this.cIndex = colIndex;
      this.cLength = length;
      // Any nonzero short counts as true; for example, is_nullable 2 gives true.
      this.is_nullable = is_nullable != 0;
      this.isKeyCol = is_part_of_key != 0;
      this.keyColIndex = key_column_index;
      this.binaryLength = binary_length;
      // cLength of exactly 2147483647 also sets the flag, although only larger values change when
      // cast to int.
      this.warnOnLargeColumnSize = cLength >= Integer.MAX_VALUE;

      // The codes become enums first because both the DsType and the timestamp check need the
      // GGType.
      DsType.GGType tmp_GGtype = DsType.GGType.valueOf(gg_data_type);
      DsType.GGSubType tmp_GGsubType = DsType.GGSubType.valueOf(gg_sub_data_type);
      this.colType = DsType.getDsType(tmp_GGtype, tmp_GGsubType, scale, precision);

      this.native_data_type = native_data_type;
      // External length is taken from precision, not from length or binary_length.
      this.externalLength = precision;

      this.sourceOrTarget = source_or_target;

      isTimestamp = checkIfTimestampColumn(tmp_GGtype, binary_length);

      // On this path the partition fields keep their defaults (false, -1) and columnDataType stays
      // null.
      this.moreMeta = meta;
   }

   public ColumnMetaData(String colName, int colIndex, long maxNameLength, short nativeDataType, short ggDataType,
                         short ggSubDataType, short isNullable, short isPartOfKey, short keyColIndex, long length, long binaryLength,
                         long precision, short scale, short sourceOrTarget, boolean isAssigned)
   {
      this(colName, colIndex, maxNameLength, nativeDataType, ggDataType, ggSubDataType, isNullable, isPartOfKey, keyColIndex,
         length, binaryLength, precision, scale, sourceOrTarget);
      
      this.isAssigned = isAssigned;
   }
   
   public ColumnMetaData(String colName, int colIndex, long max_name_length, short native_data_type,
                         short gg_data_type, short gg_sub_data_type, short is_nullable, short is_part_of_key, short key_column_index,
                         long length, long binary_length, long precision, short scale, short source_or_target)
   {
      this(colName, colIndex, max_name_length, native_data_type, gg_data_type, gg_sub_data_type, is_nullable, is_part_of_key, key_column_index,
         length, binary_length, precision, scale, source_or_target, Meta.UNSET);

      if(logger.isTraceEnabled())
         logger.trace("ColumnMetaData values set: " + toString());
   }

   /**
    * copy ctor, taking a new column index and key column index
    */
   public ColumnMetaData(ColumnMetaData orig, int colIndex, int keyColIndex)
   {
      // The ColumnName instance is shared; its fields are final, and a later renameColumn on
      // either object replaces only that object's reference.
      this.cName = orig.cName;
      this.cLength = orig.cLength;
      // Every field but the column index and key index is copied; the tag is not, so the copy
      // starts with no tag.
      this.cIndex = colIndex;
      this.isAssigned = orig.isAssigned;

      this.binaryLength = orig.binaryLength;
      this.columnDataType = orig.columnDataType;
      this.is_nullable = orig.is_nullable;
      this.isKeyCol = orig.isKeyCol;
      // isKeyCol keeps orig's value; only the key index comes from the argument.
      this.keyColIndex = keyColIndex;
      this.partitionColumnIndex = orig.partitionColumnIndex;
      this.isPartOfPartition = orig.isPartOfPartition;

      this.warnOnLargeColumnSize = orig.warnOnLargeColumnSize;
      this.sourceOrTarget = orig.sourceOrTarget;

      this.native_data_type = orig.native_data_type;
      this.moreMeta = orig.moreMeta;
      this.externalLength = orig.externalLength;
      this.colType = orig.colType;

      this.cName_max_length = orig.cName_max_length;
      this.isTimestamp = orig.isTimestamp;
   }
   
   

   public String getColumnName()
   {
      return cName.getColumnName();
   }

   /**
    * Same as getColumnName, since ColumnName stores the given string as both values; after
    * renameColumn both return the new name.
    */
   public String getOriginalColumnName()
   {
      return cName.getOriginalColumnName();
   }
   
   public boolean isAssigned()
   {
      return isAssigned;
   }

   public ColumnName getColumn()
   {
      return cName;
   }

   /**
    * column index
    */
   public int getIndex()
   {
      return cIndex;
   }

   /**
    * length, in bytes, an entire column occupies
    */
   public long getBinaryLength()
   {
      return binaryLength;
   }

   public boolean isNullable()
   {
      return is_nullable;
   }

   public boolean getNullable()
   {
      return is_nullable;
   }

   public boolean isKeyCol()
   {
      return isKeyCol;
   }

   public int getKeyIndex()
   {
      return keyColIndex;
   }

   public long getColumnLength()
   {
      return cLength;
   }

   public int getNativeDataType()
   {
      return native_data_type;
   }

   public DsType getDataType()
   {
      return colType;
   }

   /**
    * Convenience method, delegates to moreMeta.
    * 
    * @return The most significant digit held in moreMeta.
    */
   public int getMostSignificantDigit()
   {
      // Returns -1 when moreMeta is Meta.UNSET.
      return moreMeta.mostSignificantDT;
   }

   /**
    * Convenience method, delegates to moreMeta.
    * 
    * @return The least significant digit held in moreMeta.
    */
   public int getLeastSignificantDigit()
   {
      return moreMeta.leastSignificantDT;
   }

   /**
    * ColumnMetaData has no further metadata, so this always throws
    * UnsupportedOperationException.
    */
   @Override
   public MetaData getMetaData(Object o)
   {
   	throw new UnsupportedOperationException("There is no additional metadata to receive from ColumnMetaData.");
   }

   /**
    * ColumnMetaData has no further metadata, so this always throws
    * UnsupportedOperationException.
    */
   @Override
   public MetaData getMetaData(int i)
   {
      throw new UnsupportedOperationException("There is no additional metadata to receive from ColumnMetaData.");
   }
   
   public boolean isPartOfPartition()
   {
      return isPartOfPartition;
   }

   public int getPartitionColumnIndex()
   {
      return partitionColumnIndex;
   }

   @Override
   public int size()
   {
      // For example, cLength 3000000000 casts to -1294967296, and the message shows that value.
      // With debug logging off a GGException follows; with it on, the truncated int is returned.
      if (warnOnLargeColumnSize)
      {
         String msg = "Returning value for column size that is being truncated from " + cLength + "  to " + ((int) cLength);
         logger.error(msg + ". Use getColumnLength() instead of getSize() for column values. To avoid throwing an exception here, enable debug-level logging.");
         if (!logger.isDebugEnabled()) throw new GGException(msg);
      }
      return (int) cLength;
   }

   @Override
   public String toString()
   {
      return "Original Column Name " + cName.getOriginalColumnName() + ", " + cName +
         "(nameMax='" + cName_max_length + "', index='" + cIndex + "', colLen='" + cLength +
         "', nullable='" + is_nullable + "', keyCol='" + isKeyCol + "', keyColIndex='" + keyColIndex +
         "', binaryLen='" + binaryLength + "', DsType='" + colType +
         "', nativeType='" + native_data_type + "', externalLen='" + externalLength +
         "', sourceTarget='" + sourceOrTarget + "',isPartOfPartition='" + isPartOfPartition + "',partitionColumnIndex='"+partitionColumnIndex+"',columnDataType=' "+columnDataType+"', meta='" + moreMeta + "')";
   }

   @Override
   public boolean equals(Object obj)
   {
      // A null argument fails instanceof, so equals(null) returns false.
      if (!(obj instanceof ColumnMetaData)) return false;
      ColumnMetaData o = (ColumnMetaData) obj;
      boolean equal = true;

      // Compared fields are the index, column length, binary length, native type, current name,
      // DsType and key flag. keyColIndex, partition fields, externalLength, isAssigned, moreMeta,
      // columnDataType and tag are also ignored, so a copy made with the same index but a new key
      // index equals its original.
      equal = cIndex == o.cIndex;
      equal = equal && cLength == o.cLength;
      equal = equal && binaryLength == o.binaryLength;

      equal = equal && (native_data_type == o.native_data_type);
      equal = equal && (cName == o.cName || (cName != null && cName.equals(o.cName)));
      // is_nullable, sourceOrTarget and isTimestamp are not compared
      equal = equal && (colType == o.colType || (colType != null && colType.equals(o.colType)));
      equal = equal && isKeyCol == o.isKeyCol;

      return equal;
   }

   @Override
   public int hashCode()
   {
      // Uses only the index and the name, both of which equals compares, so equal objects hash
      // alike. For example, index 2 gives 67*(67*5+2) = 22579 plus the name's hash.
      int hash = 5;
      hash = 67 * hash + this.cIndex;
      hash = 67 * hash + (this.cName != null ? this.cName.hashCode() : 0);
      return hash;
   }

   public int getGGDataType()
   {
      return colType.getGGDataType().getValue();
   }

   public int getGGDataSubType()
   {
      return colType.getGGDataSubType().getValue();
   }

   public void renameColumn(String newName)
   {
      // The new ColumnName records newName as its original too, so the old name is no longer
      // available here. Since equals and hashCode use the name, rename the object before it
      // becomes a key in a hash-based collection, not while it is one.
      cName = new ColumnName(newName);
   }

   /**
    * Whether this is a TIMESTAMP column, determined at construction from the
    * GG data type and binary length.
    */
   public boolean isTimestamp()
   {
      return isTimestamp;
   }

   public boolean isTime()
   {
      // Evaluated on each call, unlike isTimestamp, which is fixed at construction; both require a
      // datetime GG type.
      DsType.GGType ggType = this.colType.getGGDataType();
      if ((ggType == DsType.GGType.GG_DATETIME_V) || (ggType == DsType.GGType.GG_DATETIME))
      {
         // TIME columns are recognised by their binary length
         switch ((int) binaryLength)
         {
            case 8:
            case 18:
            case 25:
               return true;
         }
      }
      return false;
   }

   /**
    * Accepts binary lengths 19, 29 and 36, none of which overlap the 8, 18 and 25 accepted by
    * isTime, so a column is never both.
    */
   private boolean checkIfTimestampColumn(DsType.GGType ggType, long binaryLength)
   { // datetime types whose binary length matches a TIMESTAMP
      return ((ggType == DsType.GGType.GG_DATETIME_V) || (ggType == DsType.GGType.GG_DATETIME)) &&
         (binaryLength == 19 || binaryLength == 29 || binaryLength == 36);
   }

   public void setTag(Object tag)
   {
      this.tag = tag;
   }

   public Object getTag()
   {
      return tag;
   }
}
