/*
 * Maps a column's JDBC type code, precision, scale and charset, as read from result-set metadata,
 * onto the data-source column model: a DataTypes category, an attribute bitmask, a byte size, a
 * column length and a GG type and subtype pair. The metadata constructor works all of this out in
 * one switch and then writes it through the inherited setters. The GG type and subtype live in
 * this class's own fields, which the overridden getters return. The other two constructors skip
 * the switch, so those fields keep their defaults unless the setters change them.
 */
package oracle.goldengate.datasource.meta.ColumnDataTypeImpl;

import java.nio.charset.Charset;
import java.sql.Types;

import oracle.goldengate.datasource.meta.ColumnDataType;
import oracle.goldengate.datasource.meta.DataTypes;
import oracle.goldengate.datasource.meta.DataTypes.Attributes;
import oracle.goldengate.datasource.meta.DsType.GGSubType;
import oracle.goldengate.datasource.meta.DsType.GGType;
import oracle.goldengate.datasource.metadata.provider.InvalidDataTypeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Column data type derived from a JDBC type, carrying both the data type and the
 * corresponding GG type and sub type.
 */
public class JDBCColumnDataType extends ColumnDataType
{
	private static final Logger logger = LoggerFactory.getLogger(JDBCColumnDataType.class);
	
	/**
	 * Holds the java.sql.Types code; it stays 0 unless the metadata constructor or setJdbcType
	 * assigns it.
	 */
	private int jdbcType;
	/**
	 * Used as-is by every switch case that does not assign a GG type, and by objects built through
	 * the other constructors.
	 */
	private GGType ggType = GGType.GG_ASCII_V;
	/**
	 * Only the fixed-precision DECIMAL/NUMERIC branch, the binary types, BLOB and SQLXML replace
	 * this default.
	 */
	private GGSubType ggSubType = GGSubType.GG_SUBTYPE_DEFAULT;
	/**
	 * Fallback character count for unknown JDBC types whose reported precision is zero or
	 * negative.
	 */
	private static final int MAX_DEFAULT_STRING_LEN = 256;
	
	public JDBCColumnDataType()
	{
	}
	
	/**
	 * Passes every value straight to the superclass; jdbcType stays 0 and the GG type and subtype
	 * keep their field defaults.
	 */
	public JDBCColumnDataType(int dataType, int attributesBitMask, Charset charset,
												long byteLength, long precision, int scale, 
												String nativeDataType)
	{
		super(dataType, attributesBitMask, charset, byteLength, precision, scale, nativeDataType);
	}
	
	/**
	 * Constructor using the parameters available from the meta data of the result set.
	 * 
	 * @param nativeDataType	The data type as defined by the specific appplication domein.
	 * @param jdbcType	The SQL Type as defined by {@link java.sql.Types}
	 * @param precision	The precision for decimal type.
	 * @param scale	The scale for decimal type.
	 * @param charset	The character set.
	 */
	public JDBCColumnDataType(String nativeDataType, int jdbcType, long precision, int scale, Charset charset) throws InvalidDataTypeException
	{
		// The guard skips building six concatenated debug strings when debug logging is off.
		if(logger.isDebugEnabled())
		{
			logger.debug("JDBCColumnDataType constructor----Params start-------");
			logger.debug("nativeDataType: " + nativeDataType);
			logger.debug("jdbcType: " + jdbcType);
			logger.debug("precision: " + precision);
			logger.debug("scale: " + scale);
			logger.debug("charset: " + charset);
			logger.debug("JDBCColumnDataType constructor----Params end-------");
		}

		DataTypes dataType = null;
		// Cases that set no attributes, the UDT group and BIT/BINARY, keep A_None.
		int attributesBitMask = Attributes.A_None.getBitmask();
		// Both lengths start at the precision. Character cases rescale byteLength to bytes, while
		// bytesLWO stays a character or digit count. For example, VARCHAR(10) with a charset whose
		// encoder reports at most 3 bytes per char gives byteLength 30 and bytesLWO 10.
		long byteLength = precision;
		long bytesLWO = precision;
		
		switch (jdbcType)
		{
		   // BOOLEAN is an integer flagged with the boolean attribute and a fixed-width GG type.
		   case Types.BOOLEAN:
			  dataType = DataTypes.T_Integer;
			  attributesBitMask = Attributes.A_Boolean.getBitmask();
			  ggType = GGType.GG_ASCII_F;
			  break;
		   case Types.CHAR:
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_String.getBitmask();
			  // maxBytesPerChar is a float, so the cast drops any fraction before the multiply.
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_F;
			  break;
		   case Types.VARCHAR:
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask();
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_V;
			  break;
		   case Types.LONGVARCHAR:
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_LOB.getBitmask() | Attributes.A_String.getBitmask()
					| Attributes.A_VarLength.getBitmask();
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_V;
			  break;
		   case Types.NCHAR:			// Does the Unicode/String attributes make sense?
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_Unicode.getBitmask() | Attributes.A_String.getBitmask();
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_F;
			  break;
		   case Types.NVARCHAR:
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask()
					| Attributes.A_Unicode.getBitmask();
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_V;
			  break;
		   case Types.LONGNVARCHAR:
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_LOB.getBitmask() | Attributes.A_String.getBitmask()
					| Attributes.A_VarLength.getBitmask() | Attributes.A_Unicode.getBitmask();
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_V;
			  break;
		   case Types.TINYINT:
		   case Types.BIGINT:
		   case Types.INTEGER:
		   case Types.SMALLINT:
			  dataType = DataTypes.T_Integer;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask();
			  // Column length is one past the precision; INTEGER with precision 10 gives 11.
			  bytesLWO += 1;
			  ggType = GGType.GG_64BIT_S;
			  break;
		   case Types.DECIMAL:
		   case Types.NUMERIC:
			  dataType = DataTypes.T_FixedPoint;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask();
			  bytesLWO += 1;
			  // A positive scale means digits after the point, and more than 18 digits or an
			  // unknown precision (0) may not fit a 64-bit integer, so such a value travels as a
			  // fixed precision string; up to 18 digits with scale 0 or negative stays integral.
			  if(scale > 0 || precision <= 0 || precision > 18)		// This is a fixed precision number
			  {
				  // NUMERIC(10,2) takes this branch: its column length becomes 10+1 here, plus 1
				  // more in the later scale check, giving 12. NUMERIC(10,0) instead stays
				  // GG_64BIT_S with length 11.
				  ggType = GGType.GG_ASCII_V;
				  ggSubType = GGSubType.GG_SUBTYPE_FIXED_PREC;
			  }
			  else
				  ggType = GGType.GG_64BIT_S;
			  break;
		   case Types.REAL:
		   case Types.FLOAT:
		   case Types.DOUBLE:
			  dataType = DataTypes.T_FloatingPoint;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask();
			  // Avoid nil length
			  bytesLWO += 1;
			  ggType = GGType.GG_DOUBLE;
			  break;
		   case Types.REF:
		   case Types.DATALINK:
		   case Types.JAVA_OBJECT:
		   case Types.ARRAY:
		   case Types.STRUCT:
		   case Types.OTHER:
		   case Types.NULL:
		   case Types.DISTINCT:
		   case Types.ROWID:
		   case Types.REF_CURSOR:
			   // These types keep A_None attributes and precision-based lengths, and are carried
			   // as variable strings.
			   dataType = DataTypes.T_UDT;
			   ggType = GGType.GG_ASCII_V;
			  break;
		   case Types.CLOB:
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_LOB.getBitmask() | Attributes.A_String.getBitmask()
					| Attributes.A_VarLength.getBitmask();
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_V;
			  break;
		   case Types.NCLOB:
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_LOB.getBitmask() | Attributes.A_String.getBitmask()
					| Attributes.A_VarLength.getBitmask() | Attributes.A_Unicode.getBitmask();
			  byteLength = precision * (long) charset.newEncoder().maxBytesPerChar();
			  ggType = GGType.GG_ASCII_V;
			  break;
		   case Types.BLOB:
			  // Unlike the CLOB cases, byteLength here is the raw precision, with no charset
			  // scaling.
			  dataType = DataTypes.T_Binary;
			  attributesBitMask = Attributes.A_LOB.getBitmask() | Attributes.A_VarLength.getBitmask();
			  ggType = GGType.GG_ASCII_V;
			  ggSubType = GGSubType.GG_SUBTYPE_BINARY;
			  break;
		   case Types.BIT:
		   case Types.BINARY:
			  // BIT and BINARY get no attribute bits, so neither the string nor the
			  // variable-length attribute is set.
			  dataType = DataTypes.T_Binary;
			   ggType = GGType.GG_ASCII_F;
			  ggSubType = GGSubType.GG_SUBTYPE_BINARY;
			  break;
		   case Types.VARBINARY:
			  dataType = DataTypes.T_Binary;
			  attributesBitMask = Attributes.A_VarLength.getBitmask();
			   ggType = GGType.GG_ASCII_V;
			  ggSubType = GGSubType.GG_SUBTYPE_BINARY;
			  break;
		   case Types.LONGVARBINARY:
			  dataType = DataTypes.T_Binary;
			  attributesBitMask = Attributes.A_LOB.getBitmask() | Attributes.A_VarLength.getBitmask();
			  ggType = GGType.GG_ASCII_V;
			   ggSubType = GGSubType.GG_SUBTYPE_BINARY;
			  break;
		   case Types.DATE:
			  dataType = DataTypes.T_DateTime;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask()
					| Attributes.A_DateOnly.getBitmask();
			  ggType = GGType.GG_DATETIME_V;
			  // DATE ignores the driver's precision and fixes all three lengths at 10, for example
			  // 2024-01-31.
			  bytesLWO = 10;
			  byteLength = bytesLWO;
			  precision = bytesLWO;
			  break;
		   case Types.TIME:
			  dataType = DataTypes.T_DateTime;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask()
					| Attributes.A_TimeAndFraction.getBitmask();
			  // TIME keeps the driver's precision for its lengths, unlike DATE and TIMESTAMP.
			  ggType = GGType.GG_DATETIME_V;
			  break;
		   case Types.TIMESTAMP:
			  dataType = DataTypes.T_DateTime;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask()
					| Attributes.A_DateTimeAndFraction.getBitmask();
			  ggType = GGType.GG_DATETIME_V;
			   // Fixed at 29 for all three lengths, for example yyyy-mm-dd HH:mm:ss.fffffffff.
			   bytesLWO = 29;
			  byteLength = bytesLWO;
			  precision = bytesLWO;
			  break;
			case Types.SQLXML:
				// SQLXML keeps byteLength equal to the precision, with no charset scaling.
				dataType = DataTypes.T_XML;
				ggType = GGType.GG_ASCII_V;
				ggSubType = GGSubType.GG_SUBTYPE_XML;
				attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask()
						| Attributes.A_Unicode.getBitmask();
				break;
			case Types.TIME_WITH_TIMEZONE:
			{
				dataType = DataTypes.T_DateTime;
				attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask()
						| Attributes.A_TimeAndFractionAndTimeZone.getBitmask();
				ggType = GGType.GG_DATETIME_V;
			}
			 break;
			case Types.TIMESTAMP_WITH_TIMEZONE:
			{
				dataType = DataTypes.T_DateTime;
				attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask()
						| Attributes.A_DateTimeFractionAndTimeZone.getBitmask();
				ggType = GGType.GG_DATETIME_V;
				bytesLWO = 36; // yyyy-mm-dd HH:mm:ss.fffffffff +HH:mm
				byteLength = bytesLWO;
				precision = bytesLWO;
			}
			 break;
				
		   default:
			  // Unhandled JDBC type: map it to a variable length string.
			  logger.warn("Unknown JDBC type: " + jdbcType + " .Mapping to String.");
			  dataType = DataTypes.T_Character;
			  attributesBitMask = Attributes.A_String.getBitmask() | Attributes.A_VarLength.getBitmask();
			  // A positive precision is kept for both lengths without charset scaling. Zero or
			  // less becomes 256 characters, with byteLength 256 times the encoder's maximum bytes
			  // per char.
			  if (precision <= 0)
			  {
				 precision = MAX_DEFAULT_STRING_LEN;
				 bytesLWO = MAX_DEFAULT_STRING_LEN;
				 byteLength = MAX_DEFAULT_STRING_LEN * (long) charset.newEncoder().maxBytesPerChar();
			  }
			  ggType = GGType.GG_ASCII_V;
			  break;
		}
		
		// Applies to every type, so a type that already added one, such as NUMERIC(10,2), ends two
		// past its precision.
		if(scale > 0)
			bytesLWO += 1;
		
		// Every switch branch assigns dataType, so it is never null here. Precision may have been
		// overwritten above for DATE, TIMESTAMP, TIMESTAMP_WITH_TIMEZONE and unknown types.
		setDataType(dataType);
		setAttributesBitMask(attributesBitMask);
		setByteSize(byteLength);
		setPrecision(precision);
		setScale(scale);
		setCharset(charset);
		setNativeDataType(nativeDataType);
		// The column length comes from bytesLWO, which is separate from the byte size set above.
		setColumnLength(bytesLWO);
		// The type code is stored last, after every inherited setter has run.
		this.jdbcType = jdbcType;
	}
	
	public int getJdbcType()
	{
		return jdbcType;
	}
	
	public void setJdbcType(int jdbcType)
	{
		this.jdbcType = jdbcType;
	}
	
	/**
	 * Returns this class's field, which the metadata constructor or setGGType sets.
	 */
	@Override
	public GGType getGGType()
	{
		return ggType;
	}
	
	@Override
	public GGSubType getGGSubType()
	{
		return ggSubType;
	}
	
	/**
	 * Lets callers override the mapping chosen by the constructor. No check ties it to jdbcType or
	 * the data type.
	 */
	public void setGGType(GGType ggType)
	{
		this.ggType = ggType;
	}
	
	public void setGGSubType(GGSubType ggSubType)
	{
		this.ggSubType = ggSubType;
	}
}
