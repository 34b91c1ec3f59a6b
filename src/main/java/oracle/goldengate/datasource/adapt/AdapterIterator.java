package oracle.goldengate.datasource.adapt;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.meta.MetaData;

/**
 * An Adapter for one Iterator to make a different one.
 *
 * @param <DATA> - the underlying datatypes for delegation
 * @param <ADP>  - the new type for the Iterator
 * @see DsAdapter
 */
public abstract class AdapterIterator<DATA, ADP extends DsAdapter<DATA>> implements Iterator<ADP> {

    /**
     * Index of element to be returned by subsequent call to next.
     */
    protected int cursor;

    /**
     * Index of element returned by most recent call to next or previous.  Reset to -1 if this element is deleted by a
     * call to remove.
     */
    protected int lastRet;

    /**
     * The list size that the iterator expects the backing List to have.  If this expectation is violated, the
     * iterator has detected concurrent modification.
     */
    protected int expectedCount;

    /**
     * Backing list that the wrapped elements are read from and removed from. It is never null and
     * it is not copied, so edits made through this iterator reach the caller's list.
     */
    protected List<DATA> list;
    protected MetaData meta;
    protected DsConfiguration conf;

    /**
     * Only the list is checked for null. The meta and conf values are passed on to subclasses as
     * they are, and the expected count is taken from the list's size at this point.
     */
    public AdapterIterator(List<DATA> list, MetaData meta, DsConfiguration conf) {
        this.cursor = 0;
        this.lastRet = -1;

        if (list == null) {
            throw new IllegalArgumentException("list cannot be null.");
        }
        this.list = list;
        this.meta = meta;
        this.conf = conf;
        this.expectedCount = list.size();
    }

    protected int size() {
        return list.size();
    }

    protected DATA getData(int index) {
        return list.get(index);
    }

    /**
     * Subclasses build the adapter for the element at this index. They must throw
     * IndexOutOfBoundsException for an index out of range, because next() and previous() turn that
     * exception into NoSuchElementException.
     */
    protected abstract ADP get(int index);

    /**
     * Returns true if the iteration has more elements. (In other words, returns true if next would return an element
     * rather than throwing an exception.)
     *
     * @return true if the iterator has more elements.
     */
    public boolean hasNext() {
        // This uses != rather than <, so a cursor that starts past the end (possible through the
        // ListAdapterIterator index constructor) reports true until next() fails.
        return cursor != size();
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration.
     * @throws NoSuchElementException iteration has no more elements.
     */
    public ADP next() {
        // The size is checked before reading so a list that changed outside this iterator is
        // reported as ConcurrentModificationException, not as a wrong element.
        checkForComodification();
        try {
            ADP next = get(cursor);
            lastRet = cursor++;
            return next;
        } catch (IndexOutOfBoundsException e) {
            // The size is checked again so that a failure caused by the list shrinking is reported
            // as concurrent modification rather than as plain exhaustion.
            checkForComodification();
            throw new NoSuchElementException();
        }
    }

    /**
     * Removes from the underlying collection the last element returned by the iterator.  This method can be called
     * only once per call to next.  The behavior of an iterator is unspecified if the underlying collection is modified
     * while the iteration is in progress in any way other than by calling this method.
     *
     * @throws IllegalStateException if the next method has not yet been called, or the remove method has already
     *                               been called after the last call to the next method.
     */
    public void remove() {
        if (lastRet == -1) {
            throw new IllegalStateException();
        }

        checkForComodification();

        try {
            // After removing the element, the cursor moves back to the removed index so the next
            // element, which has shifted down, is not skipped. The expected count drops by one to
            // match the new size.
            list.remove(lastRet);
            cursor = lastRet;
            lastRet = -1;
            expectedCount--;
        } catch (IndexOutOfBoundsException e) {
            // An index failure here means the list shrank behind the iterator.
            throw new ConcurrentModificationException();
        }
    }

    final void checkForComodification() {
        // Only a change in size is detected. Replacing an element outside the iterator keeps the
        // size the same and goes unnoticed.
        if (size() != expectedCount) {
            throw new ConcurrentModificationException();
        }
    }
}
