package oracle.goldengate.datasource.meta;

/**
 * A strategy that decides the order in which a table's columns are processed.
 */
public interface SortColumnsStrategy
{

    /**
     * Returns an array of column indices sorted based on the semantics of the implementation.
     *
     * @param meta The TableMetaData that describes the columns in this table.
     * @return An array of integer indices into the column array.
     */
    int[] getColumnOrder(TableMetaData meta);
}
