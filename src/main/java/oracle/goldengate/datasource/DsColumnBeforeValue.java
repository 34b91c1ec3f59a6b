/*
 * Holds one column's before-image value, built from a string, a string plus raw bytes with an
 * optional binary encoding, or a timestamp; DsColumnValue stores and encodes it. It answers as the
 * BEFORE side of a column: getBefore returns itself and getBeforeValue returns its value.
 * getAfterValue, getAfter and isChanged throw UnsupportedOperationException, because only a
 * DsColumnComposite holding both images can judge a change.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.util.DateString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsColumnBeforeValue extends DsColumnValue {
	private static final Logger logger = LoggerFactory.getLogger(DsColumnBeforeValue.class); 

	public DsColumnBeforeValue(String columnValue) {
		// Uses the string's bytes in the platform default charset as the binary value, so a null
		// string throws NullPointerException here.
		this(columnValue, columnValue.getBytes());
	}

	public DsColumnBeforeValue(String stringValue, byte[] binaryValue) {
		super(stringValue, binaryValue);
	}

	public DsColumnBeforeValue(String stringValue, byte[] binaryValue, BinaryEncoding binaryEncoding) {
		super(stringValue, binaryValue, binaryEncoding);
	}

	public DsColumnBeforeValue(DateString timestampValue) {
		super(timestampValue);
	}

	@Override
	public String toString() {
		return super.toString();
	}
	
	@Override
	public BeforeAfter getBeforeOrAfter(){
		return BeforeAfter.BEFORE;
	}

	/**
	 * Returns the String representation of the "before" value, or NULL.
	 * @return The string.
	 */
	@Override
	public String getBeforeValue() {
		return getValue();
	}

	/**
	 * Not supported on a "before" image; always throws.
	 * @return Never returns normally.
	 */
	@Override
	public String getAfterValue() {
		logger.warn("Requesting \"after\" value from column \"before\" image (" + this.getClass().getSimpleName() + "): " + this);
		throw new UnsupportedOperationException("ColumnValue can only contain a before XOR after value.");
	}

	/**
	 * Test if a before value exists.
	 * @return Always true for a "before" image.
	 */
	@Override
	public boolean hasBeforeValue() {
		return true;
	}
	
	
	@Override
	public boolean isMissing() {
			return false;
	}


	@Override
	public boolean equals(Object obj) {
		// Checks the type before identity, so only another before image can be equal; an after
		// image with the same text is not. Past that check, equality rests on the parent comparing
		// toString results.
		if (!(obj instanceof DsColumnBeforeValue))
			return false;
		if (this == obj)
			return true;
		return super.equals(obj);
	}
    
	@Override
    public int hashCode() {
        return super.hashCode();
    }

	@Override
	public DsColumn getBefore() {
		return this;
	}

	@Override
	public DsColumn getAfter() {
		logger.warn("Requesting \"after\" value from DsColumnBeforeValue: " + this);
		throw new UnsupportedOperationException("Unsupported operation, can't get AFTER column value from BEFORE image.");
	}

	@Override
	public boolean isChanged() {
		throw new UnsupportedOperationException(
			"Unsupported operation, can not test if just the 'BEFORE' value has changed; the column value " +
			"containing both the 'before' and 'after' must be tested." 
		);
	}
}
