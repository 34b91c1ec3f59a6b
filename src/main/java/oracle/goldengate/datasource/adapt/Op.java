package oracle.goldengate.datasource.adapt;

import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsRecord;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DateString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A wrapper for the DsOperation to provide the table metadata and some additional methods for
 * access to the columns as well.  Column information is wrapped (aka: decorated) by the Col class.
 * </p>
 *
 * <p>As a simpler usage pattern for the Oracle GoldenGate Adapter, the Iterable interface
 * is implemented to loop through the columns of the operation using a simple Iterator pattern.
 * </p>
 *
 * @see DsOperation, Col, Tx
 */
public class Op implements Iterable<Col>, DsAdapter<DsOperation>, Serializable {

    private final static Logger logger = LoggerFactory.getLogger(Op.class);

    private final DsOperation op;
    private final TableMetaData meta;
    private final DsConfiguration conf;

    /**
     * Constructor for Undecorated column access
     *
     * @param o      - the GoldenGate SDK's DsOperation object
     * @param m      - the TableMetaData of the operation's table
     * @param config - the configuration used for the wrapped columns
     */
    public Op(DsOperation o, TableMetaData m, DsConfiguration config) {
        // With tracing on, this dereferences m, so a null TableMetaData fails at construction.
        if (logger.isTraceEnabled()) logger.trace("Create Op(" + o + ") " + m.getTableName() + ": cols(" + m.getNumColumns() + ") / keycols (" + m.getNumKeyColumns() + "): " + Convert.listToString(m.getKeyColumns()));
        this.op = o;
        this.meta = m;
        this.conf = config;
    }

    @Override
    public DsOperation getData() {
        return op;
    }

    /**
     * Returns the boxed SDK's DsOperation directly, if all else fails
     *
     * @return the SDK DsOperation for direct access
     */
    public DsOperation getOperation() {
        return op;
    }

    /**
     * Returns the {@link oracle.goldengate.datasource.DsToken} object matching the key name (case sensitive)
     *
     * @param key - the case sensitive token identifier
     * @return the matching token object or null (if nothing matched)
     */
    public DsToken getToken(String key) {
        return op.getToken(key);
    }

    /**
     * Returns the value of the environment variable for the given key or null if nothing was found.
     *
     * @param key  - the case sensitive key name
     * @param name - the environment identifier
     * @return the environment value or null if nothing was found.
     */
    public String getEnv(String key, String name) {
        return op.getEnv(key, name);
    }

    /**
     * Determines if the parameter has been set.
     *
     * @param key  - the case sensitive key name
     * @param name - the environment identifier
     * @return true if that parameter was set, false otherwise
     */
    public boolean isEnvSet(String key, String name) {
        // A parameter counts as set whenever getEnv() returns something other than null, including
        // an empty string.
        return op.getEnv(key, name) != null;
    }

    public boolean isChanged() {
        return op.isChanged();
    }

    /**
     * Shortcut to get the number of columns from the operation object
     *
     * @return the number of column to iterate through.
     */
    public final int getNumColumns() {
        return op.getNumColumns();
    }

    /**
     * Shortcut to get the number of columns wrapped by this Operation object
     *
     * @return the number of column to iterate through.
     */
    public final int size() {
        // This is the same count as getNumColumns(). It comes from the operation, not from the
        // table metadata.
        return op.getNumColumns();
    }

    /**
     * Shortcut to get the Operation's Oracle GoldenGate position identifier
     *
     * @return returns the position as a string
     */
    public final String getPosition() {
        return op.getPosition();
    }

    /**
     * Shortcut to get the RBA of the Operation's Oracle GoldenGate position
     *
     * @return returns the rba of the operation's position
     */
    public final long getRba() {
        return op.getPositionRba();
    }

    /**
     * Returns the sequence number of the Operation's Oracle GoldenGate position.
     *
     * @return The position's sequence number as a long value
     */
    public final long getSeqno() {
        return op.getPositionSeqno();
    }

    /**
     * This method returns true if the operation contains any columns whose value was not logged.
     *
     * @return boolean - true if missing columns are present; false otherwise.
     */
    public boolean hasMissingColumns() {
        return op.hasMissingColumns();
    }

    /**
     * Returns the transaction state of the operation
     *
     * @return the TxState of the operation
     */
    public TxState getTxState() {
        return op.getTxState();
    }


    /**
     * Return the operation type as string
     *
     * @return the string representation of the operation type
     */
    public String getSqlType() {
        return op.getSqlType();
    }

    /**
     * Returns the {@link oracle.goldengate.datasource.DsOperation.OpType} enum from the SDK
     *
     * @return the OpType enum
     */
    public final DsOperation.OpType getOpType() {
        return op.getOperationType();
    }

    /**
     * Returns the sequence number of the operation as the operation is read from the trail.  It can be used together
     * with {@link #getTxState()} to reconstruct a transaction that spans multiple operation blocks.
     *
     * @return The operation's sequence number in the transaction stream
     */
    public final int getOperationSeqno() {
        return op.getOperationSeqno();
    }

    /**
     * Use this method to check the operation type.
     *
     * @return the OpType enum of the DsOperation
     * @see oracle.goldengate.datasource.DsOperation.OpType
     */
    public final DsOperation.OpType getOperationType() {
        return op.getOperationType();
    }

    /* Datasource methods...*/

    /**
     * Shortcut to the op ts
     *
     * @return the op ts in the String format (use DateString methods for More access)
     */
    public String getTimestamp() {
        return op.getTimestampAsString();
    }

    /**
     * Shortcut to get the DsOperation's timestamp as a DateString
     *
     * @return the DateString instance for more formatting and parsing
     * @see oracle.goldengate.util.DateString
     */
    public DateString getOperationTimestamp() {
        return op.getTimestamp();
    }

    /**
     * Shortcut to get the TableMetaData of this operation
     *
     * @return the TableMetaData given to this Op at creation time
     * @see DsOperation
     */
    public final TableMetaData getTableMeta() {
        return meta;
    }

    /**
     * Returns the {@link oracle.goldengate.datasource.meta.TableName} (fully qualified) from the SDK object
     *
     * @return the TableName object
     * @see oracle.goldengate.datasource.meta.TableName
     */
    public final TableName getTableName() {
        return op.getTableName();
    }

    /**
     * Returns the underlying {@link DsRecord} which contains the "whole" data structure (a struct).
     *
     * @return the DsRecord object
     */
    public final DsRecord getRecord() {
        return op.getRecord();
    }

    /**
     * Shortcut to the underlying DsOperation's list of Columns
     *
     * @return the java.util.List which contains the DsColumn objects from the SDK.
     */
    public final List<DsColumn> getColumns() {
        return op.getColumns();
    }

    /**
     * Returns the column at the given index
     *
     * @param c - the index for the column to access
     * @return the DsColumn at that index
     */
    public final DsColumn getColumn(int c) {
        // Throws IndexOutOfBoundsException when c is outside the range from 0 to one less than the
        // column count.
        return op.getColumns().get(c);
    }

    public String getXidStr() {
        return op.getXidStr();
    }

    public String getCsnStr() {
        return op.getCsnStr();
    }

    /**
     * Returns a {@link ListIterator} to consistently iterate over the matching columns in both the MetaData collection
     * and the underlying DsColumn collection.
     *
     * @return ListIterator - the iterator for the underlying collection
     * @see Col
     */
    public ListIterator<Col> iterator() {
        if (logger.isTraceEnabled()) logger.trace("create iterator for Op(" + this + ")");
        // Columns and column metadata are matched by position. Column i is paired with
        // getColumnMetaData(i), so the operation's column list must follow the table metadata's
        // column order.
        return new ListAdapterIterator<DsColumn, Col>(0, getColumns(), meta, conf) {
            protected Col get(int index) {
                // Inside the anonymous class, meta and conf refer to the iterator's own fields,
                // which are this Op's table metadata and configuration, passed in through the
                // constructor.
                TableMetaData tblMeta = (TableMetaData) meta; // construct the Col(umn) to iterate through...
                DsColumn column = list.get(index);
                ColumnMetaData colMeta = tblMeta.getColumnMetaData(index);
                // A new Col is built on every get() call, so references returned by next() are
                // never the same object twice. Compare them with equals(), which delegates to the
                // column.
                Col c = new Col(column, colMeta, conf);
                return c;
            }
        };
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Compares Operations by <em>logical</em> if the other Object is of type Op.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Op))
            return false;

        DsOperation otherOp = ((Op) o).getOperation();
        // Equality and the hash delegate to the wrapped DsOperation. The table metadata and
        // configuration are ignored.
        return op.equals(otherOp);
    }

    @Override
    public int hashCode() {
        return op.hashCode();
    }

    @Override
    public String toString() {
        return op.toString();
    }

    public boolean hasLobValue() {
        return op.hasLobValue();
    }

} // Op
