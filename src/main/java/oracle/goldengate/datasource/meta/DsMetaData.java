/*
 * Holds per-table metadata keyed by TableName in a TreeMap with natural ordering, so iteration,
 * positional lookups and toString follow TableName order. Subclasses fill it through
 * setTableMetaData. Readers look tables up by name, by position or by index. Equality and the hash
 * depend only on the map contents. A static counter, incremented in the constructor and
 * decremented in close, counts live instances for debug logging.
 */
package oracle.goldengate.datasource.meta;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Top level class to hold meta data */
public class DsMetaData implements java.lang.Comparable, MetaData, Serializable {

    private static final Logger logger = LoggerFactory.getLogger(DsMetaData.class);

    private static final InstanceCounter counter = new InstanceCounter(DsMetaData.class);

    /**
     * Set at construction and shown in toString; it plays no part in equals or hashCode.
     */
    private final Date timeStamp = new Date();

    private final TreeMap<TableName, TableMetaData> dbMeta;

    public DsMetaData() {
        super();
        counter.increment();
        dbMeta = new TreeMap<TableName, TableMetaData>();
        if (logger.isDebugEnabled()) {
            // Logs where the instance was created, with 15 stack frames at trace level and 8
            // otherwise.
            int maxStack = logger.isTraceEnabled() ? 15 : 8;
            logger.debug("creating base class DsMetaData (for: " + this.getClass().getSimpleName() + "): " + counter + ", stack (depth=" + maxStack + "): " + Util.getStackTrace(maxStack));
        }
    }

    public Set<TableName> getTableNames() {
        // This is a live key view of the map, so removing through it changes the metadata.
        return dbMeta.keySet();
    }

    /**
     * Walks the keys in sorted order, so offset 1 of {A, B, C} returns B. A negative or too-large
     * offset returns null.
     */
    public TableName getTableName(int offset) {
        Set<TableName> set = getTableNames();
        int i = 0;
        for (TableName n : set) {
            if (offset == i++) {
                return n;
            }
        }
        return null;
    }

    /**
     * Get the set of table meta data
     */
    public Set<Map.Entry<TableName, TableMetaData>> getTableMetaData() {
        return dbMeta.entrySet();
    }

    /**
     * Get the set of schema names
     */
    public Set<String> getSchemaNames() {
        // The TreeSet removes duplicate schema names and sorts them.
        Set<String> s = new TreeSet<String>();
        for (TableName t : dbMeta.keySet()) {
            s.add(t.getSchemaName());
        }
        return s;
    }

    /**
     * Access metadata by table name
     */
    public TableMetaData getTableMetaData(TableName table) {
        return dbMeta.get(table);
    }

    /**
     * Access metadata by unique table name (Object)
     */
    @Override
    public MetaData getMetaData(Object table) {
        // A non-TableName argument throws ClassCastException. A null key throws
        // NullPointerException, because a TreeMap without a comparator rejects null.
        return dbMeta.get((TableName) table);
    }

    /**
     * Access metadata by index number
     */
    @Override
    public MetaData getMetaData(int index) {
        logger.warn("Lookup table metadata by tablename rather than index.");
        // Copies every value into a new array on each call. An out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return (TableMetaData) dbMeta.values().toArray()[index];
    }

    /**
     * Set the meta data by TableMetaData object. It is valid to call this
     * multiple times.
     *
     * @param meta
     */
    public void setTableMetaData(TableMetaData meta) {
        // Replaces any entry whose key compares equal to this table name.
        dbMeta.put(meta.getTableName(), meta);
    }

    /**
     * Get the number of tables composing this meta data
     *
     * @return size the number of tables
     */
    @Override
    public int size() {
        return dbMeta.size();
    }

    /**
     * @return the instantiation date
     */
    protected Date getInstantiationDate() {
        return timeStamp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DsMetaData)) {
            return false;
        }

        DsMetaData d = (DsMetaData) o;
        return dbMeta.equals(d.dbMeta);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The result is 91 plus the map's hash. It uses the map alone, which keeps it consistent
        // with equals.
        hash = 13 * hash + (this.dbMeta != null ? this.dbMeta.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder(dbMeta.size() * 100);

        tmp.append("DsMetaData (")
                .append(counter)
                .append(", hash=")
                .append(this.hashCode())
                .append(", ")
                .append(timeStamp)
                .append(") for tables: ").append("\n");

        for (Map.Entry<TableName, TableMetaData> m : dbMeta.entrySet()) {
            tmp.append("  ").append(m.getKey()).append(": ").append(m.getValue()).append("\n");
        }
        return tmp.toString();
    }

    public void close() {
        if (logger.isDebugEnabled()) {
            logger.debug("closing base class DsMetaData (for: " + this.getClass().getSimpleName() + "): " + counter);
        }
        counter.decrement();
    }

    @Override
    public int compareTo(Object o1) {
        // Returns 0 only for an equal DsMetaData. Any other argument throws, so instances cannot
        // be ordered.
        boolean eq = this.equals(o1);
        if (eq) {
            return 0; // equal
        } else {
            throw new UnsupportedOperationException("Can not compare DsMetaData");
        }
    }
}
