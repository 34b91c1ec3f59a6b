/*
 * Adds backward movement, set and add to the forward adapter iterator, sharing its cursor, lastRet
 * and expectedCount. The cursor sits between elements, and lastRet marks the element that set or
 * remove acts on.
 */
package oracle.goldengate.datasource.adapt;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.meta.MetaData;

/**
 * An Adapter for one ListIterator to make a different one.
 *
 * @see AdapterIterator
 */
public abstract class ListAdapterIterator<DATA, ADP extends DsAdapter<DATA>>
        extends AdapterIterator<DATA, ADP>
        implements ListIterator<ADP> {

    public ListAdapterIterator(List<DATA> list, MetaData meta, DsConfiguration conf) {
        this(0, list, meta, conf);
    }

    /**
     * The index is where the first next() reads and the first previous() reads just before.
     */
    public ListAdapterIterator(int index, List<DATA> list, MetaData meta, DsConfiguration conf) {
        super(list, meta, conf);
        cursor = index;
    }

    public boolean hasPrevious() {
        return cursor != 0;
    }

    /**
     * From cursor 3 this reads index 2 and sets both cursor and lastRet to 2, so a following
     * remove deletes index 2. At cursor 0 the index is -1, which surfaces as
     * NoSuchElementException.
     */
    public ADP previous() {
        checkForComodification();
        try {
            int i = cursor - 1;
            ADP previous = get(i);
            cursor = lastRet = i;
            return previous;
        } catch (IndexOutOfBoundsException e) {
            checkForComodification();
            throw new NoSuchElementException();
        }
    }

    public int nextIndex() {
        return cursor;
    }

    public int previousIndex() {
        return cursor - 1;
    }

    public void set(ADP e) {
        if (lastRet == -1)
            throw new IllegalStateException();
        checkForComodification();

        try {
            list.set(lastRet, e.getData());
            expectedCount = size();
        } catch (IndexOutOfBoundsException ex) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Inserts at the cursor and steps past it, so the next call to next() returns the element that
     * followed. Clearing lastRet makes set or remove throw until next or previous runs again.
     */
    public void add(ADP e) {
        checkForComodification();

        try {
            list.add(cursor++, e.getData());
            lastRet = -1;
            expectedCount++;
        } catch (IndexOutOfBoundsException ex) {
            throw new ConcurrentModificationException();
        }
    }
}
