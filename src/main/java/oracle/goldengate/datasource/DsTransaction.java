package oracle.goldengate.datasource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.DateString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction object for use with data source listeners.
 * Instances of this object represent a transaction context for one or more operations.
 */
public class DsTransaction implements Iterable<DsOperation>
{
    private static final Logger logger = LoggerFactory.getLogger(DsTransaction.class);

    private TxState txState = TxState.BEGIN;

    private boolean isCommitted = false;

    private final ArrayList<DsOperation> ops = new ArrayList<DsOperation>();

    /**
     * Captured when this object is created, not taken from the source, so it can differ from
     * startTxTime even when the default constructor uses Instant.now().
     */
    private final DateString readTime = new DateString(Instant.now());

    private final DateString startTxTime;

    private DateString endTxTime; // commit time, or timestamp of the last operation once committed

    private final GGTranID tranID;

    private GGTranID nextTranID;

    private final String xidStr;

    private final String csnStr;

    /**
     * Counts calls to setTransactionEndTime; it only controls the debug message logged when the
     * end time is set more than once.
     */
    private int countEndTimeSet = 0;

    /**
     * Counts every addOperation call, including repeated adds of the same op. It is never
     * decremented, so it can differ from ops.size() once callers change the list returned by
     * getOperations().
     */
    private int opCount;

    private boolean includeTokens = false;

    /**
     * Create a new transaction with the specified <tt>GGTranID</tt>, starting now.
     * 
     * @param id
     *            <tt>GGTranID</tt> object
     */
    public DsTransaction(GGTranID id)
    {
        this(id, Instant.now());
    }

    /**
     * Constructor with <tt>Instant</tt> parameter for start time
     * 
     * @param id
     *            <tt>GGTranID</tt> instance
     * @param stamp
     *            starting transaction timestamp
     */
    public DsTransaction(GGTranID id, Instant stamp)
    {
        this(id, stamp, null);
    }

    /**
     * Constructor with <tt>Instant</tt> parameters for start time and end time
     * @param id transaction ID
     * @param startTime start time of transaction
     * @param endTime end time of transaction
     */
    public DsTransaction(GGTranID id, Instant startTime, Instant endTime)
    {
        this(id, new DateString(startTime), endTime == null ? null : new DateString(endTime));
    }

    /**
     * Constructor with DateString parameters for start time and end time
     * @param id transaction ID
     * @param startTime start time of transaction
     * @param endTime end time of transaction
     */
    public DsTransaction(GGTranID id, DateString startTime, DateString endTime)
    {
        this(id, startTime, endTime, null, null);
    }

    /**
     * Constructor with DateString parameters for start time and end time, XID and CSN string
     * @param id transaction ID
     * @param startTime start time of transaction
     * @param endTime end time of transaction
     * @param xidStr transaction ID string
     * @param csnStr commit sequence number
     */
    public DsTransaction(GGTranID id, DateString startTime, DateString endTime, String xidStr, String csnStr)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(
                    "New Transaction: " + id + " (read: " + readTime.getInstant() + "): start: " + startTime + " => end: "
                            + ((endTime != null) ? endTime : "unset") + ", xid: " + xidStr + ", csn: " + csnStr);
        }

        this.startTxTime = startTime;
        this.endTxTime = endTime;
        this.tranID = id;
        // Starts equal to this transaction's own ID and is replaced by each added operation's next
        // ID.
        this.nextTranID = id;
        this.xidStr = xidStr;
        this.csnStr = csnStr;
    }

    /**
     * Each call overwrites any end time given to the constructor.
     */
    private void setTransactionEndTime(DateString timeStamp)
    {
        this.endTxTime = timeStamp;
        countEndTimeSet++;
        if ( logger.isDebugEnabled() && countEndTimeSet > 1)
        {
            logger.debug("setTransactionEndTime(DateString) reset (" + countEndTimeSet + " times)");
        }
    }

    /**
     * Check if tablename matches any table operated upon in this transaction
     * 
     * @param t
     *            TableName to check
     * @return true if at least once operation in this transaction contain <tt>t</tt>
     */
    public boolean contains(TableName t)
    {
        for (DsOperation op : ops)
        {
            if (op.getTableName().equals(t))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the transaction end/commit time is set
     * @return <code>true</code> if end time is not unset
     */
    public boolean isTxEndTimeSet()
    {
        return endTxTime != null;
    }

    /**
     * Holds the timestamp from when the transaction was initially started, in string representation.
     * 
     * @return start time in string
     */
    public String getStartTxTimeAsString()
    {
        return startTxTime.toString();
    }

    /**
     * Get the transaction end timestamp. If the end time is unset,
     * returns the begin time of the transaction.
     * 
     * @return String representation of timestamp
     *
     * @see #getEndTxTimeAsString()
     */
    public String getTimestampAsString()
    {
        // An unset end time falls back to the start time, so this never returns null while
        // startTxTime is set.
        return (endTxTime != null) ? endTxTime.toString() : getStartTxTimeAsString();
    }

    /**
     * Get the transaction begin/start timestamp
     * 
     * @return DateString representation of timestamp
     */
    public DateString getTransactionBeginTime()
    {
        return startTxTime;
    }

    /**
     * Equivalent to invoking <tt>getTimestampAsString()</tt>.
     *
     * @return the end time if set, otherwise the start time
     * @see #getTimestampAsString()
     * @deprecated use {@link #getTimestampAsString()} instead
     */
    @Deprecated
    public String getEndTxTimeAsString()
    {
        return getTimestampAsString();
    }


    /**
     * Get the current <tt>GGTranID</tt> of this transaction
     *
     * @return GGTranID the transaction ID, or {@link GGTranID#UNSET} if none was given
     */
    public GGTranID getTranID()
    {
        // The constructors accept a null ID; returning UNSET keeps callers from seeing null.
        if (tranID == null)
        {
            logger.error("transaction ID unset for TX: read=" + readTime.toString() + ", begin=" + getStartTxTimeAsString() + ", end=" + getTimestampAsString());
            return GGTranID.UNSET;
        }
        return tranID;
    }

    /**
     * Get the next ID after this transaction, as reported by the last added operation.
     * Before any operation is added this is the transaction's own ID.
     *
     * @return GGTranID the next transaction ID
     */
    public GGTranID getNextTranID()
    {
        return nextTranID;
    }

    /**
     * Internal method to set the <em>next</em> transaction ID for this transaction.
     * @param nextTranID Next transaction ID from the underlying trail file.
     */
    void setNextTranID(GGTranID nextTranID)
    {
        this.nextTranID = nextTranID;
    }

    /**
     * Get the XID/xTID for this transaction from the source database (if provided). Not all data sources
     * will have a valid value for this member.
     * 
     * @return xid string
     */
    public String getXidStr()
    {
        return xidStr;
    }

    /**
     * Get the CSN for this transaction from the source database (if provided). Not all data sources
     * will have a valid value for this member.
     * 
     * @return Commit sequence number
     */
    public String getCsnStr()
    {
        return csnStr;
    }

    /**
     * Get the time at which this object was created for reading.
     * 
     * @return Instant of transaction read time
     */
    public Instant getReadTime()
    {
        return readTime.getInstant();
    }

    /**
     * Get the time at which this object was created for reading, as a string
     * 
     * @return string of transaction read time
     */
    public String getReadTimeAsString() {
        return readTime.toString();
    }

    /**
     * Set the transaction state; updated from each added operation.
     * 
     * @param state
     */
    protected void setTransactionState(TxState state)
    {
        this.txState = state;
    }

    /**
     * @return transaction current state, generally one of {@link TxState} members.
     */
    protected TxState getTransactionState()
    {
        return this.txState;
    }

    /**
     * Determine if this transaction has been marked committed.
     * 
     * @return true if {@link #setCommitted()} has been called
     */
    public boolean isCommitted()
    {
        return isCommitted;
    }

    /**
     * Set this transaction to committed state and set its end time to the timestamp of the last
     * operation (or the start time if there are none).
     * <p/>
     * Attempts to set transaction state more than once will throw an exception.
     */
    public void setCommitted()
    {
        // A second commit throws IllegalStateException before anything changes, so the end time
        // from the first commit stays.
        if (isCommitted)
        {
            if (logger.isDebugEnabled())
            {
                // The full toString() is only built and logged when debug is enabled; the short
                // warning below is always logged.
                logger.warn("Attempt to set transaction state to 'committed' more than once: " + this);
            }
            logger.warn("Attempt to set transaction state to 'committed' multiple times. Transaction at position: " + this.getTranID()
                    + " (" + this.getTotalOps() + " ops)");
            throw new IllegalStateException("Transaction has already been committed: " + this);
        }
        isCommitted = true;
        // The commit time comes from the last buffered operation, or the start time if none is
        // buffered, and replaces any end time passed at construction.
        setTransactionEndTime(getLastOperationTimestamp());
    }

    /**
     * @return number of operations processed throughout the lifetime of this object
     */
    public int getTotalOps()
    {
        return opCount;
    }

    /**
     * Add operation to this transaction.
     */
    public void addOperation(DsOperation op)
    {
        // Incremented before the duplicate check, so an op added twice counts twice and is
        // buffered twice.
        opCount++;

        // The transaction state always follows the most recently added operation.
        setTransactionState(op.getTxState());
        if (logger.isTraceEnabled())
        {
            // size()+1 because the op has not been added to the list yet.
            logger.trace(" add to op to tx, op #" + opCount + " (buffered: " + (ops.size()+1) + ")"
                    + " opID=" + op.getTranID() + ", txID=" + this.getTranID());
        }

        // contains() scans the whole list, so the duplicate check only runs with debug enabled. It
        // only warns and never rejects the op.
        if (logger.isDebugEnabled() && ops.contains(op)) 
        {
            logger.warn("Attempt to add the same operation twice to the transaction (current opCount= "
                    + opCount + ": " + op);
        }

        ops.add(op);
        // After each add, getNextTranID() reports the next ID of the last added op.
        this.nextTranID = op.getNextOpTranID();
    }

    /**
     * Return the list of buffered operations of this transaction.
     *
     * @return the backing list of operations
     */
    public List<DsOperation> getOperations()
    {
        // Changes to this list affect getSize(), getLastOperation() and the commit timestamp, but
        // not getTotalOps().
        return ops;
    }

    /**
     * @return the number of operations buffered in this transaction
     */
    public int getSize()
    {
        return ops.size();
    }

    /**
     * @return last operation in this transaction, or null if there is none
     */
    public DsOperation getLastOperation()
    {
        return ops.size() > 0 ? ops.get(ops.size() - 1) : null;
    }

    /**
     * Falls back to startTxTime when no operation is buffered. The asserts only run when the JVM
     * enables assertions.
     */
    private DateString getLastOperationTimestamp()
    {
        DsOperation op = getLastOperation();
        DateString lastTs = op == null ? startTxTime : op.getTimestamp();
        assert startTxTime != null;
        assert lastTs != null;
        return lastTs;
    }

    public int size()
    {
        return ops.size();
    }

    @Override
    public String toString()
    {

        return "DsTransaction [ops=" + getTotalOps() + ", buffered=" + ops.size() + ", state="
                + getTransactionState() + ", start=" + startTxTime + ", end=" + endTxTime + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality uses only the transaction ID and start time; operations, state and commit flag
        // are ignored.
        if (!(obj instanceof DsTransaction))
        {
            return false;
        }

        if (this == obj)
        {
            return true;
        }

        DsTransaction rhs = (DsTransaction) obj;
        boolean tmp = this.getTranID().equals(rhs.getTranID());
        tmp = tmp && startTxTime.equals(rhs.startTxTime) ;
        return tmp ;
    }

    @Override
    public int hashCode()
    {

        // Hashes the same two fields that equals compares.
        int hash = 371 + ((startTxTime != null) ? startTxTime.hashCode() : 0);
        hash = 53 * hash + ((tranID != null) ? tranID.hashCode() : 0);
        return hash;
    }

    /**
     * Visitor method to visit this transaction.
     * 
     * @param v
     *            visitor implementation
     */
    public void accept(DsVisitor v)
    {
        v.visit(this);
    }

    @Override
    public Iterator<DsOperation> iterator()
    {
        return ops.iterator();
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setIncludeTokens(Boolean includeTokens)
    {
        this.includeTokens = includeTokens;
    }

    public Boolean getIncludeTokens() {
        return includeTokens;
    }
}
