package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Public interface of a data target that receives transactions.
 *
 */
public interface GGDataTarget
{
    /**
     * Save a transaction to the target.
     */
	public void save(DsTransaction tx);

    /**
     * Return the unique name of this data target instance.
     *
     * @return name a String representation of the name of this instance
     */
	public String getName();

    /**
     * Get a metadata object representing a description of underlying table columns. May be null.
     */
	public DsMetaData getMetaData();

    /**
     * Request a summary of the configuration and status, as a string.
     *
     * @return string a user-defined status
     */
	public String getStatusReport();

    /**
     * Start output of data to the target.
     */
	public void start();

    /**
     * Suspend writing data to the target.
     */
	public void suspend();

    /**
     * Resume writing data to the target.
     */
	public void resume();

    /**
     * Close the data target.
     */
	public void close();

}
