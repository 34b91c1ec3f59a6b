package oracle.goldengate.datasource.meta;

/**
 * A metadata node reached either by key or by 0-based index, as a table reaches its columns.
 */
public interface MetaData
{

    /**
     * Gets the meta data for a key
     *
     * @param key the key identifying the meta data
     * @return the meta data for the key
     */
    public MetaData getMetaData(Object key);

    /**
     * Gets the meta data for a column
     *
     * @param colIndex the column index (0-based)
     * @return the meta data for the column at colIndex
     */
    public MetaData getMetaData(int colIndex);

    /**
     * Gets the number of columns as specified in the schema.
     *
     * @return int
     */
    public int size();

}
