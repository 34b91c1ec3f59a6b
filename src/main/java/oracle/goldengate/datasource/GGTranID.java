package oracle.goldengate.datasource;

import java.io.Serializable;

/**
 * Transaction ID object. Identifies a trail position, constructed from <tt>seqno</tt> and <tt>rba</tt> numbers.
 */
public final class GGTranID implements Comparable<GGTranID>, Serializable
{

    private final long seqno_pos;
    private final long rba_pos;
    private final int hashCode;

    // Positions are formatted with at most 10 digits each
    private final static long MAX_SEQNO = 10000000000L;
    private final static long MAX_RBA = 10000000000L;
    /**
     * Entry n holds n zeros, so the number of zeros needed to pad to width is used directly as the
     * index.
     */
    private final static String[] ZEROS_A10 = new String[]{
            "", 
            "0", 
            "00", 
            "000", 
            "0000", 
            "00000", 
            "000000", 
            "0000000", 
            "00000000", 
            "000000000", 
            "0000000000"};

    /**
     * Width of each padded field: 10 digits.
     */
    private static final int ZEROS_PAD = ZEROS_A10.length-1;

    public static final String ROLLING_POS_PROPERTY = "oracle.goldengate.intg.rollingPos";
    public static final String ROLLING_POS_PROPERTY_DEFAULT = "false";
    /**
     * Twenty characters, the same length as a padded seqno plus RBA; returned for any negative
     * seqno.
     */
    private final static String UNSET_POSITION_STRING = "-0000000000000000001";

	/**
	 * Unset transaction Id.
	 */
	public static final GGTranID UNSET = new GGTranID();

	/**
	 * Returns an immutable transaction identifier from the given trail sequence and RBA number.
	 * 
	 * 
	 * @param seqno trail sequence number
	 * @param rba trail RBA number
	 * @return newly constructed GGTranID
	 */
	public static GGTranID getID(long seqno, long rba)
	{
		return new GGTranID(seqno, rba);
	}

	/**
	 * UNSET uses -1/-1 directly and skips getVal.
	 */
	private GGTranID()
	{
	    seqno_pos = -1;
	    rba_pos = -1;
        hashCode = calcHashCode(-1, -1);
	}


	private GGTranID(long sqn, long rba)
	{
	    // Negative values are kept as given; only values at or above the maximum are affected.
	    seqno_pos = getVal(sqn, MAX_SEQNO);
	    rba_pos = getVal(rba, MAX_RBA);
        // Cached because both fields are final.
        hashCode = calcHashCode(seqno_pos, rba_pos);
	}

	/**
	 * Whether values at or above the maximum wrap around (modulo the maximum).
	 */
    public final static boolean ROLLING_POS_ENABLED =
            System.getProperty(ROLLING_POS_PROPERTY, ROLLING_POS_PROPERTY_DEFAULT).equalsIgnoreCase("true");

	// values at or above max are reduced modulo max only when rolling positions are enabled
	static long getVal(long val, long max)
	{
		// With rolling enabled, 10000000005 becomes 5; without it, the value is kept and prints
		// with 11 digits. The property is read once, when the class loads.
		return (val < max) ? val :
                ROLLING_POS_ENABLED ? val % max : val;
	}

	@Override
	public String toString()
	{
	    return getPosition();
	}

     /**
     * @return Trail sequence number
     */
    public long getSeqNo()
    {
        return this.seqno_pos;
    }

    /**
     * @return Trail sequence formatted
     */
    public String getSeqNoStr(String format)
    {
        return String.format(format, this.seqno_pos);
    }

	/**
	 * @return Relative byte address of trail sequence, formatted
	 */
	public String getRBAStr(String format) {
		return String.format(format, this.rba_pos);
	}

    /**
     * @return String name/value seq and rba
     */
    public String getString()
    {
        return getString(null);
    }

    /**
     * @return formatted string of seq and rba
     */
    public String getString(String format)
    {
        String fmt = format != null ? format : "SeqNo=%d, RBA=%d";
        return String.format(fmt, seqno_pos, rba_pos);
    }
    
	/**
	 * @return Relative byte address of trail sequence
	 */
	public long getRBA() {
		return this.rba_pos;
	}

	/**
	 * Return the position in standard decimal format, 0-padded
	 * 10-digit seqno + 10-digit RBA. If the seqno is negative, returns UNSET_POSITION_STRING.
	 * 
	 * @return String position
	 */
    public String getPosition()
    {
        if (seqno_pos < 0) {
            return UNSET_POSITION_STRING;
        }

        String sstr = Long.toString(seqno_pos);
        String rstr = Long.toString(rba_pos);

        // Example: seqno 12 and RBA 3456 give "0000000012" + "0000003456". Values longer than 10
        // digits get no padding.
        int bufS = ZEROS_PAD - sstr.length();
        int bufR = ZEROS_PAD - rstr.length();

        return ((bufS > 0) ? ZEROS_A10[bufS] + sstr : sstr)
            + ((bufR > 0) ? ZEROS_A10[bufR] + rstr : rstr);
    }

	@Override
	public boolean equals(Object obj)
	{

	    if ( this == obj)
		{
            return true;
		}

	    if ( !(obj instanceof GGTranID) )
		{
            return false;
		}

        GGTranID rhs = (GGTranID) obj;
        return (rba_pos == rhs.rba_pos) && (seqno_pos == rhs.seqno_pos);
	}

	private static int calcHashCode(long seq, long rba)
    {
		// Folds each 64-bit value into an int the same way as Long.hashCode.
		int hash = 679 + (int) (seq ^ (seq >>> 32));
		hash = 97 * hash + (int) (rba ^ (rba >>> 32));
		return hash;
	}

	@Override
	public int hashCode()
	{

		return hashCode;
	}

	@Override
	public int compareTo(GGTranID val)
	{
		//compare sequence numbers
		int ret;
		// Orders by seqno, then RBA, which matches equals. UNSET (-1) sorts before every
		// non-negative position.
		if ( seqno_pos < val.seqno_pos ) {
			ret = -1;			//file is earlier
		} else if ( seqno_pos > val.seqno_pos ) {
			ret = 1;		//file is later
		} else {
			//same file, compare rba positions
            if ( rba_pos < val.rba_pos ) {
				ret = -1;			//is earlier
            } else if ( rba_pos > val.rba_pos ) {
				ret = 1;		//is later
			} else {
				ret = 0;		//same position
			}
		}

		return ret;
	}

}
