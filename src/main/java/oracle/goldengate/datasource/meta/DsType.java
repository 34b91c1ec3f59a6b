/*
 * Describes one column's data type as an immutable value: a GoldenGate type, a subtype, a
 * precision (external length), a scale (fraction part) and the JDBC column category derived from
 * the first two. getDsType is the only way to build one; it hands the type and subtype to
 * ColType.getColType, and every JDBC query on the instance then reads that stored ColType. The
 * static valueOfJdbcType methods go the other way, scanning the ColType table to turn a JDBC code
 * or name into a GGType. GGType and GGSubType map the numeric codes carried in the metadata to
 * constants, and they treat unknown codes differently.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;
import java.sql.Types;

import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data type of a column: the GoldenGate type and subtype, precision, scale and the matching JDBC column type.
 */

public class DsType implements Serializable {

    private final static Logger logger = LoggerFactory.getLogger(DsType.class);
    /**
     * Both flags are read once, when the class loads, so a log level changed at runtime is not
     * reflected in them.
     */
    private final static boolean isTraceEnabled = logger.isTraceEnabled();
    private final static boolean isDebugEnabled = logger.isDebugEnabled();

    /**
     * Holds the externalLength argument; the scale field holds fractionPart.
     */
    private final long precision;
    private final short scale;
    private final GGType gg_data_type;
    private final GGSubType gg_sub_type;
    /**
     * Set once from getColType at construction and never null afterwards, because every branch of
     * getColType assigns a constant.
     */
    private final ColType colType;

    /**
     * Private, so all instances come from getDsType; the parameter order here differs from
     * getDsType's, which matters when editing either one.
     */
    private DsType(long externalLength, short fractionPart, GGType type, GGSubType subType, ColType colType)
    {
        this.precision = externalLength;
        this.scale = fractionPart;
        this.gg_data_type = type;
        this.gg_sub_type = subType;
        this.colType = colType;
    }

    /**
     * Takes type, subtype, scale, then precision. A null _gg_type throws NullPointerException from
     * the enum switch in getColType, and so does a null subtype when the type is GG_ASCII_V.
     */
    public static DsType getDsType(GGType _gg_type, GGSubType _gg_subType, short fractionPart, long externalLength)
    {
        return new DsType(externalLength, fractionPart, _gg_type, _gg_subType, DsType.ColType.getColType(_gg_type, _gg_subType));
    }

    public GGType getGGDataType()
    {
        return gg_data_type;
    }

    public GGSubType getGGDataSubType()
    {
        return gg_sub_type;
    }

    public long getPrecision()
    {
        return precision;
    }

    public short getScale()
    {
        return scale;
    }

    /**
     * Subtype-aware, unlike GGType.getJDBCType: GG_ASCII_V with GG_SUBTYPE_FLOAT yields
     * ColType.DOUBLE and so Types.DOUBLE, while GG_ASCII_V's own jdbcType is Types.VARCHAR.
     */
    public int getJDBCType()
    {
        return colType.getJDBCType();
    }

    /**
     * getColType only ever produces TIMESTAMP among these three, so for instances built by
     * getDsType this is true exactly for GG_DATETIME and GG_DATETIME_V; interval types map to
     * VARCHAR and return false.
     */
    public boolean isDateTime() {
        return colType.getJDBCType() == Types.DATE || colType.getJDBCType() == Types.TIME || colType.getJDBCType() == Types.TIMESTAMP;
    }

    /**
     * Scans ColType in declaration order and returns the first match's GGType column, which need
     * not be the type that produces that ColType. For example, Types.DECIMAL gives GG_64BIT_S even
     * though GG_DEC_PACKED maps to DECIMAL, and Types.NULL hits ColType_UNSET before NULL and
     * gives GGType_UNSET. A code absent from the table throws ConfigException.
     */
    public static GGType valueOfJdbcType(int val) {
        for(ColType c : ColType.values()) {
            if(c.getJDBCType() == val) {
                return c.getGGType();
            }
        }
        throw new ConfigException("Unknown GoldenGate data type for JDBC type=" + val);
    }

    /**
     * Matches ColType names case-insensitively, so "varchar" gives GG_ASCII_V and "unset" gives
     * GGType_UNSET; the name "ColType_UNSET" does not match, because that constant's name field is
     * "UNSET". A null val throws NullPointerException from equalsIgnoreCase's receiver only if a
     * name were null, which none is; a null argument simply fails every match and ends in
     * ConfigException.
     */
    public static GGType valueOfJdbcType(String val) {
        for(ColType c : ColType.values()) {
            if(c.getName().equalsIgnoreCase(val)) {
                return c.getGGType();
            }
        }
        throw new ConfigException("Unknown GoldenGate data type for JDBC type=" + val);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (! (obj instanceof DsType)) {
            return false;
        }
        DsType o = (DsType) obj;

        // Compares all five fields. Two instances with the same type and subtype but a different
        // precision or scale are unequal, matching the fields that hashCode mixes.
        return precision == o.precision &&
        scale == o.scale &&
        ((gg_sub_type == o.gg_sub_type) || (gg_sub_type != null && gg_sub_type
                .equals(o.gg_sub_type))) &&
        ((gg_data_type == o.gg_data_type) || (gg_data_type != null && gg_data_type
                .equals(o.gg_data_type))) &&
        ((colType == o.colType) || (colType != null && colType
                .equals(o.colType)));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit precision into an int by XOR-ing its high and low halves, as
        // Long.hashCode does, so that precisions differing only above bit 31 still hash
        // differently.
        hash = 37 * hash + (int) (precision ^ (precision >>> 32));
        hash = 37 * hash + scale;
        hash = 37 * hash + ((gg_data_type != null) ? gg_data_type.hashCode() : 0);
        hash = 37 * hash + ((gg_sub_type != null) ? gg_sub_type.hashCode() : 0);
        hash = 37 * hash + ((colType != null) ? colType.hashCode() : 0);

        return hash;
    }

    @Override
    public String toString() {
        // Prints only the JDBC category name, for example "TIMESTAMP", so instances that differ in
        // precision, scale or GG type can print identically.
        return colType.toString();
    }

    /**
     * Each constant carries a display name, the numeric code used by valueOf(int), and a default
     * JDBC type that ignores any subtype. The codes are sparse, not ordinal positions.
     */
    public enum GGType {
        /**
         * A jdbcType of 0 is the value of Types.NULL.
         */
        GGType_UNSET		("GGType_UNSET", -1, 0),
        GG_ASCII_F	        ("GG_ASCII_F", 0, Types.CHAR ),
        GG_ASCII_F_UP  	    ("GG_ASCII_F_UP", 1, Types.CHAR),
        GG_DOUBLE_F   	    ("GG_DOUBLE_F", 2, Types.CHAR),
        GG_ASCII_V   	    ("GG_ASCII_V", 64, Types.VARCHAR),
        GG_ASCII_V_UP	    ("GG_ASCII_V_UP", 65, Types.VARCHAR),
        GG_DOUBLE_V 	    ("GG_DOUBLE_V", 66, Types.VARCHAR)  ,

        /* SHORT INT (2 BYTES INT) */
        GG_16BIT_S       	("GG_16BIT_S", 130, Types.NUMERIC),
        GG_16BIT_U	  	    ("GG_16BIT_U", 131, Types.NUMERIC),
        /* LONG INT (4 BYTES INT) */
        GG_32BIT_S    	    ("GG_32BIT_S", 132, Types.NUMERIC),
        GG_32BIT_U	   	    ("GG_32BIT_U", 133, Types.NUMERIC),
        /* THIS IS THE 8-BYTE INT OR LONG LONG INT. */
        GG_64BIT_S     	    ("GG_64BIT_S", 134, Types.NUMERIC),
        GG_64BIT_U     	    ("GG_64BIT_U", 135, Types.NUMERIC),
        /* THIS IS THE REAL OR FLOAT IN C.*/
        GG_REAL        	    ("GG_REAL", 140, Types.REAL),
        GG_DOUBLE      	    ("GG_DOUBLE", 141, Types.DOUBLE),
        GG_IEEE_REAL       	("GG_IEEE_REAL", 142, Types.REAL),
        GG_IEEE_DOUBLE 	    ("GG_IEEE_DOUBLE", 143, Types.DOUBLE)       ,
        /* UNSIGNED DECIMAL NUMBERS */
        GG_DEC_U	        ("GG_DEC_U", 150, Types.DECIMAL),
        /* LEADING SIGN SEPARATE */
        GG_DEC_LSS	        ("GG_DEC_LSS", 151, Types.DECIMAL),
        /* LEADING SIGN EMBEDDED */
        GG_DEC_LSE	        ("GG_DEC_LSE", 152, Types.DECIMAL),
        /* TRAILING SIGN SEPARATE */
        GG_DEC_TSS	        ("GG_DEC_TSS", 153, Types.DECIMAL),
        /* TRAILING SIGN EMBEDDED */
        GG_DEC_TSE 	        ("GG_DEC_TSE", 154, Types.DECIMAL),
        GG_DEC_PACKED	    ("GG_DEC_PACKED", 155, Types.DECIMAL),
        GG_DATETIME_V 	   ("GG_DATETIME_V", 191, Types.TIMESTAMP),
        GG_DATETIME    	   ("GG_DATETIME", 192, Types.TIMESTAMP),
        GG_DATE_INTERVAL_Y_Y		("GG_DATE_INTERVAL_Y_Y", 195, Types.VARCHAR),
        GG_DATE_INTERVAL_MO_MO	    ("GG_DATE_INTERVAL_MO_MO", 196, Types.VARCHAR),
        GG_DATE_INTERVAL_Y_MO		("GG_DATE_INTERVAL_Y_MO", 197, Types.VARCHAR),
        GG_DATE_INTERVAL_D_D	    ("GG_DATE_INTERVAL_D_D", 198, Types.VARCHAR),
        GG_DATE_INTERVAL_H_H		("GG_DATE_INTERVAL_H_H", 199, Types.VARCHAR),
        GG_DATE_INTERVAL_D_H		("GG_DATE_INTERVAL_D_H", 200, Types.VARCHAR),
        GG_DATE_INTERVAL_MI_MI	("GG_DATE_INTERVAL_MI_MI", 201, Types.VARCHAR),
        GG_DATE_INTERVAL_H_MI	    ("GG_DATE_INTERVAL_H_MI", 202, Types.VARCHAR),
        GG_DATE_INTERVAL_D_MI	    ("GG_DATE_INTERVAL_D_MI", 203, Types.VARCHAR),
        GG_DATE_INTERVAL_S_S		("GG_DATE_INTERVAL_S_S", 204, Types.VARCHAR),
        GG_DATE_INTERVAL_MI_S	    ("GG_DATE_INTERVAL_MI_S", 205, Types.VARCHAR),
        GG_DATE_INTERVAL_H_S		("GG_DATE_INTERVAL_H_S", 206, Types.VARCHAR),
        GG_DATE_INTERVAL_D_S		("GG_DATE_INTERVAL_D_S", 207, Types.VARCHAR),
        GG_DATE_INTERVAL_F_F		("GG_DATE_INTERVAL_F_F", 208, Types.VARCHAR),
        GG_DATE_INTERVAL_S_F		("GG_DATE_INTERVAL_S_F", 209, Types.VARCHAR),
        GG_DATE_INTERVAL_MI_F	    ("GG_DATE_INTERVAL_MI_F", 210, Types.VARCHAR),
        GG_DATE_INTERVAL_H_F		("GG_DATE_INTERVAL_H_F", 211, Types.VARCHAR),
        GG_DATE_INTERVAL_D_F		("GG_DATE_INTERVAL_D_F", 212, Types.VARCHAR);

        private final String name;
        private final int val;
        private final int jdbcType;

        GGType(String name, int val, int jdbcType) {
            this.name = name;
            this.val = val;
            this.jdbcType = jdbcType;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return val;
        }

        public int getJDBCType() {
            return jdbcType;
        }

        public String toString() {
            return name + "(" + val + ")";
        }

        /**
         * Package-private overload beside the generated valueOf(String); it finds a constant by
         * numeric code with a linear scan. An unknown code throws ConfigException, unlike
         * GGSubType.valueOf, which falls back to a default.
         */
        static GGType valueOf(int val)
        {
            for ( GGType g : GGType.values())
            {
                if(g.getValue() == val) {
                    return g;
                }
            }
            throw new ConfigException("Unknown GG Data Type: " + val);
        }
    }

    /**
     * Subtype codes refine mostly GG_ASCII_V columns; getColType consults them for no other type.
     */
    public enum GGSubType {
        GGSubType_UNSET		       ("GGSubType_UNSET", -1),
        GG_SUBTYPE_DEFAULT 	       ("GG_SUBTYPE_DEFAULT", 0),
        GG_SUBTYPE_UTF16_BE        ("GG_SUBTYPE_UTF16_BE", 1),
        GG_SUBTYPE_FLOAT           ("GG_SUBTYPE_FLOAT", 2),
        GG_SUBTYPE_FIXED_PREC      ("GG_SUBTYPE_FIXED_PREC", 3),
        GG_SUBTYPE_BINARY          ("GG_SUBTYPE_BINARY", 4),
        GG_SUBTYPE_CHAR_TYPE       ("GG_SUBTYPE_CHAR_TYPE", 5),
        GG_SUBTYPE_ASCII_GUID      ("GG_SUBTYPE_ASCII_GUID", 8),
        GG_SUBTYPE_XML             ("GG_SUBTYPE_XML", 10);
        private final String name;
        private final int val;

        GGSubType(String name, int val) {
            this.name = name;
            this.val = val;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return val;
        }

        public String toString() {
            return name + "(" + val + ")";
        }

        /**
         * Lenient lookup: codes with no constant, such as 6, 7 or 9, return GG_SUBTYPE_DEFAULT
         * after a debug log entry, so a GG_ASCII_V column with subtype 9 ends up as VARCHAR.
         */
        public static GGSubType valueOf(int val) {
            for(GGSubType g: GGSubType.values()) {
                if(g.getValue() == val) {
                    return g;
                }
            }
            logger.debug("Unknown GG Data SubType: " + val + ". Defaulting to value 0=GG_SUBTYPE_DEFAULT");
            return GG_SUBTYPE_DEFAULT;
        }
    }

    /**
     * Package-private table of JDBC categories. Each constant holds the java.sql.Types code, the
     * name used by valueOfJdbcType(String) and toString, and the GGType returned by the reverse
     * lookups; getColType does not read that GGType column.
     */
    enum ColType {
        /**
         * Shares Types.NULL with the NULL constant below; being declared first, it wins in
         * valueOfJdbcType(int).
         */
        ColType_UNSET   (Types.NULL			    , "UNSET"     , GGType.GGType_UNSET),
        DECIMAL         (Types.DECIMAL 		    ,  "DECIMAL"  , GGType.GG_64BIT_S),
        NUMERIC         (Types.NUMERIC 		    ,  "NUMERIC"  , GGType.GG_64BIT_S),
        BIT             (Types.BIT              ,  "BIT"      , GGType.GG_64BIT_S),
        INTEGER         (Types.INTEGER          ,  "INTEGER"  , GGType.GG_64BIT_S),
        SMALLINT        (Types.SMALLINT         ,  "SMALLINT" , GGType.GG_64BIT_S),
        TINYINT         (Types.TINYINT          ,  "TINYINT"  , GGType.GG_64BIT_S),
        DOUBLE 		    (Types.DOUBLE 	        ,  "DOUBLE"   , GGType.GG_DOUBLE),
        FLOAT 		    (Types.FLOAT 	        ,  "FLOAT"    , GGType.GG_DOUBLE),
        REAL 		    (Types.REAL 	        ,  "REAL"     , GGType.GG_DOUBLE),
        BOOLEAN 	    (Types.BOOLEAN          ,  "BOOLEAN"  , GGType.GG_ASCII_F),
        CHAR 		    (Types.CHAR 	        ,  "CHAR"	  , GGType.GG_ASCII_F),
        DATE            (Types.DATE             , "DATE"               , GGType.GG_DATETIME),
        TIME            (Types.TIME             , "TIME"               , GGType.GG_DATETIME),
        TIMESTAMP       (Types.TIMESTAMP        , "TIMESTAMP"          , GGType.GG_DATETIME),

        ARRAY 		    (Types.ARRAY 	   , "ARRAY" 		  , GGType.GG_ASCII_V),
        BIGINT 		    (Types.BIGINT 	   , "BIGINT" 		  , GGType.GG_ASCII_V),
        BINARY 		    (Types.BINARY 	   , "BINARY" 		  , GGType.GG_ASCII_V),
        BLOB 		    (Types.BLOB 	   , "BLOB"		      , GGType.GG_ASCII_V),
        CLOB 		    (Types.CLOB		   , "CLOB"		      , GGType.GG_ASCII_V),
        DATALINK 		(Types.DATALINK	   , "DATALINK" 	  , GGType.GG_ASCII_V),
        DISTINCT   	    (Types.DISTINCT	   , "DISTINCT" 	  , GGType.GG_ASCII_V),
        JAVA_OBJECT     (Types.JAVA_OBJECT , "JAVA_OBJECT"	  , GGType.GG_ASCII_V),
        LONGVARBINARY   (Types.LONGVARBINARY,"LONGVARBINARY"  , GGType.GG_ASCII_V),
        LONGVARCHAR     (Types.LONGVARCHAR ,"LONGVARCHAR"     , GGType.GG_ASCII_V),
        NULL 		    (Types.NULL 	   , "NULL" 		   , GGType.GG_ASCII_V),
        OTHER 		    (Types.OTHER 	   , "OTHER" 		   , GGType.GG_ASCII_V),
        REF 		    (Types.REF 	 	   , "REF"  		   , GGType.GG_ASCII_V),
        STRUCT 		    (Types.STRUCT 	   , "STRUCT" 		   , GGType.GG_ASCII_V),
        VARBINARY 	    (Types.VARBINARY   , "VARBINARY"  , GGType.GG_ASCII_V),
        VARCHAR 	    (Types.VARCHAR 	   , "VARCHAR"    , GGType.GG_ASCII_V),
        SQLXML 	        (Types.SQLXML	   , "SQLXML" 	 , GGType.GG_ASCII_V);

        private final int jdbcType;
        private final String name;
        private final GGType ggType;

        ColType(int jdbcType, String name, GGType ggType)
        {
            this.jdbcType = jdbcType;
            this.name = name;
            this.ggType = ggType;
        }

        /**
         * Forward mapping used by getDsType. Only GG_ASCII_V branches on the subtype; every other
         * type picks one category no matter what the subtype is. The local starts as
         * ColType_UNSET, but each branch reassigns it.
         */
        static ColType getColType(GGType ggType, GGSubType ggSubType)
        {
            ColType t = ColType.ColType_UNSET;
            switch (ggType)
            {
                case GG_ASCII_V:
                    // Example: GG_ASCII_V with GG_SUBTYPE_FIXED_PREC becomes NUMERIC, and with
                    // GG_SUBTYPE_BINARY becomes BINARY.
                    switch (ggSubType)
                    {
                        case GG_SUBTYPE_DEFAULT:
                            t = ColType.VARCHAR;
                            break;
                        // UTF-16 big-endian text and ASCII GUIDs map to CHAR, the same as the
                        // explicit character subtype.
                        case GG_SUBTYPE_UTF16_BE:
                            t = ColType.CHAR;
                            break;
                        case GG_SUBTYPE_FLOAT:
                            t = ColType.DOUBLE;
                            break;
                        case GG_SUBTYPE_FIXED_PREC:
                            t = ColType.NUMERIC;
                            break;
                        case GG_SUBTYPE_BINARY:
                            t = ColType.BINARY;
                            break;
                        case GG_SUBTYPE_CHAR_TYPE:
                            t = ColType.CHAR;
                            break;
                        case GG_SUBTYPE_ASCII_GUID:
                            t = ColType.CHAR;
                            break;
                        case GG_SUBTYPE_XML:
                            t = ColType.SQLXML;
                            break;
                        case GGSubType_UNSET:
                            t = ColType.ColType_UNSET;
                            logger.warn("Setting Column Type to UNSET");
                            break;
                        // Runs only for a GGSubType constant without its own case; each of the
                        // nine current constants has one.
                        default:
                            t = ColType.ColType_UNSET;
                            logger.warn("Unknown Column Type, setting to UNSET");
                    }
                    break;

                // Fixed-width character types map to CHAR and variable-width ones to VARCHAR,
                // whatever their subtype.
                case GG_ASCII_F:
                case GG_ASCII_F_UP:
                case GG_DOUBLE_F:
                    t = ColType.CHAR;
                    break;

                case GG_ASCII_V_UP:
                case GG_DOUBLE_V:
                    t = ColType.VARCHAR;
                    break;

                // The 16, 32 and 64-bit integer cases fall through together to NUMERIC; neither
                // precision nor scale takes part, so getColType cannot tell their widths apart.
                case GG_16BIT_S:
                case GG_16BIT_U:
                    //TODO: how do we disambiguate between short, int and long...we could use scale for this
                case GG_32BIT_S:
                case GG_32BIT_U:
                case GG_64BIT_S:
                case GG_64BIT_U:
                    t = ColType.NUMERIC;
                    break;

                // The C real and the IEEE real both give REAL, and the two doubles give DOUBLE, so
                // the encoding does not reach the JDBC type.
                case GG_REAL:
                    t = ColType.REAL;
                    break;

                case GG_DOUBLE:
                    t = ColType.DOUBLE;
                    break;

                case GG_IEEE_REAL:
                    t = ColType.REAL;
                    break;

                case GG_IEEE_DOUBLE:
                    t = ColType.DOUBLE;
                    break;

                // All six decimal encodings, signed or unsigned and packed or zoned, map to
                // DECIMAL.
                case GG_DEC_U:
                case GG_DEC_LSS:
                case GG_DEC_LSE:
                case GG_DEC_TSS:
                case GG_DEC_TSE:
                case GG_DEC_PACKED:
                    t = ColType.DECIMAL;
                    break;

                case GG_DATETIME_V:
                case GG_DATETIME:
                    t = ColType.TIMESTAMP;
                    break;

                // Intervals have no JDBC interval category here, so they are carried as VARCHAR.
                case GG_DATE_INTERVAL_Y_Y:
                case GG_DATE_INTERVAL_MO_MO:
                case GG_DATE_INTERVAL_Y_MO:
                case GG_DATE_INTERVAL_D_D:
                case GG_DATE_INTERVAL_H_H:
                case GG_DATE_INTERVAL_D_H:
                case GG_DATE_INTERVAL_MI_MI:
                case GG_DATE_INTERVAL_H_MI:
                case GG_DATE_INTERVAL_D_MI:
                case GG_DATE_INTERVAL_S_S:
                case GG_DATE_INTERVAL_MI_S:
                case GG_DATE_INTERVAL_H_S:
                case GG_DATE_INTERVAL_D_S:
                case GG_DATE_INTERVAL_F_F:
                case GG_DATE_INTERVAL_S_F:
                case GG_DATE_INTERVAL_MI_F:
                case GG_DATE_INTERVAL_H_F:
                case GG_DATE_INTERVAL_D_F:
                    t = ColType.VARCHAR;
                    break;
                case GGType_UNSET:
                    t = ColType.ColType_UNSET;
                    break;

                // Reached only by a GGType constant not listed above. GGType_UNSET is mapped just
                // before this, without a warning.
                default:
                    t = ColType.ColType_UNSET;
                    logger.warn("Unknown GG Type (" + ggType + ") setting Column Type to UNSET");
            }
            return t;
        }

        /**
         * Returns the short name, so ColType_UNSET prints as "UNSET"; DsType.toString relies on
         * this.
         */
        public String toString()
        {
            return name;
        }

        public String getName() {
            return name;
        }

        public GGType getGGType() {
            return ggType;
        }

        public int getJDBCType() {
            return jdbcType;
        }
    }
}
