package oracle.goldengate.datasource.adapt;

import java.util.List;
import java.util.ListIterator;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A wrapper for the DsTransaction to provide the metadata and some additional methods for access to the
 * operations as well.  The Operations are wrapped by the Op class and the columns in the operations are
 * wrapped by the Col class.
 * </p>
 *
 * @see DsTransaction, DsMetaData, Op, Col
 */
public class Tx implements Iterable<Op>, DsAdapter<DsTransaction> {

    private final static Logger logger = LoggerFactory.getLogger(Tx.class);

    private final DsTransaction tx;
    private final DsMetaData meta;
    private final DsConfiguration conf;

    public Tx(DsTransaction t, DsMetaData m, DsConfiguration config) {
        this.tx = t;
        this.meta = m;
        this.conf = config;
    }

    /**
     * Direct access to the boxed SDK's DsTransaction
     *
     * @return the DsTransaction
     */
    public DsTransaction getTransaction() {
        return tx;
    }

    /**
     * Shortcut to the underlying DsTransaction's operation count
     *
     * @return the number of operations in the transaction
     */
    public final int getNumOps() {
        return tx.size();
    }

    /**
     * Shortcut to the underlying DsTransaction's total operation count
     *
     * @return the total number of operations of the transaction
     */
    public final int getTotalOps() {
        return tx.getTotalOps();
    }

    /**
     * Return the size of the Transaction (number of operations)
     */
    public final int size() {
        return tx.size();
    }

    /**
     * Return the size of the Transaction (number of operations)
     */
    public final int getSize() {
        return tx.size();
    }

    /**
     * Extract the transaction ts as a string
     *
     * @return the TS of the entire transaction as a string
     */
    public String getTimestamp() {
        return tx.getTimestampAsString();
    }

    /**
     * The timestamp as a String of the transaction's END point (aka: "Commit")
     *
     * @return the end 'commit' time in the timestamp format
     */
    public String getEndTime() {
        // This returns the same value as getTimestamp(), which is treated as the commit time.
        return tx.getTimestampAsString(); // Implementation detail with the SDK...
    }

    /**
     * The timestamp as a String of the transaction's BEGIN point
     *
     * @return the start of transaction time in the timestamp format
     */
    public String getStartTime() {
        return tx.getStartTxTimeAsString();
    }

    /**
     * The read time of the transaction as a String
     *
     * @return the "read" time of the transaction
     */
    public String getReadTime() {
        return tx.getReadTimeAsString();
    }

    /**
     * Returns the GGTranID which contains the RBA and SEQNO of the position in the trail
     *
     * @return the GGTranID from the SDK
     * @see GGTranID
     */
    public final GGTranID getXid() {
        return tx.getTranID();
    }

    /**
     * Returns the GGTranID which contains the RBA and SEQNO of the position in the trail
     *
     * @return the GGTranID from the SDK
     * @see GGTranID
     */
    public final GGTranID getTranID() {
        return tx.getTranID();
    }

    /**
     * Returns the GGTranID which really contains the RBA and SEQNO objects, so that they can be selected
     * individually
     *
     * @return the GoldenGate Tran ID for extraction
     */
    public final GGTranID getPosition() {
        return tx.getTranID();
    }

    /**
     * Method which returns the RBA position from the GGTranID
     *
     * @return the RBA as a long value
     */
    public final long getRBA() {
        return tx.getTranID().getRBA();
    }

    /**
     * Method which returns the SEQNO position from the GGTranID
     *
     * @return the SEQNO as a long value
     */
    public final long getSeqno() {
        return tx.getTranID().getSeqNo();
    }

    /**
     * Returns the position of the first operation, or the transaction ID if there are no operations
     *
     * @return the position of the beginning of the Transaction
     */
    public final String getStartPos() {
        // For an empty transaction, the string form of the transaction ID stands in for the
        // position, so the result is never taken from a missing operation.
        String start = tx.size() > 0
                ? tx.getOperations().get(0).getPosition()
                : tx.getTranID().toString();
        return start;
    }

    public final String getEndPos() {
        // The last operation's position marks the end. An empty transaction falls back to the same
        // transaction ID string as getStartPos().
        String end = tx.size() > 0
                ? tx.getOperations().get(tx.size() - 1).getPosition()
                : tx.getTranID().toString();
        return end;
    }

    public String getXidStr() {
        return tx.getXidStr();
    }

    public String getCsnStr() {
        return tx.getCsnStr();
    }

    /**
     * Returns the object reference to the MetaData object for direct usage
     *
     * @return the DsMetaData object
     * @see DsMetaData
     */
    public final DsMetaData getMeta() {
        return meta;
    }

    /**
     * Shortcut to the underlying DsTransaction's DsOperation
     *
     * @return the java.util.List of DsOperation objects from the SDK.
     */
    public final List<DsOperation> getOperations() {
        return tx.getOperations();
    }

    /**
     * Returns a {@link ListIterator} to iterate over the operations of the transaction, each wrapped as an Op.
     *
     * @return ListIterator - the iterator for the underlying collection
     * @see Op
     */
    public ListIterator<Op> iterator() {
        if (logger.isTraceEnabled()) logger.trace("create iterator for Op(" + this + ")");
        List<DsOperation> ops = getOperations();

        ListAdapterIterator<DsOperation, Op> iter = new ListAdapterIterator<DsOperation, Op>(ops, meta, conf) {
            protected Op get(int index) {
                DsOperation operation = list.get(index);
                // Each Op takes its table metadata from its own operation, not from the
                // transaction-level DsMetaData.
                TableMetaData tblMeta = operation.getTableMetaData();
                Op op = new Op(operation, tblMeta, conf);
                return op;
            }
        };
        return iter;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Compares Transaction by <em>logical</em> if the other Object is of type Tx.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Tx))
            return false;

        DsTransaction otherTx = ((Tx) o).getTransaction();
        // Equality and the hash delegate to the wrapped DsTransaction. The metadata and
        // configuration are ignored.
        return tx.equals(otherTx);
    }

    @Override
    public int hashCode() {
        return tx.hashCode();
    }

    @Override
    public String toString() {
        return tx.toString();
    }

    @Override
    public DsTransaction getData() {
        return tx;
    }

} // Tx
