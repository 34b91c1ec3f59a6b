package oracle.goldengate.datasource;

import java.io.Serializable;

import javax.xml.bind.DatatypeConverter;

import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DateString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable single column value, held as a string, a binary value or a timestamp; only the encoded
 * form of the binary is cached.
 */
public abstract class DsColumnValue implements DsColumn, Serializable {
	public enum BinaryEncoding { base64, hex }
	
	
	private static final Logger logger = LoggerFactory.getLogger(DsColumnValue.class); 
	@SuppressWarnings("unused")
	private static final boolean isTraceEnabled = logger.isTraceEnabled();
	/**
	 * Rendering used for SQL NULL in toString(), and so in equality and hashing too.
	 */
	private static final String SQL_NULL_STRING = "NULL";
	private final String strValue;
	private final boolean isSqlNull;
	private final byte[] binaryValue;
	private String binaryEncodedValue;
	private final BinaryEncoding binaryEncoding;
	private final DateString timestampValue;


	protected DsColumnValue(String stringValue, byte[] binaryValue) {
		this(stringValue, binaryValue, BinaryEncoding.base64);
	}
	
	
	protected DsColumnValue(String stringValue, byte[] binaryValue, BinaryEncoding binaryEncoding) {
		this.binaryValue = binaryValue;
		this.binaryEncoding = binaryEncoding;
		this.strValue = stringValue;
		// A value is SQL NULL only when both the string and the binary are null.
		this.isSqlNull = (stringValue == null && binaryValue == null);
		this.timestampValue = null;
	}

	
	protected DsColumnValue(DateString timestampValue) {
		this.binaryValue = null;
		this.binaryEncoding = BinaryEncoding.base64;
		this.strValue = null;
		this.isSqlNull = timestampValue == null;
		this.timestampValue = timestampValue;
	}
	
	
	private String encodeBinary() {
		if (binaryEncodedValue != null)
			return binaryEncodedValue;
		
		// Set before encoding so that a value with no binary caches "" and isn't encoded again.
		binaryEncodedValue = "";
		if (binaryValue != null) {
			switch(binaryEncoding) {
			case hex:
				binaryEncodedValue = DatatypeConverter.printHexBinary(binaryValue);
				break;
			// Any encoding other than hex falls back to base64.
			default:
				binaryEncodedValue = Convert.base64encode(binaryValue);
				break;
			}
		}
		
		return binaryEncodedValue;
	}
	
	
	/**
	 * Return the SQL NULL indicator value.
	 * @return The string representation of a SQL null. 
	 */
	public static String getNullString() {
		return SQL_NULL_STRING;
	}
	
	
	/**
	 * Test to determine if the value is NULL. This test does not apply
	 * to the DsColumnComposite!
	 * 
	 * @return True if the value is NULL (or no value is found), false otherwise.
	 */
	@Override
	public boolean isValueNull() {
		return isSqlNull;
	}
	
	
	@Override
	public boolean hasBinaryValue(){
		return binaryValue != null;
	}
	
	
	@Override
	public byte[] getBinary(){
		return binaryValue;
	}

	
	@Override
	public String getBase64() {
		// A value configured for hex encoding gives "" here, not its base64 form.
		if (binaryEncoding != BinaryEncoding.base64)
			return "";
		return encodeBinary();
	}

	
	@Override
	public boolean hasTimestampValue(){
		return timestampValue != null;
	}
	
	
	@Override
	public DateString getTimestamp(){
		return timestampValue;
	}
	
	@Override
	public String toString() {
		// Order of precedence: NULL marker, then string, then timestamp, then the encoded binary.
		// Example: value "abc" with bytes {1,2} renders as "abc".
		if (isSqlNull)
			return SQL_NULL_STRING;
		else if (strValue != null)
			return strValue;
		else if (hasTimestampValue())
			return timestampValue.toString();
		else if (hasBinaryValue())
			return encodeBinary();
		return strValue;
	}

	/**
	 * This method unsupported (since there is only one column value). 
	 * Known implementation only on DsColumnComposite.
	 * @param c The column that would be added.
	 */
	@Override
	public void add(DsColumn c) {
		throw new UnsupportedOperationException("Column value can not be added to existing column value");
	}
	
	/**
	 * This method unsupported (since there is only one column value). 
	 * Known implementation only on DsColumnComposite.
	 * 
	 * @param c The column that would be removed.
	 */
	@Override
	public void remove(DsColumn c) {
		// The message says "added" even though this is removal; callers that check the text should
		// expect that.
		throw new UnsupportedOperationException("Column value can not be added to existing column value");
	}
	
	
	/**
	 * A single column value has no children; always returns null.
	 */
	@Override
	public DsColumn getChild(BeforeAfter imageType) {
			return null;
	}
	
	@Override
	public String getValue() {
		return this.toString();
	}

	@Override
	public String getBeforeValue() {
		return getValue();
	}

	@Override
	public String getAfterValue() {
		return getValue();
	}

	
	@Override
	public boolean hasBeforeValue() {
		return false;
	}


	@Override
	public boolean hasAfterValue() {
		return false;
	}


	@Override
	public boolean isMissing() {
		throw new UnsupportedOperationException(
			"Only the column composite (containing both the before and after image) can be queried for isMissing, not the column value itself."
		);
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DsColumnValue))
			return false;
		if (this == obj)
			return true;
		DsColumnValue rhs = (DsColumnValue)obj;
		// Equality is on rendered text, so a binary-only value equals a string value that holds
		// the same encoded text.
		return this.toString().equals(rhs.toString());
	}
    
	
	@Override
    public int hashCode() {
        int hash = 5;
        hash = 17 * hash + (this.toString() != null ? this.toString().hashCode() : 0);
        return hash;
    }

	
	@Override
	public abstract BeforeAfter getBeforeOrAfter();

	
	@Override
	public abstract DsColumn getBefore();


	@Override
	public abstract DsColumn getAfter();
}
