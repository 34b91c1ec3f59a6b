package oracle.goldengate.datasource;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DateString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>DsOperation</code> class contains table metadata, column values, and
 * the position information for one change operation in a source table.
 * 
 * @see TableMetaData
 * @see DsColumn
 * @see DsRecord
 */
public class DsOperation implements Iterable<DsColumn>, Serializable {

    private static final Logger logger = LoggerFactory.getLogger(DsOperation.class);
    /**
     * Computed once when the class loads, so debug and trace output for tokens follows the log
     * level at that moment; changing the level later has no effect here.
     */
    private static final boolean isDebugEnabled = logger.isDebugEnabled();
    /**
     * Trace logging of tokens is only on when debug is also on, because the trace check is skipped
     * when debug is off.
     */
    private static final boolean isTraceEnabled = isDebugEnabled && logger.isTraceEnabled();
    

    private final DsRecord record;
    private final TableName tableName;
    private final TableMetaData tableMetaData;
    private final OpType opType;
    private final DateString txTimestamp;
    private final String xidStr;
    private final String csnStr;
    /**
     * Taken when the operation is built, not when the change happened at the source; getReadTime
     * reports this value, never txTimestamp.
     */
    private final long millis = System.currentTimeMillis();
    /**
     * Built lazily from millis on first request, so operations whose read time is never asked for
     * allocate no DateString.
     */
    private DateString readTime = null;
    private final GGTranID tranID;
    private final boolean hasLobValue;
    private TxState txState;
    private boolean includeTokens = false;
    private final GGTranID nextOpTranID;
    private final boolean isNextPosSet;
    /**
     * Package-private so code in this package can read it directly. The shorter constructors set
     * it to 1.
     */
    final int opSeqno;
    private final boolean hasMissingColumns;


    /**
     * @param tableName The {@code TableName} instance representing the table.
     * @param tableMetaData The meta data for the table containing this operation.
     * @param opType The operation type generating the transaction.
     * @param txTimestamp The transaction timestamp
     * @param seqno The position sequence number
     * @param rba The position byte offset
     * @param record The DsRecord containing the column values for the operation.
     * @param txState The transaction state of the {@code DsOperation}.
     */
    public DsOperation(TableName tableName, TableMetaData tableMetaData, OpType opType, DateString txTimestamp,
            long seqno, long rba, DsRecord record, TxState txState) {
        // Folds the sequence number and byte offset into one GGTranID. Equality and hashing of the
        // operation depend only on that position.
        this(tableName, tableMetaData, opType, txTimestamp, GGTranID.getID(seqno, rba), record, txState);
    }

    /**
     * @param tableName The {@code TableName} instance representing the table.
     * @param tableMetaData The meta data for the table containing this operation.
     * @param opType The operation type generating the transaction.
     * @param txTimestamp The transaction timestamp for this operation.
     * @param seqno The position sequence number.
     * @param rba The position byte offset
     * @param record The DsRecord containing the column values for the operation.
     */
    public DsOperation(TableName tableName, TableMetaData tableMetaData, OpType opType, DateString txTimestamp,
            long seqno, long rba, DsRecord record) {
        // With no state given, the transaction state is UNKNOWN, so isLast returns false for such
        // operations.
        this(tableName, tableMetaData, opType, txTimestamp, seqno, rba, record, TxState.UNKNOWN);
    }

    /**
     * @param tableName The {@code TableName} instance representing the table.
     * @param tableMetaData The meta data for the table containing this operation.
     * @param opType The operation type generating the transaction.
     * @param txTimestamp The transaction timestamp for this operation.
     * @param tranID A {@code GGTranID} indicating the position
     * @param record The DsRecord containing the column values for the operation.
     * @param txState The transaction state of the operation.
     */
    public DsOperation(TableName tableName, TableMetaData tableMetaData, OpType opType, DateString txTimestamp,
            GGTranID tranID, DsRecord record, TxState txState) {
        // Without a next position, nextOpTranID is GGTranID.UNSET and isNextPosSet is false.
        this(tableName, tableMetaData, opType, txTimestamp, tranID, record, txState, GGTranID.UNSET, false);
    }

    /**
     * 
     * @param tableName The {@code TableName} instance representing the table.
     * @param tableMetaData The meta data for the table containing this operation.
     * @param opType The operation type generating the transaction.
     * @param txTimestamp The transaction timestamp for this operation.
     * @param tranID A {@code GGTranID} indicating the position
     * @param record The DsRecord containing the column values for the operation.
     * @param txState The transaction state of the operation.
     * @param nextPosTranId NextPos TxId for last lob operation, else unset
     * @param isNextPosSet Flag indicating if it is unset
     */
    public DsOperation(TableName tableName, TableMetaData tableMetaData, OpType opType, DateString txTimestamp,
            GGTranID tranID, DsRecord record, TxState txState, GGTranID nextPosTranId, boolean isNextPosSet) {
        // Passes the same values to the constructor whose parameter order is different: txState
        // before record, and the flag before the next id.
        this(tableName, tableMetaData, opType, txTimestamp, tranID, txState, record, isNextPosSet, nextPosTranId);
    }

    /**
     * 
     * @param tableName The {@code TableName} instance representing the table.
     * @param tableMetaData The meta data for the table containing this operation.
     * @param opType The operation type generating the transaction.
     * @param txTimestamp The transaction timestamp for this operation.
     * @param tranID A {@code GGTranID} indicating the position
     * @param txState The transaction state of the operation.
     * @param record The Record containing the column values for the operation.
     * @param nextPosSet Flag indicating if it is unset
     * @param nextOpTranId NextPos TxId for last lob operation, else unset
     */
    public DsOperation(TableName tableName, TableMetaData tableMetaData, OpType opType, DateString txTimestamp,
            GGTranID tranID, TxState txState, DsRecord record,
            boolean nextPosSet, GGTranID nextOpTranId) {
        // xidStr and csnStr stay null, opSeqno is 1, and both the missing-column and LOB flags are
        // false, so callers must allow null from getXidStr and getCsnStr.
        this(tableName, tableMetaData, opType,txTimestamp, tranID, txState, record, nextPosSet, nextOpTranId, null, null, 1, false, false);
    }

    /**
     * 
     * @param tableName The {@code TableName} instance representing the table.
     * @param tableMetaData The meta data for the table containing this operation.
     * @param opType The operation type generating the transaction.
     * @param txTimestamp The transaction timestamp for this operation.
     * @param tranID A {@code GGTranID} indicating the position
     * @param txState The transaction state of the operation.
     * @param record The Record containing the column values for the operation.
     * @param nextPosSet Flag indicating if it is unset
     * @param nextOpTranId NextPos TxId for last lob operation, else unset
     * @param xidStr external transaction ID of operation
     * @param csnStr commit sequence number of operation
     * @param opSeqno the operation sequence number of the operation
     * @param hasMissingColumns flag indicating if there are indeterminate columns
     * @param hasLobValue flag indicating if data contains a LOB subrecord
     */
    public DsOperation(TableName tableName, TableMetaData tableMetaData, OpType opType, DateString txTimestamp,
            GGTranID tranID, TxState txState, DsRecord record,
            boolean nextPosSet, GGTranID nextOpTranId, String xidStr, String csnStr, int opSeqno, boolean hasMissingColumns, boolean hasLobValue) {
        // Only stores references. No argument is checked for null, and the record is not copied,
        // so later changes to the record show through this operation.
        this.tableName = tableName;
        this.tableMetaData = tableMetaData;
        this.opType = opType;
        this.txTimestamp = txTimestamp;
        this.tranID = tranID;
        this.txState = txState;
        this.record = record;
        this.isNextPosSet = nextPosSet;
        this.nextOpTranID = nextOpTranId;
        this.xidStr = xidStr;
        this.csnStr = csnStr;
        this.opSeqno = opSeqno;
        this.hasMissingColumns = hasMissingColumns;
        this.hasLobValue = hasLobValue;
    }

    /**
     * Returns the meta data for the table containing this operation.
     * 
     * @return The meta data for the table containing this operation.
     */
    public TableMetaData getTableMetaData() {
        return tableMetaData;
    }

    /**
     * Returns the operation type generating the transaction.
     * 
     * @return An {@code OpType} value.
     */
    public OpType getOperationType() {
        return opType;
    }

    /**
     * Returns the operation sequence number.
     * 
     * @return GG operation sequence number.
     */
    public int getOperationSeqno() {
        return this.opSeqno;
    }
    
    /**
     * Returns whether the operation has missing columns (indeterminate fields).
     * 
     * @return Whether the operation has missing columns.
     */
    public boolean hasMissingColumns() {
        return this.hasMissingColumns;
    }

    /**
     * Returns the SQL operation type generating the transaction.
     * 
     * @return A string representing the SQL operation type, or the operation
     * type name if no SQL operation type is assigned
     */
    public String getSqlType() {
        return opType.getSqlType();
    }

    /**
     * Returns the environment value of the given type and key from the record.
     */
    public String getEnv(String type, String key) {
        return record.getEnv(type, key);
    }

    public void setEnv(String type, String key, String value) {
        record.setEnv(type, key, value);
    }

    /**
     * Returns the token for the specified key from the record.
     * 
     * @param key The token key.
     * @return The token to which the specified key is mapped
     */
    public DsToken getToken(String key) {
    	DsToken value = record.getToken(key);

        // The message is built only when debug was on at class load, which avoids string building
        // on the hot path.
        if (isDebugEnabled) {
            logger.debug("token from op=" + this.getTranID().getString()
                + ", key='" + key + "', token: '" + value + "'");
        }

        return value;
    }

    /**
     * Returns a Map containing  all current token values.
     * 
     * @return Map containing all current tokens.
     */
    public Map<String,DsToken> getTokens() {
        // Returns the record's map as it is. Logging it at trace also walks every entry.
        Map<String,DsToken> map = record.getTokens();

        if (isTraceEnabled) {
            logger.trace("all tokens from op=" + this.getTranID().getString()
                + ", entries=" + map.size() + " {"
                + Convert.mapToString(map) + " }");
        }

        return map;
    }

    /**
     * Returns a Set view of the current token keys.
     * @return Set containing all current token keys.
     */
    public Set<String> getTokenKeys() {
        Set<String> keys = record.getTokenKeys();

        if (isDebugEnabled) {
            logger.debug("all tokens keys for op=" + this.getTranID().getString()
                + ", keys={" + Convert.listToString(keys) +" }");
        }

        return keys;
    }

    /**
     * Indicates whether this is an update operation in which at least one
     * column value changed.
     * 
     * @return {@code true} for an update operation with a changed column,
     * {@code false} otherwise.
     */
    public boolean isChanged() {
        // Update type is checked first, so non-update operations never call record.isChanged and
        // never fill its cached result.
        boolean isChanged = opType.isUpdate();
        isChanged = isChanged && record.isChanged();
        return isChanged;
    }

    /**
     * Returns the {@code TableName} instance representing the table.
     * 
     * @return The {@code TableName} instance representing the table.
     */
    public TableName getTableName() {
        return tableName;
    }

    /**
     * Returns the current position of the record being processed.
     * 
     * @return A string representing the current position.
     */
    public String getPosition() {
        // This uses the GGTranID's toString; the log lines in this class use getString instead.
        return tranID.toString();
    }

    /**
     * Returns the transaction state for the record.
     * 
     * @return The transaction state for the record.
     */
    @Deprecated
    public TxState getTxState() {
        return txState;
    }

    /**
     * Sets the transaction state for the record.
     * 
     * @param txIndicator The new transaction state.
     */
    @Deprecated
    public void setTxState(TxState txIndicator) {
        this.txState = txIndicator;
    }

    final public GGTranID getTranID() {
        return tranID;
    }

    /**
     * Returns the current sequence information for the record.
     * 
     * @return The current sequence information for the record.
     */
    final public long getPositionSeqno() {
        return tranID.getSeqNo();
    }

    /**
     * Returns the trail byte position information for the record.
     * 
     * @return The trail byte position information for the record.
     */
    final public long getPositionRba() {
        return tranID.getRBA();
    }

    /**
     * Returns the <code>DsColumn</code> at the specified index.
     * 
     * @param index The specified index.
     * @return The <code>DsColumn</code> at the specified index.
     * 
     * @see oracle.goldengate.datasource.DsColumn
     * @see oracle.goldengate.datasource.DsRecord
     */
    final public DsColumn getColumn(int index) {
        return record.getColumn(index);
    }

    /**
     * Returns a list of <code>DsColumns</code> for the table containing the
     * operation.
     * 
     * @return The list of ordered column values of the record
     * 
     * @see oracle.goldengate.datasource.DsColumn
     * @see oracle.goldengate.datasource.DsRecord
     */
    final public List<DsColumn> getColumns() {
        return record.getColumns();
    }

    /**
     * Returns the record that contains the column values for this operation.
     * 
     * @return The DsRecord instance containing the column values for this
     * operation.
     * 
     * @see oracle.goldengate.datasource.DsRecord
     */
    final public DsRecord getRecord() {
        return record;
    }

    /**
     * Returns the number of columns in the record of this operation.
     * 
     * @return The number of columns in the record.
     */
    final public int getNumColumns() {
        return record.size();
    }

    /**
     * Specifies whether the current transaction state indicates the last
     * operation in a transaction.
     * 
     * @return {@code true} if the current transaction state indicates the last
     * operation in the transaction, or {@code false} otherwise.
     */
    public boolean isLast() {
        // Only END and WHOLE count as last. UNKNOWN, which the short constructors use, never does.
        return txState == TxState.END || txState == TxState.WHOLE;
    }

    /**
     * Returns an iterator over the columns of the record, in order.
     * 
     * @return An iterator over the columns of the current operation.
     */
    @Override
    public ListIterator<DsColumn> iterator() {
        return record.iterator();
    }

    /**
     * Returns a string representation of the operation, including the operation
     * type, transaction state, number of columns in the record, the transaction 
     * position (GGTranID, sequence number, and RBA), and the transaction 
     * timestamp.
     * 
     * @return A string representation of the operation.
     */
    @Override
    public String toString() {
        // Fails if txState is null, because getChar is called on it.
        return opType + " on " + tableName + " [" + txState.getChar() + "] [columns: " + record.size()
                + "] [pos: " + tranID + " (seqno=" + tranID.getSeqNo() + ", rba=" + tranID.getRBA() + ")] [time: "
                + txTimestamp + "]";
    }

    /**
     * Indicates whether this <code>Operation</code> is equal to the specified
     * object.
     * 
     * @return {@code true} if the specified object is an
     * <code>Operation</code> and has the same position as this
     * <code>Operation</code>, or {@code false} otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof DsOperation)) {
            return false;
        }

        DsOperation op = (DsOperation) o;
        // Two operations are equal when they have the same position, even if their table, type or
        // columns differ. hashCode uses the same field, which keeps the equals/hashCode contract.
        return tranID.equals(op.tranID);
    }

    /**
     * Returns the hash code value for the trail position.
     * 
     * @return The hash code value for the position.
     */
    @Override
    public int hashCode() {
        return tranID.hashCode();
    }

    // Don't allocate readtime unless requested.
    public Instant getReadTime() {
        if (readTime == null) {
            readTime = new DateString(Instant.ofEpochMilli(millis));
        }

        return readTime.getInstant();
    }

    public String getReadTimeAsString() {
        if (readTime == null) {
            readTime = new DateString(Instant.ofEpochMilli(millis));
        }

        return readTime.toString();
    }

    public DateString getTimestamp() {

        return txTimestamp;
    }

    public String getTimestampAsString() {

        // Fails if the operation was built with a null timestamp.
        return txTimestamp.toString();
    }

    public void accept(DsVisitor v) {
        v.visit(this);
    }

    /**
     * Format of the column values in a record body.
     */
    public enum RecordBodyFormat {
        /** The format is not known. */
        FIELDS_UNKNOWN,
        FIELDS_COMPRESSED,
        FIELDS_UNCOMPRESSED,
        /** Compression for primary key updates. */
        FIELDS_PKCOMPRESSED,
        /**
         * Update with audit compression; DO_UPDATE_AC maps to this format.
         */
        FIELDS_BYTECOMPRESSED;
    }

    /**
     * The <code>OpType</code> type identifies the different operations that
     * generate incoming transactions.
     */
    public enum OpType {
        /**
         * The second argument is the numeric code from the trail. getOpType maps it back, and the
         * value must be unique for that reverse lookup to give a single result.
         */
        UNDEFINED("UNDEFINED", 0),
        /** ABORTED transaction **/
        TX_ABORT(               "ABORT",                  1),
        TX_PREPARED("PREPARED",6),
        TX_BEGIN("TRANS_BEGIN",8),
        DO_DELETE("DELETE",3),
        DO_INSERT("INSERT",5),
        DO_UPDATE("UPDATE",10),
        DO_UPDATE_AC("UPDATE_AUDITCOMP",11),
        DO_UPDATE_FIELDCOMP("UPDATE_FIELDCOMP",15),
        DO_TRUNCATE("TRUNCATE",100),
        DO_UPDATE_FIELDCOMP_PK("UPDATE_FIELDCOMP_PK",115),
        DO_LOB("LOB",116),
        DO_UNIFIED_UPDATE_VAL("UNIFIED_UPDATE_VAL",134),
        DO_UNIFIED_PK_UPDATE_VAL("UNIFIED_PK_UPDATE_VAL",135),
        RESTART_OK("RESTART_OK",151),
        RECOVERY_END("RECOVERY_END",152),
        RESTART_ABEND("RESTART_ABEND",150),
        NSK_UNSTR_BLCK("NSK_UNSTRUCTURED_BLCK",200),
        NSK_FILECLOSE("NSK_FILECLOSE",201),
        NSK_CLOSEDFILE("NSK_CLOSEDFILE",251),
        // DDL operations
        CREATE("CREATE",501),
        ALTER("ALTER",502),
        DROP("DROP",503),
        RENAME("RENAME",504),
        COMMENT_ON("COMMENT ON",505),
        GRANT("GRANT",506),
        REVOKE("REVOKE",507),
        ANALYZE("ANALYZE",508);
        
        private final int val;
        
        private final String name;
        private final char charID;
        private final char uniqueCharID;
        
        /**
         * charID comes from the name by substring, checked in this order: DELETE, INSERT, UPDATE,
         * TRUNCAT. An update whose name also contains "_PK" gets K as its unique id. Every other
         * type gets '?'.
         */
        OpType(String opString, int internalValue) {
            this.val = internalValue;
            this.name = opString;
            if(name.toUpperCase().contains("DELETE")){
                    this.charID = 'D';
                    this.uniqueCharID = 'D';
            } else {
                if(name.toUpperCase().contains("INSERT")) {
                    this.charID = 'I';
                    this.uniqueCharID = 'I';
                } else {
                    if(name.toUpperCase().contains("UPDATE") ){
                        this.charID = 'U';
                        this.uniqueCharID = name.toUpperCase().contains("_PK")? 'K' : 'U';
                    } else {
                        if(name.toUpperCase().contains("TRUNCAT")){
                            this.charID = 'T';
                            this.uniqueCharID = 'T';
                        } else {
                            // The level check is for debug, but the message is logged at warn, so
                            // it shows only when debug is enabled.
                            if (logger.isDebugEnabled()) {
                                logger.warn("No corresponding SQL operation for OpType=\"" + opString + "\" (internal=" + internalValue + ")");
                            }
                            this.charID = '?';
                            this.uniqueCharID = '?';
                        }
                    }
                }
            }
            // This runs once for each constant while the enum is loading, so it uses the logger
            // directly and not the cached flags.
            if (logger.isTraceEnabled()) {
                logger.trace("Initialize SQL operation type \"" + opString + "\" (internal=" + internalValue + ", charID='" + charID + "', uniqueCharID='" + uniqueCharID + "')");
            }
        }
        
        /**
         * Returns whether this an operation is a <code>delete</code> operation.
         * 
         * @return {@code true} 	For a <code>delete</code> operation.
         */
        public boolean isDelete() {
            return this == DO_DELETE;
        }

        /**
         * Returns whether this an operation is an <code>insert</code> operation.
         * 
         * @return {@code true} 	For an <code>insert</code> operation.
         */
        public boolean isInsert() {
            return this == DO_INSERT;
        }
        
        /**
         * Returns whether this an operation is an <code>truncate</code> operation.
         * 
         * @return {@code true} 	For an <code>truncate</code> operation.
         */
        public boolean isTruncate() {
            return this == DO_TRUNCATE;
        }
        
        /**
         * Returns whether this an operation is a <code>LOB</code> operation.
         * 
         * @return {@code true} 	For a <code>LOB</code> operation.
         */
        public boolean isLob() {
            return this == DO_LOB;
        }

        /**
         * Returns whether this an operation is an <code>update</code> operation.
         * 
         * @return {@code true} 	For an <code>update</code> operation.
         */
        public boolean isUpdate() {
            // DO_LOB is not counted as an update, even though getRecordBodyFormat treats it like a
            // compressed data record.
            return this == DO_UPDATE
                                || this == DO_UPDATE_AC
                                || this == DO_UPDATE_FIELDCOMP
                                || this == DO_UPDATE_FIELDCOMP_PK
                                || this == DO_UNIFIED_UPDATE_VAL
                                || this == DO_UNIFIED_PK_UPDATE_VAL;
        }

        /**
         * Returns whether this is an update where the primary key has changed.
         * 
         * @return {@code true} for primary key update operation types
         */
        public boolean isPkUpdate() {
            return this == DO_UPDATE_FIELDCOMP_PK
                                || this == DO_UNIFIED_PK_UPDATE_VAL;
        }

        /**
         * Returns the SQL operation type of this operation type
         * @return The SQL operation type, or the operation type name if there is none
         */
        public String getSqlType() {
            String ret = null;
            if (this.isInsert()) {
                ret = "INSERT";
            }
            else if (this.isDelete()) {
                ret = "DELETE";
            }
            else if (this.isUpdate()) {
                ret = "UPDATE";
            }
            else if (this.isTruncate()) {
                ret = "TRUNCATE";
            }
            else {
                // Types that are not data types, such as DDL or transaction markers, fall back to
                // their display name and log a warning on every call.
                logger.warn("SQL operation type unset for OpType \"" + this + "\".");
                ret = this.toString();
            }
            // Cannot fail, because every branch above assigns ret.
            assert(ret != null) : "SQL type for opType is not null";
            return ret;
        }
        
        public static OpType getOpType(int val) {
            OpType type = null;
            // Fast lookup by switch. Any code not listed falls through to a scan of values(), so
            // new constants are still found without an added case.
            switch(val) {
            case 0:  type = UNDEFINED; break;
            case 1:  type = TX_ABORT; break; 
            case 3:  type = DO_DELETE; break; 
            case 5:  type = DO_INSERT; break;
            case 6:  type = TX_PREPARED; break;
            case 8:  type = TX_BEGIN; break; 
            case 10: type = DO_UPDATE; break;
            case 11: type = DO_UPDATE_AC; break;
            case 15: type = DO_UPDATE_FIELDCOMP; break;
            case 115: type = DO_UPDATE_FIELDCOMP_PK; break;
            case 134: type = DO_UNIFIED_UPDATE_VAL; break;
            case 135: type = DO_UNIFIED_PK_UPDATE_VAL; break;
            case 100: type = DO_TRUNCATE; break;
            case 116: type = DO_LOB; break;
            case 150: type = RESTART_ABEND; break;
            case 151: type = RESTART_OK; break;
            case 152: type = RECOVERY_END; break;
            case 200: type = NSK_UNSTR_BLCK; break;
            case 201: type = NSK_FILECLOSE; break;
            case 251: type = NSK_CLOSEDFILE; break;
            case 501: type = CREATE; break;
            case 502: type = ALTER; break;
            case 503: type = DROP; break;
            case 504: type = RENAME; break;
            case 505: type = COMMENT_ON; break;
            case 506: type = GRANT; break;
            case 507: type = REVOKE; break;
            case 508: type = ANALYZE; break;
                default:
                    if (logger.isDebugEnabled()) {
                        logger.warn("OpType not found in lookup table: " + val + " => manually looking up value.");
                    }
                    // UNDEFINED is the result for codes no constant has. Callers never receive
                    // null.
                    type = UNDEFINED;
                    for (final OpType op : OpType.values()) {
                        if (op.val == val) {
                            type = op;
                            break;
                        }
                    }
                if (logger.isDebugEnabled()) {
                    logger.warn("OpType not found in lookup table: " + val + " => returning value: " + type);
                }
            }
            return type;
        }
        
        @Override
        public String toString() {
            // Returns the display name, such as "UPDATE_AUDITCOMP", not the constant name. This
            // string is what getSqlType falls back to.
            return name;
        }
        public char getCharID() {
    	    return this.charID;
        }

        public char getUniqueCharID() {
            return this.uniqueCharID;
        }

        public String fullString(){
            // For example, DO_UPDATE_AC gives "UPDATE_AUDITCOMP(11)".
            return name+"("+val+")";
        }
        
        public int getValue() {
            return val;
        }
        
        public boolean isRecoveryOperation() {
            switch(this) {
                case RESTART_ABEND: 
                case RESTART_OK: 
                case RECOVERY_END:
                    return true;
                default: return false;
            }
        }

        public boolean isDataOperation() {
            switch(this) {
                case DO_DELETE: 
                case DO_INSERT:
                case DO_TRUNCATE:
                case DO_UPDATE: 
                case DO_UPDATE_AC: 
                case DO_UPDATE_FIELDCOMP: 
                case DO_UPDATE_FIELDCOMP_PK: 
                case DO_UNIFIED_UPDATE_VAL:
                case DO_UNIFIED_PK_UPDATE_VAL:
                    return true;
                default: return false;
            }
        }
        
        public boolean isFieldUncompressed() {
            return this == DO_UPDATE;
        }
        
        public boolean isByteCompressed() {
            return this == DO_UPDATE_AC;
        }

        public boolean isFieldCompressed() {
            // Insert and delete count as field-compressed here, matching FIELDS_COMPRESSED in
            // getRecordBodyFormat. DO_LOB is left out here, though it is included there.
            return this == DO_UPDATE_FIELDCOMP || this == DO_DELETE || this == DO_INSERT || this == DO_UNIFIED_UPDATE_VAL;
        }

        public boolean isFieldCompressedPK() {
            return this == DO_UPDATE_FIELDCOMP_PK || this == DO_UNIFIED_PK_UPDATE_VAL;
        }
        
        public RecordBodyFormat getRecordBodyFormat() {
            
            // Each update variant maps to exactly one format. Any type not listed, including DDL
            // and transaction markers, gets FIELDS_UNKNOWN.
            if (this == DO_UPDATE_FIELDCOMP ||
                this == DO_DELETE ||
                this == DO_INSERT ||
                this == DO_LOB ||
                this == DO_UNIFIED_UPDATE_VAL) {
                return RecordBodyFormat.FIELDS_COMPRESSED;
            }
            else if (this == DO_UPDATE) {
                return RecordBodyFormat.FIELDS_UNCOMPRESSED;
            }
            else if (this == DO_UPDATE_FIELDCOMP_PK ||
                this == DO_UNIFIED_PK_UPDATE_VAL) {
                return RecordBodyFormat.FIELDS_PKCOMPRESSED;
            }
            else if (this == DO_UPDATE_AC) {
                return RecordBodyFormat.FIELDS_BYTECOMPRESSED;
            }
            else {
                return RecordBodyFormat.FIELDS_UNKNOWN;
            }
        }
    }
    public void setIncludeTokens(Boolean include) {
        // Unboxing a null Boolean throws NullPointerException.
        this.includeTokens = include;
    }
    public Boolean getIncludeTokens () {
        return this.includeTokens;
    }
    public GGTranID getNextOpTranID () {
        return this.nextOpTranID;
    }
    
    public boolean isNextPosSet() {
        return this.isNextPosSet;
    }
    
    public String getXidStr() {
        return xidStr;
    }
    /**
     * @return the commit sequence number of the operation
     */
    public String getCsnStr() {
        return csnStr;
    }
    public boolean hasLobValue() {
        return hasLobValue;
    }
}
