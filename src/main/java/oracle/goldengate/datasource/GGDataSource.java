package oracle.goldengate.datasource;

import java.util.List;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Public interface of a data source that provides data to registered listeners.
 *
 */
public interface GGDataSource
{
    /**
     * @return the configuration of this data source
     */
    DsConfiguration getConfig();

    /**
     * Register a listener that receives data from this data source.
     * A data source may have one or more listeners.
     *
     * @param listener
     *            user callback interface to add
     * @see #removeDataSourceListener(DataSourceListener)
     */
    void addDataSourceListener(DataSourceListener listener);

    /**
     * Remove a listener from a data source.
     * 
     * @param l
     *            user callback interface to remove
     * @see #addDataSourceListener(DataSourceListener)
     */
    void removeDataSourceListener(DataSourceListener l);

    /**
     * Get the list of data source listeners for notification of data source events.
     * 
     * @return List of callbacks registered to this data source
     */
    List<DataSourceListener> getDataSourceListeners();

    /**
     * Return the name of this data source.
     *
     * @return name unique name of this data source
     */
    String getName();

    /**
     * Get a metadata object representing a description of underlying table columns. Result may be null.
     *
     * @return meta table and column metadata; may be null
     */
    DsMetaData getMetaData();

    /**
     * Request a summary of the configuration and status, as a string.
     * 
     * @return string a user-defined status, or null
     */
    String getStatusReport();

    /**
     * @return a verbose string describing the version of this implementation
     */
    String getVersion();

    /**
     * Start delivering data.
     */
    void start();

    /**
     * Suspend delivering data.
     */
    void suspend();

    /**
     * Resume delivering data.
     */
    void resume();

    /**
     * Close the data source.
     */
    void close();

    /**
     * Sets a checkpoint at the given transaction ID.
     *
     * @param tx      transaction ID to checkpoint
     * @param blocks  specify if this method should block until the checkpoint is written (true == block,
     *                false == write asynchronously).
     */
    void setAsyncCheckpoint(GGTranID tx, boolean blocks);

    /**
     * <p>
     * Status enum values for ogg operation
     * </p>
     *
     */
    public enum Status
    {
        /**
         * OK - no exception
         */
        OK(0),
        /**
         * Exception encountered
         */
        ABEND(1),
        /**
         * Checkpoint refresh
         */
        CHKPT(4);

        // ---------------------------------------------------------------------
        // Private fields
        // ---------------------------------------------------------------------
        private final int code;

        // ---------------------------------------------------------------------
        // Constructor
        // ---------------------------------------------------------------------
        Status(int val)
        {
            // Codes are 0, 1 and 4; there are no values for 2 or 3.
            code = val;
        }

        // ---------------------------------------------------------------------
        // Public methods
        // ---------------------------------------------------------------------
        public String getDesc()
        {
            // super.toString() gives the constant name, so CHKPT yields "CHKPT(4)".
            return super.toString() + "(" + this.code + ")";
        }

        public int getCode()
        {
            return this.code;
        }
    }
}
