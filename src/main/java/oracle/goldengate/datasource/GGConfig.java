package oracle.goldengate.datasource;

/**
 * <p>
 * Common interface for setting properties and checkpoints.
 */
public interface GGConfig
{
    /**
     * Set a property.
     * @param key
     *            property name
     * @param value
     *            property value
     */
    public void setProperty(String key, String value);

    /**
     * Set a checkpoint at the given trail position.
     * 
     * @param sqno
     *            a long representing the sequence number of the checkpoint
     * @param rba
     *            a long representing the rba of the checkpoint
     * @param asychronous
     *            whether the checkpoint is performed asynchronously
     * @return status code
     */
    public int setCheckpoint(long sqno, long rba, boolean asychronous);
}
