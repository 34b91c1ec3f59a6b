/*
 * Pairs the before and after images of one column, each of them optional, and answers the
 * image-level questions that a single value cannot. The constructors and add route each value to a
 * slot by its getBeforeOrAfter, replacing whatever was there, and remove clears a slot.
 * Value-level calls such as getValue, getBinary and isValueNull throw, so callers must reach a
 * child through getBefore, getAfter or getChild. isChanged compares the two images' string forms
 * and caches the answer until a slot changes.
 */
package oracle.goldengate.datasource;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsColumnComposite implements DsColumn, Serializable {
	private static final Logger logger = LoggerFactory.getLogger(DsColumnComposite.class); 
	private DsColumnBeforeValue before = null;
	private DsColumnAfterValue after = null;
	/**
	 * Cached result of isChanged(); add() and remove() clear it.
	 */
	private Boolean isChanged = null;
	
	
	public DsColumnComposite() { }

	
	/**
	 * Starts with only an after image, so isChanged reports true until a before image is added.
	 */
	public DsColumnComposite(DsColumnAfterValue afterValue) {
		internalAddColumn(afterValue);
	}

	public DsColumnComposite(DsColumnAfterValue currentValue, DsColumnBeforeValue beforeValue) {
		// Each value goes to the slot named by its own image type, so the argument order does not
		// decide the slot; a null argument throws NullPointerException when its type is read.
		internalAddColumn(currentValue);
		internalAddColumn(beforeValue);
	}

	
	@Override
	public final void add(DsColumn c) {
		internalAddColumn(c);
	}
	
	
	private final void internalAddColumn(DsColumn c) {
		DsColumn prev = null;
		// Passing a DsColumnComposite throws UnsupportedOperationException from getBeforeOrAfter
		// before any slot changes. A value whose type is BEFORE or AFTER but whose class does not
		// match that slot throws ClassCastException at the cast.
		BeforeAfter beforeOrAfter = c.getBeforeOrAfter();
		if (beforeOrAfter == BeforeAfter.BEFORE) {
			prev = before;
			before = (DsColumnBeforeValue) c;
		}
		else if (beforeOrAfter == BeforeAfter.AFTER) {
			prev = after;
			after = (DsColumnAfterValue) c;
		}
		else {
			// Reached only when getBeforeOrAfter returns null; the slot is left untouched and the
			// call throws.
			logger.error(
				"Adding column value, and Before/After indicator is unset: before/After=\"" + c.getBeforeOrAfter() + 
				"\", old value: " + prev + ", new value: " + c
			);
			throw new UnsupportedOperationException("Only column before/after values accepted.");
		}
		// Clears the cached isChanged result so that the next call recomputes it against the new
		// image.
		isChanged = null;
		
		if (prev != null && logger.isDebugEnabled())
			logger.debug(
				"Replaced column \"" + c.getBeforeOrAfter() + "\" value, old value: " + prev + ", new value: " + c
			);
	}
	
	
	@Override
	public void remove(DsColumn c) {
		// Only the image type of the argument is used, not its identity. Any type other than
		// BEFORE clears the after slot, including null when assertions are disabled.
		assert(c.getBeforeOrAfter() != null) : "Type of column (before/after) is unset.";
		if (c.getBeforeOrAfter() == BeforeAfter.BEFORE)
			before = null;
		else
			after = null;
		isChanged = null;
	}
	
	
	/**
	 * Get the before or after child column value. 
	 * @param imageType The image type (BeforeAfter.BEFORE or BeforeAfter.AFTER).
	 * @return The column, or null if no such value is set.
	 */
	public DsColumn getChild(BeforeAfter imageType){
		assert imageType != null : "Type of column (before/after) is unset.";
		return (imageType == BeforeAfter.BEFORE ? before : after);
	}

	@Override
	public String getAfterValue() {
		// An absent image reads as an empty string, so in toString a missing after image and an
		// empty one look the same.
		return after != null ? after.getValue() : "";
	}

	@Override
	public String getBeforeValue() {
		return before != null ? before.getValue() : "";
	}

	
	@Override
	public boolean hasBeforeValue(){
		return before != null;
	}

	
	@Override
	public boolean hasAfterValue(){
		return after != null;
	}
	
	@Override
	public String toString() {
		// Example: after 5 and before 3 give "5" [before="3"]; without a before image, only the
		// quoted after value appears.
		String afterStr = getAfterValue();
		String beforeStr = hasBeforeValue() ? " [before=\"" + getBeforeValue() + "\"]" : "";
		return "\"" + afterStr + "\"" + beforeStr;
	}

	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DsColumnComposite))
			return false;
		if(this == obj)
			return true;
		
		DsColumnComposite rhs = (DsColumnComposite)obj;
		// Slots that are null on both sides count as equal. Otherwise the children's own equals
		// decide, and they also require the same image class.
		boolean beforesEqual = before == rhs.before || (before != null && before.equals(rhs.before));
		boolean aftersEqual = beforesEqual && (after == rhs.after || (after != null && after.equals(rhs.after)));
		return beforesEqual && aftersEqual;
	}
    
	@Override
	public int hashCode() {
        int hash = 7;
        // Child hashes come from their string forms, which equal children share, so composites
        // that are equal under equals also hash alike.
        hash = 97 * hash + (this.before != null ? this.before.hashCode() : 0);
        hash = 97 * hash + (this.after != null ? this.after.hashCode() : 0);
        return hash;
	}



	@Override
	public String getValue() {
		throw new UnsupportedOperationException(
			"The column 'value' can only be retrieved from the 'before' or 'after' value. The column composite does not have its own 'value' " +
			"(the 'composite' contains both the 'before' and 'after' values.)"
		);
	}

	@Override
	public BeforeAfter getBeforeOrAfter() {
		throw new UnsupportedOperationException(
				"This method must be invoked on the column 'before' or 'after' value; it can not be invoked on the column composite value " +
				"(the 'composite' contains both the 'before' and 'after' values)."
			);
	}

	@Override
	public DsColumn getBefore() {
		return before;
	}

	@Override
	public DsColumn getAfter() {
		return after;
	}

	
	@Override
	public boolean isMissing() {
		// True only when neither slot holds a value; one image alone is enough to make the column
		// present.
		return after == null && before == null;
	}

	@Override
	public boolean isValueNull(){
		throw new UnsupportedOperationException(
			"Only the 'before' or 'after' value can be checked for a the presence of a value. The column composite does not have its own 'value' " +
			"(the 'composite' contains both the 'before' and 'after' values.)"
		);
	}
	
	@Override
	public boolean hasBinaryValue(){
		throw new UnsupportedOperationException(
			"Only the 'before' or 'after' value can be checked for a the presence of a value. The column composite does not have its own 'value' " +
			"(the 'composite' contains both the 'before' and 'after' values.)"
		);
	}

	
	@Override
	public byte[] getBinary(){
		throw new UnsupportedOperationException(
			"Only the 'before' or 'after' value can be checked for a the presence of a value. The column composite does not have its own 'value' " +
			"(the 'composite' contains both the 'before' and 'after' values.)"
		);
	}

	
	@Override
	public String getBase64() {
		throw new UnsupportedOperationException(
			"This method must be invoked on the column 'before' or 'after' value; it can not be invoked on the column composite value " +
			"(the 'composite' contains both the 'before' and 'after' values)."
		);
	}
	
	
	/**
	 * Test to determine if the value has been changed.
	 * 
	 * @return True if the "before" and "after" images DO NOT match, or true if
	 *         only one of the two images is present.
	 */
	@Override
	public boolean isChanged() {
		
		// The result is cached until the images change.
		if (isChanged != null)
			return isChanged;
		
		if (this.isMissing()) {
			// If not before/after column exists, there can b no change.
			assert(before == null && after == null): "isMissing(), both 'before' and 'after' are null";
			isChanged = false;
		}
		else if ((before == null && after != null) || (after == null && before != null)) {
			// Only a before or only an after value implies a change.
			assert(!this.isMissing()): "either 'before' or 'after' are not null, column not 'missing'";
			isChanged = true;
		}
		else {
			assert(before != null && after != null) : "both 'before' and 'after' values are non-null";
			// Compares string forms, so a SQL NULL and the literal text NULL count as equal.
			// Example: before 3 and after 3 give false, while before 3 and after 4 give true.
			isChanged = !getAfterValue().equals(getBeforeValue());
		}
		return isChanged;
	}
}
