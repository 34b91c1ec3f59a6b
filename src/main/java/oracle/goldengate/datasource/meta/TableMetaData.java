package oracle.goldengate.datasource.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TableMetaData describes a table by its name and the list of its column metadata.
 */
public class TableMetaData implements Comparable, MetaData, Serializable {

    /**
     * The table name and column list can be replaced only through the constructor; keyColumns and
     * partitionColumns are built lazily from the column list.
     */
    private final static Logger logger = LoggerFactory.getLogger(TableMetaData.class);
    private TableName tableName;
    private List<ColumnMetaData> columnMeta;
    private List<ColumnMetaData> keyColumns;
    private List<ColumnMetaData> partitionColumns;
    private int recordLength = 0;
    private boolean isPseudoKey = false;
    private TableMetaData previousVersion;
    private TableMetaData mappedMetaData = null;
    private int[] sourceColumnIndices = null;
    private Object tag = null;

    /**
     * Creates a new TableMetaData instance for a table name and set of columns.
     *
     * @param tblName The table name
     * @param cMeta   The list of column metadata describing the table columns
     */
    public TableMetaData(TableName tblName, List<ColumnMetaData> cMeta) {
        // The list is stored as given, so changes the caller makes to it later show through this
        // instance.
        this.tableName = tblName;
        this.columnMeta = cMeta;
    }

    public TableName getTableName() {
        return this.tableName;
    }

    /**
     * Returns the column metadata for the column at index
     * @param index The column index
     * @return The column metadata
     */
    public ColumnMetaData getColumnMetaData(int index)
    {
        // An out-of-range index throws IndexOutOfBoundsException from the list.
        return columnMeta.get(index);
    }

    @Override
    public int size() {
        return this.columnMeta.size();
    }

    @Override
    public MetaData getMetaData(int index) {
        return getColumnMetaData(index);
    }

    /**
     * Linear scan by name; returns null when no column matches, and the first match wins if names
     * repeat.
     */
    public ColumnMetaData getColumnMetaData(ColumnName cname)
    {
        ColumnMetaData ret = null;
        for(ColumnMetaData m: columnMeta)
        {
            if(m.getColumnName().equals(cname.getColumnName()))
            {
                ret = m;
                break;
            }
        }
        return ret;
    }

    @Override
    public MetaData getMetaData(Object cname) {
        // The key must be a ColumnName, otherwise the cast throws ClassCastException.
        return getColumnMetaData((ColumnName) cname);
    }

    /**
     * Returns the column metadata for the column list
     *
     * @return The list of column metadata
     */
    public List<ColumnMetaData> getColumnMetaData() {
        return columnMeta;
    }

    /**
     * Indicates whether a column is unknown at the index specified
     *
     * @param index The column index
     * @return true if the column is unknown for the index specified, otherwise false
     */
    public boolean isColumnUnset(int index) {
        // Compares by identity with the shared UNSET instance, not with equals.
        return columnMeta.get(index) == ColumnMetaData.UNSET;
    }

    /**
     * Returns the column name for index specified
     * @param index The column index
     * @return the column name
     */
    public String getColumnName(int index) {
        // Fails with NullPointerException for a column that has no name.
        return columnMeta.get(index).getColumnName().toString();
    }

    /**
     * Gets the number of columns as specified in the schema.
     *
     * @return int
     */
    public int getNumColumns() {
        return columnMeta.size();
    }

    /**
     * Returns the list of key columns for the table
     *
     * @return The list of key columns for the table
     */
    public List<ColumnMetaData> getKeyColumns() {
        // Built once on first call and then reused, so columns changed or added to the list
        // afterwards are not reflected.
        if (keyColumns == null) {
            keyColumns = new ArrayList<ColumnMetaData>();
            for (ColumnMetaData c : columnMeta) {
                if (c.isKeyCol()) {
                    keyColumns.add(c);
                }
            }
        }
        return keyColumns;
    }

    /**
     * Indicates whether the key is a pseudo key (system generated or row id)
     * @return true if the key is a system generated or row ID key otherwise false
     */
    public boolean isPseudoKey()
    {
        return this.isPseudoKey;
    }

    public void setPseudoKey(boolean b)
    {
        this.isPseudoKey = b;
    }

    /**
     * Returns the number of key columns in the table schema
     *
     * @return The number of key columns in the table schema
     */
    public int getNumKeyColumns() {
        return getKeyColumns().size();
    }

    /**
     * Indicates whether two table schemas are equivalent (has equal column sets)
     *
     * @param obj the object to compare with this metadata
     * @return true if the two objects are equivalant, otherwise false
     */
    public boolean equals(Object obj) {

        // Also rejects null. Previous version, mapping, source indices and tag are not compared,
        // so tables differing only in those are equal.
        if (!(obj instanceof TableMetaData)) {
            return false;
        }

        TableMetaData o = (TableMetaData) obj;
        return recordLength == o.recordLength &&
                isPseudoKey == o.isPseudoKey &&
                ((tableName == o.tableName) || (tableName != null && tableName
                        .equals(o.tableName))) &&
                ((columnMeta == o.columnMeta) || (columnMeta != null && columnMeta
                        .equals(o.columnMeta)));
    }

    /**
     * Returns the list of partitioning columns for the table
     *
     * @return The list of partitioning columns for the table
     */
    public List<ColumnMetaData> getPartitionColumns() {
        // Cached like the key columns: computed on first call and not refreshed.
        if (partitionColumns == null) {
            partitionColumns = new ArrayList<ColumnMetaData>();
            for (ColumnMetaData c : columnMeta) {
                if (c.isPartOfPartition()) {
                    partitionColumns.add(c);
                }
            }
        }
        return partitionColumns;
    }

    /**
     * Returns the number of partitioning columns in the table schema
     * @return The number of partitioning columns in the table schema
     */
    public int getNumPartitionColumns() {
        return getPartitionColumns().size();
    }

    /**
     * Returns the hash code for the metadata
     *
     * @return the hash code for the metadata
     */
    public int hashCode() {
        // Uses the same four fields as equals, keeping equal objects' hashes equal.
        int hash = 3;
        hash = 61 * hash + (this.tableName != null ? this.tableName.hashCode() : 0);
        hash = 61 * hash + (this.columnMeta != null ? this.columnMeta.hashCode() : 0);
        hash = 61 * hash + this.recordLength;
        hash = 61 * hash + (this.isPseudoKey ? 1 : 0);
        return hash;
    }

    /**
     * Returns a string representation of the metadata and containing column information
     *
     * @return A string containing the metadata as a string
     */
    public String toString() {
        StringBuilder tmp = new StringBuilder(columnMeta.size() * 20);
        tmp.append("Metadata for '").append(tableName).append("': ")
                .append("numCols=").append(getNumColumns()).append(", ")
                .append("keyCols=").append(getNumKeyColumns())
                .append("\n");
        for (ColumnMetaData col : columnMeta) {
            tmp.append("   ").append(col).append("\n");
        }
        return tmp.toString();
    }

    /**
     * Compares this metadata to the metadata of another table
     * @param o the object to compare this metadata to
     * @return 0 if equivalent, < 0 if less than the other table, > 0 if this metadata is greater than o
     */
    @Override
    public int compareTo(Object o)
    {
        // Orders by table name only, so two tables with the same name but different columns
        // compare as 0 while equals may be false; a non-TableMetaData argument throws
        // ClassCastException.
        TableMetaData t = (TableMetaData)o;
        return tableName.compareTo(t.tableName);
    }

    public TableMetaData getPreviousVersion() {
        return this.previousVersion;
    }

    public void setPreviousVersion(TableMetaData previousVersion) {
        this.previousVersion = previousVersion;
    }

    public TableMetaData getMappedMetaData() {
        return mappedMetaData;
    }

    public void setMappedMetaData(TableMetaData mappedMetaData) {
        this.mappedMetaData = mappedMetaData;
    }

    /**
     * Returns the source column ordinals in the order of the target columns, if a mapping has been set.
     * @return The list of source column ordinals as an array of int's, or null if none has been set.
     */
    public int[] getSourceColumnIndices() {
        return sourceColumnIndices;
    }

    /**
     * The array is kept as given; the caller must not change it afterwards unless the change is
     * meant to show here.
     */
    public void setSourceColumnIndices(int[] sourceColumnIndices) {
        this.sourceColumnIndices = sourceColumnIndices;
    }

    /**
     * Allows the caller to store an object that can be used by the adapter in this instance.
     * @param tag An object to be stored
     */
    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    /**
     * Gets the object that was previously stored in this instance.
     * @return The object that was previously stored in this instance.
     */
    public Object getTag()
    {
        return tag;
    }
}
