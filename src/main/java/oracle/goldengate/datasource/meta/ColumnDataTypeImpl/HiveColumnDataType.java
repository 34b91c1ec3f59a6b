/*
 * Turns a Hive type name, which must exactly match a NativeDataType constant name, into a
 * ColumnDataType. The getInstance overloads check the name and fill in any byte size, precision or
 * scale the caller leaves out from the enum's defaults. They then pass control to the
 * five-argument overload. That overload picks the generic DataTypes category and attribute bitmask
 * for each type, widens the column length for sign and decimal point, and sizes character types
 * from the charset. The NativeDataType kept on each instance then supplies the GG type and subtype
 * that the getters report.
 */
package oracle.goldengate.datasource.meta.ColumnDataTypeImpl;

import java.nio.charset.Charset;

import oracle.goldengate.datasource.meta.ColumnDataType;
import oracle.goldengate.datasource.meta.DataTypes;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.metadata.provider.EntityMetaData;
import oracle.goldengate.datasource.metadata.provider.InvalidDataTypeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveColumnDataType extends ColumnDataType {

  private static final Logger logger =
      LoggerFactory.getLogger(HiveColumnDataType.class);
  /**
   * Set by the public constructor or by getInstance through setNativeDataTypeEnum; getGGType and
   * getGGSubType dereference it, so an instance where it is still null throws NullPointerException
   * there.
   */
  private NativeDataType nativeDataTypeEnum;

  /**
   * Only getInstance calls this, and it then fills every field through setters.
   */
  private HiveColumnDataType() {
    super();
  }

  public HiveColumnDataType(int dataType,
                            int attributesBitMask,
                            Charset charset,
                            long byteSize,
                            long precision,
                            int scale,
                            String nativeDataType) {
    super(dataType, attributesBitMask, charset,
            byteSize, precision, scale, nativeDataType);
    // valueOf needs the exact, case-sensitive constant name. A name such as "int" therefore throws
    // IllegalArgumentException here, not the InvalidDataTypeException that getInstance reports.
    this.nativeDataTypeEnum = NativeDataType.valueOf(nativeDataType);

  }



  /**
   * Byte size is passed through as given, except for VARCHAR and CHAR. Precision is stored
   * unchanged and also seeds the column length, which the cases and the scale check then widen.
   */
  public static ColumnDataType getInstance(String nativeDataType,
                                            long byteSize, long precision, int scale, Charset charset)
      throws InvalidDataTypeException {

    if (logger.isDebugEnabled()) {
      logger.debug("Entry ColumnDataType.getInstance. " +
              "nativeDataType = " + nativeDataType +
              ", byteSize = " + byteSize +
              ", precision = " + precision +
              ", charset = " + charset);
    }

    HiveColumnDataType columnDataType = null;
    DataTypes dataType = null;
    int attributesBitMask;
    // These start from the caller's values, and each case adjusts only the one it needs.
    long binaryLength = byteSize;
    long columnLength = precision;

    //check for valid datatype
    if (!NativeDataType.isValid(nativeDataType)) {
      logger.error("Invalid datatype. " + nativeDataType);
      throw new InvalidDataTypeException("Datatype " + nativeDataType + " not supported.");
    }

    // isValid has already rejected unknown and null names, so valueOf cannot throw here.
    switch (NativeDataType.valueOf(nativeDataType)) {
      // Stored as an integer flagged boolean, with no string or length attributes and no
      // column-length adjustment.
      case BOOLEAN:
        dataType = DataTypes.T_Integer;
        attributesBitMask = DataTypes.Attributes.A_Boolean.getBitmask();
        break;
      case TINYINT:
      case SMALLINT:
      case INTEGER:
      case INT:
      case BIGINT:
        dataType = DataTypes.T_Integer;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_VarLength.getBitmask();
        // One extra character for a sign, so BIGINT at its default precision of 19 gets column
        // length 20.
        columnLength++;
        break;
      case FLOAT:
      case DOUBLE:
      case REAL:
        dataType = DataTypes.T_FloatingPoint;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_VarLength.getBitmask();
        columnLength++; // For -ve sign
        break;
      case DECIMAL:
        dataType = DataTypes.T_FixedPoint;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_VarLength.getBitmask();
        columnLength++; // For -ve sign
        break;
      // TIMESTAMP is the only type flagged with a date-time fraction. DATE and TIME are date-only
      // and not variable length.
      case TIMESTAMP:
        dataType = DataTypes.T_DateTime;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_VarLength.getBitmask()
                | DataTypes.Attributes.A_DateTimeAndFraction.getBitmask();
        break;
      case DATE:
      case TIME:
        dataType = DataTypes.T_DateTime;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_DateOnly.getBitmask();
        break;
      case STRING:
        dataType = DataTypes.T_Character;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_VarLength.getBitmask()
                | DataTypes.Attributes.A_LOB.getBitmask();
        break;
      // For VARCHAR and CHAR, the caller's byteSize is ignored and the byte size becomes precision
      // times the encoder's maximum bytes per char. For example, 65535 with an encoder reporting
      // 3.0 gives 196605. A null charset throws NullPointerException in these two cases.
      case VARCHAR:
        dataType = DataTypes.T_Character;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_VarLength.getBitmask();
        // Set maxlength in bytes
        binaryLength = precision * (long) charset.newEncoder()
                .maxBytesPerChar();
        break;
      case CHAR:
        dataType = DataTypes.T_Character;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask();
        binaryLength = precision * (long) charset.newEncoder()
                .maxBytesPerChar();
        break;
      // BINARY is a LOB of fixed length, while VARBINARY also carries A_VarLength; both keep the
      // byte size they were given.
      case BINARY:
        dataType = DataTypes.T_Binary;
        attributesBitMask = DataTypes.Attributes.A_LOB.getBitmask();
        break;
      case VARBINARY:
        dataType = DataTypes.T_Binary;
        attributesBitMask = DataTypes.Attributes.A_VarLength.getBitmask()
                | DataTypes.Attributes.A_LOB.getBitmask();
        break;
      // Every current constant has its own case, so this branch is reached only by a constant
      // added without one. It also lets the compiler treat attributesBitMask as always assigned.
      default:
        dataType = DataTypes.T_Integer;
        attributesBitMask = DataTypes.Attributes.A_String.getBitmask()
                | DataTypes.Attributes.A_VarLength.getBitmask()
                | DataTypes.Attributes.A_LOB.getBitmask();
    }

    // This applies to any type with positive scale, on top of the sign character. DOUBLE at its
    // defaults (precision 30, scale 15) gets 30 + 1 + 1 = 32, FLOAT (14, 7) gets 16, and TIMESTAMP
    // (29, 9) gets 30.
    if (scale > 0) {
      columnLength++; //Decimal separator
    }

    // The private constructor skips the superclass's argument constructor, so every field,
    // including the enum behind the GG type getters, is set here.
    columnDataType = new HiveColumnDataType();
    columnDataType.setNativeDataTypeEnum(NativeDataType.valueOf(nativeDataType));
    columnDataType.setDataType(dataType);
    columnDataType.setAttributesBitMask(attributesBitMask);
    columnDataType.setByteSize(binaryLength);
    columnDataType.setPrecision(precision);
    columnDataType.setScale(scale);
    columnDataType.setCharset(charset);
    columnDataType.setNativeDataType(nativeDataType);
    columnDataType.setColumnLength(columnLength);
    return columnDataType;

  }

  /**
   * Uses EntityMetaData.DEFAULT_CHARSET, which matters only for the VARCHAR and CHAR byte size.
   */
  public static ColumnDataType getInstance(String dataType)
      throws InvalidDataTypeException {

    return getInstance(dataType, EntityMetaData.DEFAULT_CHARSET);

  }

  /**
   * All three sizes come from the enum. For example, "DECIMAL" yields byte size 38, precision 38,
   * scale 0 and column length 39.
   */
  public static ColumnDataType getInstance(String dataType, Charset charset)
      throws InvalidDataTypeException {

    //check for valid datatype
    if (!NativeDataType.isValid(dataType)) {
      logger.error("Invalid datatype. " + dataType);
      throw new InvalidDataTypeException("Datatype " + dataType + " not supported.");
    }
    NativeDataType dataTypes = NativeDataType.valueOf(dataType);

    return getInstance(dataType, dataTypes.getByteSize(),
            dataTypes.getPrecision(), dataTypes.getScale(), charset);
  }

  /**
   * Caller precision and scale replace the enum's, but byte size still comes from the enum. For
   * example, DECIMAL with precision 10 and scale 2 gets column length 10 + 1 + 1 = 12.
   */
  public static ColumnDataType getInstance(String dataType, long precision, int scale,
                                            Charset charset) throws InvalidDataTypeException {

    //check for valid datatype
    if (!NativeDataType.isValid(dataType)) {
      logger.error("Invalid datatype. " + dataType);
      throw new InvalidDataTypeException("Datatype " + dataType + " not supported.");
    }

    NativeDataType dataTypes = NativeDataType.valueOf(dataType);

    return getInstance(dataType, dataTypes.getByteSize(), precision, scale, charset);

  }

  /**
   * The constant names are the only type strings the factories accept. Each constant carries
   * default byte size, precision and scale, plus the GG type and subtype reported for columns of
   * that type; INT and INTEGER carry identical values.
   */
  public enum NativeDataType {
    BOOLEAN(1, 1, 0,
            DsType.GGType.GG_ASCII_F, DsType.GGSubType.GG_SUBTYPE_BINARY),
    TINYINT(1, 3, 0,
            DsType.GGType.GG_64BIT_S, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    SMALLINT(2, 5, 0,
            DsType.GGType.GG_64BIT_S, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    INT(4, 10, 0,
            DsType.GGType.GG_64BIT_S, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    INTEGER(4, 10, 0,
            DsType.GGType.GG_64BIT_S, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    BIGINT(8, 19, 0,
            DsType.GGType.GG_64BIT_S, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    FLOAT(4, 14, 7,
			DsType.GGType.GG_REAL, DsType.GGSubType.GG_SUBTYPE_FLOAT),
    REAL(4, 14, 7,
        DsType.GGType.GG_REAL, DsType.GGSubType.GG_SUBTYPE_FLOAT),
    DOUBLE(8, 30, 15,
        DsType.GGType.GG_DOUBLE, DsType.GGSubType.GG_SUBTYPE_FLOAT),
    DECIMAL(38, 38, 0,
            DsType.GGType.GG_64BIT_S, DsType.GGSubType.GG_SUBTYPE_FIXED_PREC),
    TIMESTAMP(29, 29, 9,
            DsType.GGType.GG_DATETIME, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    DATE(10, 10, 0,
            DsType.GGType.GG_DATETIME, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    TIME(10, 10, 0,
            DsType.GGType.GG_DATETIME, DsType.GGSubType.GG_SUBTYPE_DEFAULT),
    STRING(Integer.MAX_VALUE, Integer.MAX_VALUE, 0,
            DsType.GGType.GG_ASCII_V, DsType.GGSubType.GG_SUBTYPE_UTF16_BE),
    VARCHAR(65535, 65535, 0,
            DsType.GGType.GG_ASCII_V, DsType.GGSubType.GG_SUBTYPE_UTF16_BE),
    CHAR(255, 255, 0,
			DsType.GGType.GG_ASCII_F, DsType.GGSubType.GG_SUBTYPE_UTF16_BE),
    VARBINARY(Integer.MAX_VALUE, Integer.MAX_VALUE, 0,
            DsType.GGType.GG_ASCII_V, DsType.GGSubType.GG_SUBTYPE_BINARY),
    BINARY(Integer.MAX_VALUE, Integer.MAX_VALUE, 0,
            DsType.GGType.GG_ASCII_V, DsType.GGSubType.GG_SUBTYPE_BINARY);

    long byteSize;
    long precision;
    int scale;
    DsType.GGType ggType;
    DsType.GGSubType ggSubType;

    NativeDataType(long byteSize, long precision, int scale,
                   DsType.GGType ggType, DsType.GGSubType ggSubType) {
      this.byteSize = byteSize;
      this.precision = precision;
      this.scale = scale;
      this.ggType = ggType;
      this.ggSubType = ggSubType;
    }

    public long getByteSize() {
      return byteSize;
    }


    public long getPrecision() {
      return precision;
    }


    public int getScale() {
      return scale;
    }

    public DsType.GGType getGGType() {
      return ggType;
    }

    public DsType.GGSubType getGGSubType() {
      return ggSubType;
    }


    /**
     * Linear scan with case-sensitive equality. A null name matches nothing and returns false
     * rather than throwing.
     */
    public static boolean isValid(String dataType) {

      boolean isValid = false;
      for (NativeDataType dataTypes : NativeDataType.values()) {
        if (dataTypes.name().equals(dataType)) {
          isValid = true;
          break;
        }
      }
      return isValid;
    }


    /**
     * True only for DECIMAL, STRING, VARCHAR, CHAR, BINARY and VARBINARY, and false for unknown
     * names. It is independent of the A_VarLength bit that getInstance sets.
     */
    public static boolean isVarLength(String dataType) {

      boolean isVarLength = false;
      if (isValid(dataType)) {
        NativeDataType dataTypeEnum = NativeDataType.valueOf(dataType);
        if (dataTypeEnum == DECIMAL ||
                dataTypeEnum == STRING ||
                dataTypeEnum == VARCHAR ||
                dataTypeEnum == CHAR ||
                dataTypeEnum == BINARY ||
                dataTypeEnum == VARBINARY) {
          isVarLength = true;
        }
      }
      return isVarLength;
    }
  }


  public NativeDataType getNativeDataTypeEnum() {
    return nativeDataTypeEnum;
  }

  public void setNativeDataTypeEnum(NativeDataType nativeDataTypeEnum) {
    this.nativeDataTypeEnum = nativeDataTypeEnum;
  }

  /**
   * Both GG getters delegate to the stored enum constant.
   */
  @Override
  public DsType.GGType getGGType() {
    return nativeDataTypeEnum.getGGType();
  }

  @Override
  public DsType.GGSubType getGGSubType() {
    return nativeDataTypeEnum.getGGSubType();
  }

}
