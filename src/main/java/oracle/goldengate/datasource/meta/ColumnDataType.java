/*
 * Holds one column's type description: a numeric type code with its DataTypes enum, an attribute
 * bit mask, charset, byte size, precision, scale, native type name and column length.
 * ColumnMetaData's ColumnDataType constructors copy the length, byte size, scale, precision and GG
 * type and subtype out of it, so setters must run before that construction to have any effect on
 * the column.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;
import java.nio.charset.Charset;

public class ColumnDataType implements Serializable
{

   protected int dataType;
   protected int attributesBitMask; 
   /**
    * Stored as the charset name because Charset is not Serializable; getCharset resolves the name
    * again on each call.
    */
   protected String charset;
   protected long byteSize;
   protected long precision;
   protected int scale;
   protected String nativeDataType; 
   protected DataTypes dataTypeEnum; 
   protected long columnLength; 
   

   public ColumnDataType()
   {
   
   }
   public ColumnDataType(
	int dataType,
	int attributesBitMask, 
	java.nio.charset.Charset charset,
	long byteSize,
	long precision, 
	int scale,
	String nativeDataType 
    	) 
    {
      this.dataType = dataType; 
      this.attributesBitMask = attributesBitMask; 
      // charset must be non-null, since toString is called on it.
      this.charset = charset.toString();
      this.byteSize = byteSize; 
      this.precision = precision; 
      this.scale = scale;
      this.nativeDataType = nativeDataType; 
      // Codes outside 0 to 12 give T_Invalid, so a dataType of 20 is kept as 20 with the enum
      // T_Invalid.
      this.dataTypeEnum = DataTypes.getDataType(dataType);
      // Starts equal to precision; a later setPrecision does not change it.
      this.columnLength = precision; 
      
    }
      public int getDataType()
   {
      return dataType;
   }

   /**
    * Sets the int code and the enum together; no setter takes a raw int, which keeps the two in
    * step.
    */
   public void setDataType(DataTypes dataType)
   {
      this.dataType = dataType.getValue();
      this.dataTypeEnum = dataType;
   }

   public int getAttributesBitMask()
   {
      return attributesBitMask;
   }

   public void setAttributesBitMask(int attributesBitMask)
   {
      this.attributesBitMask = attributesBitMask;
   }

   public java.nio.charset.Charset getCharset()
   {
      return Charset.forName(charset);
   }

   public void setCharset(java.nio.charset.Charset charset)
   {
      this.charset = charset.toString();
   }

   public long getByteSize()
   {
      return byteSize;
   }

   public void setByteSize(long byteSize)
   {
      this.byteSize = byteSize;
   }

   public long getPrecision()
   {
      return precision;
   }

   public void setPrecision(long precision)
   {
      this.precision = precision;
   }

   public int getScale()
   {
      return scale;
   }

   public void setScale(int scale)
   {
      this.scale = scale;
   }

   public String getNativeDataType()
   {
      return nativeDataType;
   }

   public void setNativeDataType(String nativeDataType)
   {
      this.nativeDataType = nativeDataType;
   }

   public DataTypes getDataTypeEnum()
   {
      return dataTypeEnum;
   }

   public long getColumnLength()
   {
      return columnLength;
   }

   public void setColumnLength(long columnLength)
   {
      this.columnLength = columnLength;
   }

   /**
    * Fixed to GG_ASCII_V here, whatever dataType holds; ColumnMetaData builds its DsType and its
    * timestamp check from this value.
    */
   public DsType.GGType getGGType()
    {
      return DsType.GGType.GG_ASCII_V; 
    }
   public DsType.GGSubType getGGSubType()
   {
      return DsType.GGSubType.GG_SUBTYPE_DEFAULT; 
   }

   @Override
   public String toString()
   {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(" [ 'dataType(int) ' = ").append(dataType).append(", ");
      stringBuilder.append("' attributesBitMask(int) ' = ").append(attributesBitMask).append(", "); 
      stringBuilder.append("' charset ' = ").append(charset).append(", ");
      stringBuilder.append("' byteSize ' = ").append(byteSize).append(", ");
      stringBuilder.append("' precision ' = ").append(precision).append(", ");
      stringBuilder.append("' scale ' = ").append(scale).append(", ");
      stringBuilder.append("' nativeDataType ' = ").append(nativeDataType).append(" ] ");
      return stringBuilder.toString();
    }
}
