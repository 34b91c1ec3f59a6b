/*
 * Holds one column's after-image value, built from a string, a string plus raw bytes with an
 * optional binary encoding, or a timestamp; DsColumnValue stores and encodes it. It answers as the
 * AFTER side of a column: getAfter returns itself and getAfterValue returns its value.
 * getBeforeValue, getBefore and isChanged throw UnsupportedOperationException, because only a
 * DsColumnComposite holding both images can judge a change.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.util.DateString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsColumnAfterValue extends DsColumnValue {
	private static final Logger logger = LoggerFactory.getLogger(DsColumnAfterValue.class); 

	public DsColumnAfterValue(String columnValue) {
		// Uses the string's bytes in the platform default charset as the binary value, so a null
		// string throws NullPointerException here.
		this(columnValue, columnValue.getBytes());
	}
	
	public DsColumnAfterValue(String stringValue, byte[] binaryValue) {
		super(stringValue, binaryValue);
	}

	public DsColumnAfterValue(String stringValue, byte[] binaryValue, BinaryEncoding binaryEncoding) {
		super(stringValue, binaryValue, binaryEncoding);
	}

	public DsColumnAfterValue(DateString timestampValue) {
		super(timestampValue);
	}

	@Override
	public String toString() {
		return super.toString();
	}
	
	@Override
	public BeforeAfter getBeforeOrAfter(){
		return BeforeAfter.AFTER;
	}

	/**
	 * Returns the String representation of the "after" value, or NULL.
	 * @return The string.
	 */
	@Override
	public String getAfterValue() {
		return getValue();
	}

	/**
	 * Not supported on an "after" image; always throws.
	 * @return Never returns normally.
	 */
	@Override
	public String getBeforeValue() {
		logger.warn("Requesting \"before\" value from column \"after\" image (" + this.getClass().getSimpleName() + "): " + this);
		throw new UnsupportedOperationException("ColumnValue can only contain a before XOR after value.");
	}

	/**
	 * Test if an after value exists.
	 * @return Always true for an "after" image.
	 */
	@Override
	public boolean hasAfterValue() {
		return true;
	}
	@Override
	public boolean isMissing() {
			return false;
	}


	@Override
	public boolean equals(Object obj) {
		// Checks the type before identity, so only another after image can be equal; a before
		// image with the same text is not. Past that check, equality rests on the parent comparing
		// toString results.
		if (!(obj instanceof DsColumnAfterValue))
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
		logger.warn("Requesting \"before\" value from DsColumnAfterValue: " + this);
		throw new UnsupportedOperationException("Unsupported operation, can't get BEFORE column value from AFTER image.");
	}

	@Override
	public DsColumn getAfter() {
		return this;
	}

	@Override
	public boolean isChanged() {
		throw new UnsupportedOperationException(
			"Unsupported operation, can not test if just the 'AFTER' value has changed; the column value " +
			"containing both the 'before' and 'after' must be tested." 
		);
	}
}
