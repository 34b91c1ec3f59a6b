package oracle.goldengate.datasource;

import oracle.goldengate.util.DateString;

/**
 * One column of a change record, either a single before or after image or a composite holding
 * both.
 */
public interface DsColumn {
	/**
	 * Identifies which image a single column value holds; a composite has no kind of its own.
	 */
	public enum BeforeAfter { BEFORE, AFTER }
	
	/**
	 * Returns the String representation of the "before" value.
	 * 
	 * @return The "before" value as a string.
	 */
	public String getBeforeValue();
	
	/**
	 * Returns the String representation of the "after" value.
	 * 
	 * @return The "after" value as a string.
	 */
	public String getAfterValue();

    /**
     * Returns the before value column or null if not found.
     * 
     * @return The before value column, or null if no before value column exists.
     */
    public DsColumn getBefore();
	
    /**
     * Returns the after value column returns null if not found.
     * 
     * @return The after value column, or null if no after value column exists.
     */
    public DsColumn getAfter();

	
	/**
	 * Test to determine if the value has been changed.
	 * 
	 * @return True if the "before" and "after" images DO NOT match, or true if
	 *         there is only an "after" value.
	 */
	public boolean isChanged();
	
	
	/**
	 * Test to determine if the value is NULL.
	 * 
	 * @return True if the value is NULL (or no value is found), false otherwise.
	 */
	public boolean isValueNull();
	
	
	/**
	 * Get the native binary data. May return NULL if no native binary data exists.
	 * @return The native column content, or null.
	 */
	public byte[] getBinary();

	
	/**
	 * Test taht the column contains native binary data, without having to create an array of bytes to test for existence.
	 * @return True if the column content is native binary, false otherwise.
	 */
	public boolean hasBinaryValue();
	
	
	/**
	 * Encode the native data as a base64 string.
	 * @return Native data, as a base64 string.
	 */
	public String getBase64();

	
	/**
	 * Test that the column contains a timestamp (DateString) value.
	 * 
	 * @return True if the column content is a timestamp.
	 */
	public default boolean hasTimestampValue(){ return false; }


	/**
	 * Get the timestamp value.
	 * @return The column value or null.
	 */
	public default DateString getTimestamp(){ return null; }
	
	
	/**
	 * Return a string representation of the column value.
	 * @return The string representation of the column value.
	 */
	public String getValue();
	
	
	/**
	 * Return the context of the the object (before or after).
	 * 
	 * @return BeforeAfter.BEFORE or BeforeAfter.AFTER.
	 */
	public BeforeAfter getBeforeOrAfter();


	/**
	 * Test is not before value and not after value is set (column data not present). 
	 * @return true hasBeforeValue() and hasAfterValue() equals false, false otherwise.
	 */
	public boolean isMissing();

	
	/**
	 * Test if a before value exists.
	 * @return True if a before value exists, false otherwise.
	 */
	public boolean hasBeforeValue();


	/**
	 * Test if an after value exists.
	 * @return True if an after value exists, false otherwise.
	 */
	public boolean hasAfterValue();

	
	/**
	 * Adds the column under the type (before/after) as indicated.
	 * @param c The column to add.
	 */
	public void add(DsColumn c);

	
	/**
	 * Removes the column value.
	 * @param c The column to remove.
	 */
	public void remove(DsColumn c);

	
	/**
	 * Get the before/after child value.
	 * @param imageType BeforeAfter.BEFORE or BeforeAfter.AFTER.
	 * @return The DsColumn (before or after) or null if not found.
	 */
	public DsColumn getChild(BeforeAfter imageType);
}
