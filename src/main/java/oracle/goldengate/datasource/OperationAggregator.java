/*
 * Collects captured row operations in memory under a (table name, row key) pair and folds each new
 * operation into any pending one for the same row, so fewer operations reach the caller's flush
 * action. Operations enter through mergeOperation, either merged on the caller's thread or queued
 * to a poller thread. Merges and flushes share one lock and wait on each other through two flags
 * and two conditions. A flush is triggered by a fixed-delay timer started on the first merge, by a
 * record-count threshold, or by an operation with an out-of-line LOB. A flush sends truncates,
 * inserts, updates, deletes and then other operations, hands the checkpoint id and merge gain to
 * the roll action, and clears everything; failures raise an abend flag that callers poll.
 */
package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.util.lrucache.LRUCache;
import oracle.goldengate.util.lrucache.LRUCacheEntrySet;
import oracle.goldengate.util.taskmanager.Task;
import oracle.goldengate.util.taskmanager.TaskManagerFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges insert, update, delete and truncate operations per table and key in
 * memory and periodically flushes the merged operations.
 */
public class OperationAggregator {
    private static final Logger logger = LoggerFactory.getLogger(OperationAggregator.class);
    /**
     * Pending inserts, one per (original table name, row key); a later operation on the same pair
     * replaces or merges into the entry. These start as TreeMaps, so a flush walks them ordered by
     * table name and then key string.
     */
    private Map<Pair<String, String>, Op> insertOperationMap;
    private Map<Pair<String, String>, Op> updateOperationMap;
    private Map<Pair<String, String>, Op> deleteOperationMap;
    /**
     * Pending truncates keyed by table name alone; a second truncate of the same table replaces
     * the first.
     */
    private Map<String, Op> truncateTableOpMap;
    /**
     * Typed handles on the same objects as the four maps, set only by switchMap when it enters LRU
     * mode; flush iteration and statistics use them while useLRUCache is true.
     */
    private LRUCache<Pair<String, String>, Op> insertOperationLRUCache;
    private LRUCache<Pair<String, String>, Op> updateOperationLRUCache;
    private LRUCache<Pair<String, String>, Op> deleteOperationLRUCache;
    private LRUCache<String, Op> truncateTableOpLRUCache;
    /**
     * Operations of any other type, kept in arrival order and flushed last without merging;
     * truncates do not purge them.
     */
    private List<Op> otherOps;
    /**
     * Created only when queueSize is above 1; mergeOperation puts into it and pollOperation drains
     * it.
     */
    private BlockingQueue<Pair<Op, Tx>> operationQ;
    /**
     * Read in the constructor from the system property operation.aggregator.cache.size; the
     * default of 1 means no queue and no poller thread, so merges run on the caller's thread.
     */
    private int queueSize = 1;
    private Thread pollOperationThread;
    private boolean stop = false;
    private OGGPrimaryKey oggPrimaryKey;
    private DsConfiguration dsConfiguration;
    /**
     * Guards every merge and flush. The two flags mark which side is running, and each side waits
     * on the other's condition until the other flag clears.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition flushCondition = lock.newCondition();
    private final Condition mergeCondition = lock.newCondition();
    private AtomicBoolean flushInProgress = new AtomicBoolean(false);
    private AtomicBoolean mergeInProgress = new AtomicBoolean(false);
    /**
     * Cumulative merge counters, never reset in this class. gain sums them and reportThroughput
     * prints them.
     */
    private long purgedUpdate = 0;
    private long purgedDelete = 0;
    private long purgedInsert = 0;
    private long mergedUpdateIntoInsert = 0;
    private long mergedUpdateIntoUpdate = 0;
    private long mergedUpdateIntoDelete = 0;
    private long mergedInsertIntoUpdate = 0;
    private long mergedInsertIntoInsert = 0;
    /**
     * The transaction of the most recent merged operation; every flushed operation is handed to
     * flushAction with this transaction, not the one it arrived with.
     */
    private Tx lastTx;
    /**
     * Updated on every merge, and overwritten with a failing operation's own id when a flush stops
     * early.
     */
    private GGTranID checkpointTranId;
    /**
     * Set true at the end of every flush, including failed or empty ones; only setShouldCheckpoint
     * clears it.
     */
    private AtomicBoolean shouldCheckpoint = new AtomicBoolean(false);
    /**
     * Applied once per pending operation during a flush; any status other than OK stops that
     * flush.
     */
    private BiFunction<Tx, Op, GGDataSource.Status> flushAction;
    /**
     * Receives rollActionParams after a flush in which every operation returned OK: slot 0 is the
     * checkpoint id and slot 1 is gain().
     */
    private Consumer<Object[]> rollAction;
    private boolean flushDaemonScheduled;
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture scheduledFuture;
    /**
     * Delay between the end of one timed flush and the start of the next, also used as the initial
     * delay.
     */
    private long mergeFlushMillis;
    /**
     * Pending-operation count that triggers an immediate flush after a merge; -1 disables this
     * trigger.
     */
    private long mergeFlushRecordCount;
    /**
     * Two uses: the total pending count that switches the maps to LRU caches, and, divided by
     * three, each row cache's capacity.
     */
    private long lruCacheLimit;
    /**
     * Sum of all pending entries, recomputed after each merge and zeroed after a flush; a flush
     * with a count of 0 sends nothing.
     */
    private long currentRecordCount = 0;
    private Task operationAggregatorFlushActionTask;
    private long mergeTimeMillis = 0L;
    private long flushTimeMillis = 0L;
    private AtomicBoolean shouldAbend = new AtomicBoolean(false);
    private boolean useLRUCache = false;
    private boolean reportThroughput = false;
    /**
     * One array reused for every roll action call, so its two slots are overwritten on each flush.
     */
    private Object[] rollActionParams = new Object[2];

    public OperationAggregator(DsConfiguration dsConfiguration, BiFunction<Tx, Op, GGDataSource.Status> flushAction, Consumer<Object[]> rollAction,
                               long mergeFlushMillis, long mergeFlushRecordCount, long lruCacheLimit, boolean reportThroughput) {
        this.dsConfiguration = dsConfiguration;
        this.flushAction = flushAction;
        this.rollAction = rollAction;
        this.mergeFlushMillis = mergeFlushMillis;
        this.mergeFlushRecordCount = mergeFlushRecordCount;
        this.lruCacheLimit = lruCacheLimit;
        this.reportThroughput = reportThroughput;
        insertOperationMap = new TreeMap<>();
        updateOperationMap = new TreeMap<>();
        deleteOperationMap = new TreeMap<>();
        truncateTableOpMap = new TreeMap<>();
        otherOps = new LinkedList<>();
        oggPrimaryKey = new OGGPrimaryKeyImpl("_");
        logger.info("Operation aggregator configuration *** START ***");
        logger.info(String.format("Flush records every %d milliseconds.", mergeFlushMillis));
        if (mergeFlushRecordCount == -1) {
            logger.info("Flush based on record count is disabled.");
        } else {
            logger.info(String.format("Flush when record count is greater than or equal to %d.", mergeFlushRecordCount));
        }
        logger.info(String.format("LRUCache is configured with an in-memory limit of %d records.", lruCacheLimit));
        // Integer.parseInt throws NumberFormatException here if the property is not a whole
        // number; a value of 1 or less leaves operationQ and pollOperationThread null.
        queueSize = Integer.parseInt(System.getProperty("operation.aggregator.cache.size", "1"));
        if (queueSize > 1) {
            operationQ = new ArrayBlockingQueue<>(queueSize);
            pollOperationThread = new Thread(() -> pollOperation(operationQ));
            pollOperationThread.start();
        }
        logger.info("Operation aggregator configuration *** END ***");
    }

    /**
     * Runs on the poller thread and merges queued operations one at a time in queue order. The
     * 5-second poll timeout means the stop flag is rechecked at least that often even with no
     * traffic. Interrupts are swallowed, so the loop ends only when stop() sets the flag.
     */
    private void pollOperation(BlockingQueue<Pair<Op, Tx>> operationQ) {
        while (!stop) {
            try {
                Pair<Op, Tx> operationPair = operationQ.poll(5, TimeUnit.SECONDS);
                if (operationPair != null) {
                    mergeOperationDelegate(operationPair.getLeft(), operationPair.getRight());
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Entering LRU mode splits lruCacheLimit evenly over the insert, update and delete caches; for
     * example, 900000 gives 300000 each. If integer division yields 0 (a limit below 3), each gets
     * 200000, and truncates get a fixed 1000. Each current map is passed to the constructor of its
     * new cache. Leaving LRU mode installs fresh empty TreeMaps and drops whatever the caches
     * held. flushMergedOperations makes that switch after it has flushed and cleared.
     */
    private void switchMap() {
        if (useLRUCache) {
            int lruCacheLimit = (int) (this.lruCacheLimit / 3);
            if (lruCacheLimit == 0) {
                lruCacheLimit = 200000;
            }
            insertOperationMap = new LRUCache<>(lruCacheLimit, insertOperationMap);
            updateOperationMap = new LRUCache<>(lruCacheLimit, updateOperationMap);
            deleteOperationMap = new LRUCache<>(lruCacheLimit, deleteOperationMap);
            truncateTableOpMap = new LRUCache<>(1000, truncateTableOpMap);
            insertOperationLRUCache = (LRUCache) insertOperationMap;
            updateOperationLRUCache = (LRUCache) updateOperationMap;
            deleteOperationLRUCache = (LRUCache) deleteOperationMap;
            truncateTableOpLRUCache = (LRUCache) truncateTableOpMap;
            logger.info("Operation aggregator using LRUCache...");
        } else {
            insertOperationMap = new TreeMap<>();
            updateOperationMap = new TreeMap<>();
            deleteOperationMap = new TreeMap<>();
            truncateTableOpMap = new TreeMap<>();
            logger.info("Operation aggregator using TreeMap...");
        }
    }

    private void mergeInsert(Op op) {
        //a pending delete on the same (tableName, key) is purged, a pending update or insert is merged with this insert
        String tableName = op.getTableName().getOriginalName();
        // Inserts and the row-key lookups for non-primary-key updates build the key with the flag
        // false, so an update finds the insert it follows.
        String key = oggPrimaryKey.getKey(op.getTableMeta(), op, false);
        // A row deleted and then inserted again is sent only as the insert; the dropped delete
        // counts as purged.
        if (deleteOperationMap.containsKey(Pair.of(tableName, key))) {
            deleteOperationMap.remove(Pair.of(tableName, key));
            this.purgedDelete++;
        } else if (updateOperationMap.containsKey(Pair.of(tableName, key))) {
            mergeInsertIntoUpdate(op, tableName, key);
            return;
        } else if (insertOperationMap.containsKey(Pair.of(tableName, key))) {
            mergeInsertIntoInsert(op, tableName, key);
            return;
        }
        insertOperationMap.put(Pair.of(tableName, key), op);
    }

    /**
     * Collects the column indices for which the new insert carries an after value, then takes one
     * of two paths. If no column of the new insert is missing, it replaces the pending insert
     * whole. Otherwise the columns of the pending insert are walked, taking the new after value,
     * then the old after value, then MISSING_COLUMN. For example, old (A, B, missing) and new (X,
     * missing, Z) give (X, B, Z).
     */
    private void mergeInsertIntoInsert(Op op, String tableName, String key) {
        //if there are missing values in this merger operation replace them with the ones in the corresponding insert operation
        //else put this merger operation in place of the existing one
        boolean missingColumns = false;
        Set<Integer> insertAfterIndices = new TreeSet<>();
        for (Col c : op) {
            if (c.hasAfter())
                insertAfterIndices.add(c.getIndex());
            if (c.isMissing())
                missingColumns = true;
        }
        if (!missingColumns) {
            //if there are no missing values the new insert replaces the existing one
            this.purgedInsert++;
            insertOperationMap.put(Pair.of(tableName, key), op);
            return;
        }
        //column contains missing values - merge to earliest insert operation and replace it
        Op insert = insertOperationMap.get(Pair.of(tableName, key));
        List<DsColumn> columns = new ArrayList<>();
        for (Col c : insert) {
            //prefer the new insert's after value, fall back to the existing insert's value
            DsColumn afterDsColumn = null;
            if (insertAfterIndices.contains(c.getIndex())) {
                afterDsColumn = op.getColumn(c.getIndex()).getAfter();
            }
            if (afterDsColumn == null && c.hasAfter()) {
                afterDsColumn = c.getAfter();
            }
            if (afterDsColumn != null) {
                DsColumnComposite dsColumnComposite = new DsColumnComposite();
                dsColumnComposite.add(afterDsColumn);
                columns.add(dsColumnComposite);
            } else {
                columns.add(UserExitDataSource.MISSING_COLUMN);
            }
        }
        DsOperation.OpType opType = op.getOperationType();
        DsRecord dsRecord = new DsRecord(columns);
        // The merged operation takes the new insert's type, timestamp, tx state and next
        // transaction id. Its GGTranID is built from the new insert's seqno and rba. The last
        // argument is true only when a next transaction id is present.
        DsOperation operation = new DsOperation(op.getTableName(), op.getTableMeta(), opType, op.getOperationTimestamp(), GGTranID.getID(op.getSeqno(), op.getRba()), dsRecord, op.getTxState(), op.getOperation().getNextOpTranID(), op.getOperation().getNextOpTranID() != null);
        insertOperationMap.put(Pair.of(tableName, key), new Op(operation, operation.getTableMetaData(), dsConfiguration));
        this.mergedInsertIntoInsert++;
    }

    /**
     * Uses the same two paths as mergeInsertIntoInsert, but the fallback order adds the update's
     * before value. For example, an update with column 0 after U and column 1 before-only B,
     * merged with an insert (I, missing), gives (I, B). Either way the result moves to the insert
     * map and the update entry is removed.
     */
    private void mergeInsertIntoUpdate(Op op, String tableName, String key) {
        //if there are missing values in this merger operation replace them with the ones in the corresponding update operation
        //else put this merger operation in place of the existing one
        boolean missingColumns = false;
        Set<Integer> insertAfterIndices = new TreeSet<>();
        for (Col c : op) {
            if (c.hasAfter())
                insertAfterIndices.add(c.getIndex());
            if (c.isMissing())
                missingColumns = true;
        }
        if (!missingColumns) {
            updateOperationMap.remove(Pair.of(tableName, key));
            this.purgedUpdate++;
            //if there are no missing values the new insert replaces the pending update
            insertOperationMap.put(Pair.of(tableName, key), op);
            return;
        }
        //column contains missing values - merge to earliest update operation and put it in the insert map, remove from update map
        Op update = updateOperationMap.get(Pair.of(tableName, key));
        List<DsColumn> columns = new ArrayList<>();
        for (Col c : update) {
            //prefer the new insert's after value, fall back to the update's after or before value
            DsColumn afterDsColumn = null;
            if (insertAfterIndices.contains(c.getIndex())) {
                afterDsColumn = op.getColumn(c.getIndex()).getAfter();
            }
            if (afterDsColumn == null) {
                if (c.hasAfter()) {
                    afterDsColumn = c.getAfter();
                } else if (c.hasBefore()) {
                    afterDsColumn = c.getBefore();
                }
            }
            if (afterDsColumn != null) {
                DsColumnComposite dsColumnComposite = new DsColumnComposite();
                dsColumnComposite.add(afterDsColumn);
                columns.add(dsColumnComposite);
            } else {
                columns.add(UserExitDataSource.MISSING_COLUMN);
            }
        }
        // The merged entry keeps the insert's operation type, even though its values may come from
        // the update.
        DsOperation.OpType opType = op.getOperationType();
        DsRecord dsRecord = new DsRecord(columns);
        DsOperation operation = new DsOperation(op.getTableName(), op.getTableMeta(), opType, op.getOperationTimestamp(), GGTranID.getID(op.getSeqno(), op.getRba()), dsRecord, op.getTxState(), op.getOperation().getNextOpTranID(), op.getOperation().getNextOpTranID() != null);
        updateOperationMap.remove(Pair.of(tableName, key));
        insertOperationMap.put(Pair.of(tableName, key), new Op(operation, operation.getTableMetaData(), dsConfiguration));
        this.mergedInsertIntoUpdate++;
    }

    /**
     * An update on a row still pending as an insert stays an insert (DO_INSERT). Each column of
     * the pending insert takes the update's after value, else the insert's after value, else
     * MISSING_COLUMN. For example, insert (1, 'a', 'b') and an update setting column 2 to 'c' give
     * insert (1, 'a', 'c').
     */
    private void mergeUpdateIntoInsert(Op op, String tableName, String key) {
        Op insert = insertOperationMap.get(Pair.of(tableName, key));
        //fold the update into the pending insert, which stays an insert
        Set<Integer> updateAfterIndices = new TreeSet<>();
        Set<Integer> updateBeforeIndices = new TreeSet<>();
        for (Col c : op) {
            if (c.hasAfter()) {
                updateAfterIndices.add(c.getIndex());
            }
            if (c.hasBefore()) {
                updateBeforeIndices.add(c.getIndex());
            }
        }
        List<DsColumn> columns = new ArrayList<>();
        for (Col c : insert) {
            if (updateAfterIndices.contains(c.getIndex())) {
                //use the after value of the update operation
                DsColumnComposite dsColumnComposite = new DsColumnComposite();
                dsColumnComposite.add(op.getColumn(c.getIndex()).getAfter());
                columns.add(dsColumnComposite);
            } else if (c.hasAfter()) {
                DsColumnComposite dsColumnComposite = new DsColumnComposite();
                dsColumnComposite.add(c.getAfter());
                columns.add(dsColumnComposite);
            } else {
                columns.add(UserExitDataSource.MISSING_COLUMN);
            }
        }
        DsRecord dsRecord = new DsRecord(columns);
        DsOperation operation = new DsOperation(op.getTableName(), op.getTableMeta(), DsOperation.OpType.DO_INSERT, op.getOperationTimestamp(), GGTranID.getID(op.getSeqno(), op.getRba()), dsRecord, op.getTxState(), op.getOperation().getNextOpTranID(), op.getOperation().getNextOpTranID() != null);
        // For a primary-key update, the entry is removed under the lookup key and stored under the
        // key getKey builds from the update with the flag false.
        if (op.getOperationType().isPkUpdate()) {
            insertOperationMap.remove(Pair.of(tableName, key));
            key = oggPrimaryKey.getKey(op.getTableMeta(), op, false);
        }
        insertOperationMap.put(Pair.of(tableName, key), new Op(operation, operation.getTableMetaData(), dsConfiguration));
        this.mergedUpdateIntoInsert++;
    }

    /**
     * Builds each column's after value newest first: the new update's after, else the pending
     * update's after. The before value is taken oldest first: the pending update's before, else
     * the new one's. The merged update therefore spans both. For example, B0->B1 then B1->B2 gives
     * before B0 and after B2. The composite holds the after value first and then the before value,
     * or whichever of the two exists.
     */
    private void mergeUpdateIntoUpdate(Op op, String tableName, String key) {
        Op update = updateOperationMap.get(Pair.of(tableName, key));
        Set<Integer> updateAfterIndices = new TreeSet<>();
        Set<Integer> updateBeforeIndices = new TreeSet<>();
        for (Col c : op) {
            if (c.hasAfter()) {
                updateAfterIndices.add(c.getIndex());
            }
            if (c.hasBefore()) {
                updateBeforeIndices.add(c.getIndex());
            }
        }
        List<DsColumn> columns = new ArrayList<>();
        for (Col c : update) {
            DsColumn afterDsColumn = null;
            if (updateAfterIndices.contains(c.getIndex())) {
                //use the after value of the new update operation
                afterDsColumn = op.getColumn(c.getIndex()).getAfter();
            }
            if (afterDsColumn == null && c.hasAfter()) {
                afterDsColumn = c.getAfter();
            }
            DsColumn beforeDsColumn = null;
            if (c.hasBefore()) {
                beforeDsColumn = c.getBefore();
            }
            if (beforeDsColumn == null && updateBeforeIndices.contains(c.getIndex())) {
                //use the before value of the new update operation
                beforeDsColumn = op.getColumn(c.getIndex()).getBefore();
            }
            if (afterDsColumn != null && beforeDsColumn != null) {
                DsColumnComposite dsColumnComposite = new DsColumnComposite();
                dsColumnComposite.add(afterDsColumn);
                dsColumnComposite.add(beforeDsColumn);
                columns.add(dsColumnComposite);
            } else if (afterDsColumn != null) {
                DsColumnComposite dsColumnComposite = new DsColumnComposite();
                dsColumnComposite.add(afterDsColumn);
                columns.add(dsColumnComposite);
            } else if (beforeDsColumn != null) {
                DsColumnComposite dsColumnComposite = new DsColumnComposite();
                dsColumnComposite.add(beforeDsColumn);
                columns.add(dsColumnComposite);
            } else {
                columns.add(UserExitDataSource.MISSING_COLUMN);
            }
        }
        DsOperation.OpType opType = op.getOperationType();
        // A new primary-key update moves the entry to its new key, exactly as in
        // mergeUpdateIntoInsert.
        if (op.getOperationType().isPkUpdate()) {
            updateOperationMap.remove(Pair.of(tableName, key));
            key = oggPrimaryKey.getKey(op.getTableMeta(), op, false);
        }
        // If the pending update was a primary-key update, its operation type is kept even when the
        // new one is an ordinary update.
        if (update.getOperationType().isPkUpdate()) {
            opType = update.getOperationType();
        }
        DsRecord dsRecord = new DsRecord(columns);
        DsOperation operation = new DsOperation(op.getTableName(), op.getTableMeta(), opType, op.getOperationTimestamp(), GGTranID.getID(op.getSeqno(), op.getRba()), dsRecord, op.getTxState(), op.getOperation().getNextOpTranID(), op.getOperation().getNextOpTranID() != null);
        updateOperationMap.put(Pair.of(tableName, key), new Op(operation, operation.getTableMetaData(), dsConfiguration));
        this.mergedUpdateIntoUpdate++;
    }

    /**
     * The pending delete for this key is dropped and the update is stored unchanged.
     */
    private void mergeUpdateIntoDelete(Op op, String tableName, String key) {
        deleteOperationMap.remove(Pair.of(tableName, key));
        if (op.getOperationType().isPkUpdate()) {
            updateOperationMap.remove(Pair.of(tableName, key));
            key = oggPrimaryKey.getKey(op.getTableMeta(), op, false);
        }
        updateOperationMap.put(Pair.of(tableName, key), op);
        this.mergedUpdateIntoDelete++;
    }

    private void mergeUpdate(Op op) {
        //merge into a pending insert, update or delete on the same row, otherwise keep the update
        String tableName = op.getTableName().getOriginalName();
        // The lookup key uses the flag true only for primary-key updates; for these, any entry is
        // stored under the key built with false.
        String key = oggPrimaryKey.getKey(op.getTableMeta(), op, op.getOperationType().isPkUpdate());
        // The checks run in the order insert, update, delete, and the first match decides. With no
        // match, the update is stored as is.
        if (insertOperationMap.containsKey(Pair.of(tableName, key))) {
            mergeUpdateIntoInsert(op, tableName, key);
        } else if (updateOperationMap.containsKey(Pair.of(tableName, key))) {
            mergeUpdateIntoUpdate(op, tableName, key);
        } else if (deleteOperationMap.containsKey(Pair.of(tableName, key))) {
            mergeUpdateIntoDelete(op, tableName, key);
        } else {
            updateOperationMap.put(Pair.of(tableName, op.getOperationType().isPkUpdate() ? oggPrimaryKey.getKey(op.getTableMeta(), op, false) : key), op);
        }
    }

    /**
     * Deletes build the row key with the flag true.
     */
    private void mergeDelete(Op op) {
        //insert operations can be deleted because the table being deleted from will not be needing it now
        //update operations can also be deleted because delete is an up to date state
        String tableName = op.getTableName().getOriginalName();
        String key = oggPrimaryKey.getKey(op.getTableMeta(), op, true);
        // An insert that is still pending is cancelled by the delete. The insert and any update on
        // the key are dropped, and the delete is not stored either. This counts as one purged
        // insert and one purged delete.
        if (insertOperationMap.containsKey(Pair.of(tableName, key))) {
            updateOperationMap.remove(Pair.of(tableName, key));
            insertOperationMap.remove(Pair.of(tableName, key));
            this.purgedInsert++;
            this.purgedDelete++;
            return;
        }
        if (updateOperationMap.containsKey(Pair.of(tableName, key))) {
            updateOperationMap.remove(Pair.of(tableName, key));
            this.purgedUpdate++;
        }
        // A delete already pending for the same key is replaced.
        deleteOperationMap.put(Pair.of(tableName, key), op);
    }

    /**
     * Scans every key of the three row maps, so its cost grows with the number of pending rows.
     * Every row left pending for this table afterwards arrived after the truncate, which is why a
     * flush can send truncates first.
     */
    private void mergeTruncate(Op op) {
        //purge all insert/update/delete rows for same table as they are now redundant
        String tableName = op.getTableName().getOriginalName();
        Iterator iterator = insertOperationMap.keySet().iterator();
        while (iterator.hasNext()) {
            Pair<String, String> tableNameKeyPair = (Pair<String, String>) iterator.next();
            if (tableName.equals(tableNameKeyPair.getLeft())) {
                // In TreeMap mode, entries are removed through the key-set iterator, which lets
                // the loop keep iterating after each removal.
                if (!this.useLRUCache) {
                    iterator.remove();
                } else {
                    insertOperationMap.remove(tableNameKeyPair);
                }
                this.purgedInsert++;
            }
        }
        iterator = updateOperationMap.keySet().iterator();
        while (iterator.hasNext()) {
            Pair<String, String> tableNameKeyPair = (Pair<String, String>) iterator.next();
            if (tableName.equals(tableNameKeyPair.getLeft())) {
                if (!this.useLRUCache) {
                    iterator.remove();
                } else {
                    updateOperationMap.remove(tableNameKeyPair);
                }
                this.purgedUpdate++;
            }
        }
        iterator = deleteOperationMap.keySet().iterator();
        while (iterator.hasNext()) {
            Pair<String, String> tableNameKeyPair = (Pair<String, String>) iterator.next();
            if (tableName.equals(tableNameKeyPair.getLeft())) {
                if (!this.useLRUCache) {
                    iterator.remove();
                } else {
                    deleteOperationMap.remove(tableNameKeyPair);
                }
                this.purgedDelete++;
            }
        }
        truncateTableOpMap.put(tableName, op);
    }

    /**
     * With a queue, put blocks while the queue is full, and the merge runs later on the poller
     * thread, so shouldAbend can become true after this returns. An interrupt while waiting logs
     * an error and ends the JVM with status 1.
     */
    public void mergeOperation(Op op, Tx tx) {
        if (queueSize > 1) {
            try {
                operationQ.put(Pair.of(op, tx));
            } catch (InterruptedException e) {
                logger.error("Operation Aggregator cannot read operations. Exiting! Exception", e);
                System.exit(1);
            }
        } else {
            mergeOperationDelegate(op, tx);
        }
    }

    /**
     * Merges one operation under the lock, then updates the pending count and may switch to LRU
     * caches or start a flush. The first call creates a one-thread scheduler that runs
     * flushMergedOperations every mergeFlushMillis, measured from the end of the previous run.
     */
    private void mergeOperationDelegate(Op op, Tx tx) {
        long startTimeMillis = 0L;
        if (!flushDaemonScheduled) {
            flushDaemonScheduled = true;
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
            scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(this::flushMergedOperations, mergeFlushMillis, mergeFlushMillis, TimeUnit.MILLISECONDS);
        }
        lock.lock();
        try {
            // Blocks while a flush is running; interrupted waits are ignored and the flag is
            // checked again.
            while (flushInProgress.get()) {
                try {
                    flushCondition.await();
                } catch (InterruptedException ignored) {
                }
            }
            startTimeMillis = System.currentTimeMillis();
            mergeInProgress.set(true);
            this.lastTx = tx;
            // The checkpoint becomes the operation's next transaction id if it carries one,
            // otherwise its own id.
            if (op.getOperation().getNextOpTranID() == null) {
                this.checkpointTranId = op.getOperation().getTranID();
            } else {
                this.checkpointTranId = op.getOperation().getNextOpTranID();
            }
            if (op.getOperationType().isInsert()) {
                mergeInsert(op);
            } else if (op.getOperationType().isUpdate()) {
                mergeUpdate(op);
            } else if (op.getOperationType().isDelete()) {
                mergeDelete(op);
            } else if (op.getOperationType().isTruncate()) {
                mergeTruncate(op);
            } else {
                otherOps.add(op);
            }
        } catch (Exception e) {
            logger.error("Exception in Operation Aggregator", e);
            this.shouldAbend.set(true);
            return;
        } finally {
            currentRecordCount = insertOperationMap.size() + updateOperationMap.size() + deleteOperationMap.size() + truncateTableOpMap.size() + otherOps.size();
            // For example, with a limit of 300000, the 300000th pending entry switches all maps to
            // LRU caches once; they stay in that mode until the next flush.
            if (currentRecordCount >= this.lruCacheLimit) {
                logger.info(String.format("Operation aggregator current record count[%d] is greater than or equal to the max records[%d] allowed in memory.", currentRecordCount, this.lruCacheLimit));
                if (!this.useLRUCache) {
                    this.useLRUCache = true;
                    switchMap();
                }
            }
            mergeTimeMillis += (System.currentTimeMillis() - startTimeMillis);
            mergeInProgress.set(false);
            mergeCondition.signal();
            // The lock is released before any flush below; flushMergedOperations takes it again
            // and first waits for mergeInProgress to clear.
            lock.unlock();
            boolean shouldFlush = false;
            // An out-of-line LOB forces a flush whatever the count. Otherwise, with a threshold of
            // 1000, a count of 1000 or more after this merge flushes.
            if (op.hasLobValue()) {
                logger.info("Operation aggregator is flushing merged operations because the current operation contains at least one out of line LOB column value.");
                shouldFlush = true;
            } else if (mergeFlushRecordCount != -1 && currentRecordCount >= mergeFlushRecordCount) {
                logger.info(String.format("Operation aggregator is flushing merged operations. Current record count[%d] is greater than or equal to the flush records limit[%d].", currentRecordCount, mergeFlushRecordCount));
                shouldFlush = true;
            }
            if (shouldFlush) {
                flushMergedOperations();
            }
        }
    }

    /**
     * Synchronized, so timed flushes and flushes triggered by a merge run one at a time. Under the
     * lock it waits out any merge and marks the flush as running. Sending happens on a
     * task-manager thread, but get() blocks until the task ends, so the lock is held throughout.
     * When a stage fails, the later stages and the roll action are skipped.
     */
    public synchronized void flushMergedOperations() {
        long startTimeMillis = 0L;
        lock.lock();
        try {
            while (mergeInProgress.get()) {
                try {
                    mergeCondition.await();
                } catch (InterruptedException ignored) {
                }
            }
            startTimeMillis = System.currentTimeMillis();
            flushInProgress.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug("Flushing merged operations...");
                logger.debug("Inserts: [{}] Updates: [{}] Deletes: [{}] Truncates: [{}] Other operations: [{}]", insertOperationMap.size(), updateOperationMap.size(), deleteOperationMap.size(), truncateTableOpMap.size(), otherOps.size());
            }
            if (currentRecordCount > 0) {
                //truncate first, insert, update , delete, others
                operationAggregatorFlushActionTask = TaskManagerFactory.getTaskManager().scheduleTask(() -> {
                    // LRU mode iterates the cache handles, which yield LRUCacheEntrySet items;
                    // TreeMap mode iterates entry sets. iterateAndFlush unpacks each item
                    // according to the same useLRUCache flag.
                    Iterator iterator = this.useLRUCache ? truncateTableOpLRUCache.iterator() : truncateTableOpMap.entrySet().iterator();
                    if (!iterateAndFlush(iterator, true)) {
                        return null;
                    }
                    iterator = this.useLRUCache ? insertOperationLRUCache.iterator() : insertOperationMap.entrySet().iterator();
                    if (!iterateAndFlush(iterator, true)) {
                        return null;
                    }
                    iterator = this.useLRUCache ? updateOperationLRUCache.iterator() : updateOperationMap.entrySet().iterator();
                    if (!iterateAndFlush(iterator, true)) {
                        return null;
                    }
                    iterator = this.useLRUCache ? deleteOperationLRUCache.iterator() : deleteOperationMap.entrySet().iterator();
                    if (!iterateAndFlush(iterator, true)) {
                        return null;
                    }
                    // The list yields Op objects directly, hence the false flag.
                    iterator = otherOps.iterator();
                    if (!iterateAndFlush(iterator, false)) {
                        return null;
                    }
                    // Reached only when all five stages returned true.
                    rollActionParams[0] = checkpointTranId;
                    rollActionParams[1] = gain();
                    rollAction.accept(rollActionParams);
                    return null;
                }, "OperationAggregatorFlushActionThread");
                try {
                    // Waiting for the task keeps the flush synchronous; a task failure raises
                    // shouldAbend, and the maps are cleared below either way.
                    operationAggregatorFlushActionTask.get();
                } catch (InterruptedException | ExecutionException e) {
                    logger.info("OperationAggregatorFlushActionThread exception", e);
                    this.shouldAbend.set(true);
                }
                // Runs before the maps are cleared and before the switch back to TreeMaps, so LRU
                // statistics are still available.
                if (reportThroughput) {
                    reportThroughput();
                }
                truncateTableOpMap.clear();
                insertOperationMap.clear();
                updateOperationMap.clear();
                deleteOperationMap.clear();
                otherOps.clear();
                currentRecordCount = 0;
            }
        } catch (Exception e) {
            // Any other failure during the flush sets the abend flag; the finally block still sets
            // shouldCheckpoint and releases the lock.
            this.shouldAbend.set(true);
        } finally {
            this.shouldCheckpoint.set(true);
            // Every flush leaves the aggregator in TreeMap mode; the pending count must reach
            // lruCacheLimit again to re-enter LRU mode.
            if (this.useLRUCache) {
                this.useLRUCache = false;
                switchMap();
            }
            flushTimeMillis += (System.currentTimeMillis() - startTimeMillis);
            flushInProgress.set(false);
            // Wakes one merge waiting in mergeOperationDelegate.
            flushCondition.signal();
            lock.unlock();
        }
    }

    /**
     * Totals the purges and merges since construction. For example, 3 purged inserts and 2 updates
     * merged into updates give 5.
     */
    public Long gain() {
        return purgedUpdate + purgedDelete + purgedInsert + mergedUpdateIntoInsert + mergedUpdateIntoUpdate + mergedUpdateIntoDelete + mergedInsertIntoUpdate + mergedInsertIntoInsert;
    }

    /**
     * Sends each item to flushAction with lastTx and returns true when the iterator runs out,
     * including when it is empty. A RuntimeException from the action counts as ABEND. On the first
     * non-OK status it raises the abend flag, sets the checkpoint to that operation's own
     * transaction id, and returns false. Items after it are not sent.
     */
    private boolean iterateAndFlush(Iterator iterator, boolean isMapEntry) {
        GGDataSource.Status status;
        Op op;
        while (iterator.hasNext()) {
            if (isMapEntry) {
                if (this.useLRUCache) {
                    LRUCacheEntrySet<Pair<String, String>, Op> entrySet = (LRUCacheEntrySet<Pair<String, String>, Op>) iterator.next();
                    op = entrySet.value;
                } else {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    op = (Op) pair.getValue();
                }
            } else {
                op = (Op) iterator.next();
            }
            try {
                status = flushAction.apply(this.lastTx, op);
            } catch (RuntimeException e) {
                logger.error("Operation aggregator flush action failed", e);
                status = GGDataSource.Status.ABEND;
            }
            if (status != GGDataSource.Status.OK) {
                this.shouldAbend.set(true);
                this.checkpointTranId = op.getOperation().getTranID();
                return false;
            }
        }
        return true;
    }

    /**
     * Each counter is logged only when it is above zero, and the two times are cumulative
     * milliseconds. Cache statistics appear only while LRU mode is active.
     */
    public void reportThroughput() {
        logger.info("Merge statistics ********START*********************************");
        if (purgedInsert > 0) {
            logger.info("Number of insert operations purged: [{}]", purgedInsert);
        }
        if (purgedUpdate > 0) {
            logger.info("Number of update operations purged: [{}]", purgedUpdate);
        }
        if (purgedDelete > 0) {
            logger.info("Number of delete operations purged: [{}]", purgedDelete);
        }
        if (mergedUpdateIntoInsert > 0) {
            logger.info("Number of update operations merged into an existing insert operation: [{}]", mergedUpdateIntoInsert);
        }
        if (mergedUpdateIntoUpdate > 0) {
            logger.info("Number of update operations merged into an existing update operation: [{}]", mergedUpdateIntoUpdate);
        }
        if (mergedUpdateIntoDelete > 0) {
            logger.info("Number of update operations merged into an existing delete operation: [{}]", mergedUpdateIntoDelete);
        }
        if (mergedInsertIntoInsert > 0) {
            logger.info("Number of insert operations merged into an existing insert operation: [{}]", mergedInsertIntoInsert);
        }
        if (mergedInsertIntoUpdate > 0) {
            logger.info("Number of insert operations merged into an existing update operation: [{}]", mergedInsertIntoUpdate);
        }
        logger.info("Time spent aggregating operations : [{}]", mergeTimeMillis);
        logger.info("Time spent flushing aggregated operations : [{}]", flushTimeMillis);
        logger.info("Merge statistics ********END***********************************");
        if (this.useLRUCache) {
            logger.info("LRU cache statistics ********START*****************************");
            logger.info("Insert operation cache **");
            logger.info(insertOperationLRUCache.getStats());
            logger.info("Update operation cache **");
            logger.info(updateOperationLRUCache.getStats());
            logger.info("Delete operation cache **");
            logger.info(deleteOperationLRUCache.getStats());
            logger.info("Truncate operation cache **");
            logger.info(truncateTableOpLRUCache.getStats());
            logger.info("LRU cache statistics ********END*******************************");
        }
    }

    /**
     * Cancels a running flush task and the timer with interrupts, then signals the poller; its
     * loop exits after the interrupt or at its next poll timeout. Pending operations are not
     * flushed here.
     */
    public void stop() {
        if (operationAggregatorFlushActionTask != null && !operationAggregatorFlushActionTask.isDone()) {
            operationAggregatorFlushActionTask.cancel(true);
        }
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
        if (pollOperationThread != null) {
            stop = true;
            pollOperationThread.interrupt();
        }
    }

    /**
     * True after any flush, until setShouldCheckpoint(false) is called.
     */
    public boolean shouldCheckpoint() {
        return shouldCheckpoint.get();
    }

    public void setShouldCheckpoint(boolean shouldCheckpoint) {
        this.shouldCheckpoint.set(shouldCheckpoint);
    }

    /**
     * After a flush that fails, this is the failing operation's id; otherwise it reflects the
     * latest merged operation.
     */
    public GGTranID getCheckpointTranId() {
        return checkpointTranId;
    }

    /**
     * Raised by merge exceptions, failed flush actions and task errors; it stays true until
     * setShouldAbend(false).
     */
    public boolean shouldAbend() {
        return shouldAbend.get();
    }

    public void setShouldAbend(boolean shouldAbend) {
        this.shouldAbend.set(shouldAbend);
    }
}
