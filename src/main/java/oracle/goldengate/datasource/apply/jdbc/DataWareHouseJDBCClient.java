/*
 * Applies batches of captured row changes to a data warehouse table through a staging table.
 * stage() makes sure a staging table exists, loads it through the subclass's
 * copyDataIntoStagingTable, and can copy it to an audit history table or collapse it to one row
 * per key. merge() or mergeWithUpsert() then move the staged rows into the target, either with one
 * MERGE or with separate UPDATE, DELETE and INSERT statements, before truncating the stage and
 * committing. Static maps shared by all instances cache column metadata, column functions and
 * prepared statements per table. A lock and condition hand a connection from a client that
 * finished applying to a thread blocked in getInstanceFromPool. When SQL generation is on,
 * statements are collected in tableSQLs instead of being executed.
 */
package oracle.goldengate.datasource.apply.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import oracle.goldengate.datasource.apply.DataWareHouseApply;
import oracle.goldengate.datasource.apply.SQLTemplate;
import oracle.goldengate.datasource.jdbc.JDBCClient;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of JDBCClient to provide base class for Data Warehouse jdbc based connectors.
 */
public abstract class DataWareHouseJDBCClient extends JDBCClient implements DataWareHouseApply {
    private static final Logger logger = LoggerFactory.getLogger(DataWareHouseJDBCClient.class);
    /**
     * Per table: the key columns, all columns in source order, and a third element that the shown
     * code always stores as null. The map is static and shared by every instance, and the first
     * constructor creates it as an LRU cache. Key columns never include target LOB-typed columns.
     */
    protected static Map<TableName, Triple<Set<String>, List<String>, String>> colMap;
    /**
     * Holds an entry for a table only when getColumnFunctionsMap returned a non-null map while
     * that table's metadata was loaded.
     */
    protected static Map<TableName, Map<String, Pair<String, List<String>>>> colFunctionsMap;
    /**
     * Cleared at the start of each stage() call in generation mode, and collects every statement
     * produced until getTableSQLs reads it.
     */
    private List<String> tableSQLs; // non null if SQL generation is configured
    /**
     * Once true, stage() skips the database existence check. reInitializeForTable resets it when
     * the new table is not in stagingTablesSet, and metadataChangeEvent resets it as well.
     */
    protected boolean stagingTableExists = false;
    /**
     * Tables whose staging table has already been checked by some instance. reInitializeForTable
     * uses it to decide whether a reassigned client keeps cached column metadata.
     */
    private static Set<TableName> stagingTablesSet = ConcurrentHashMap.newKeySet();

    /**
     * Column labels of the result set returned by JDBC DatabaseMetaData.getColumns.
     */
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String TYPE_NAME = "TYPE_NAME";

    private final boolean generateSQL;
    protected final String dateFormat;
    protected final String timestampFormat;
    protected final SQLTemplate sqlTemplate;
    /**
     * Comma-separated names of the extra staging columns. The where-clause builders use only the
     * first token as the operation-type column, and the insert builder excludes every token from
     * the copied column list.
     */
    protected final String stagingTableCols;
    /**
     * When true, merge delegates to mergeWithUpsert. stage() collapses rows per key only when
     * MERGE is not supported; otherwise mergeTargetUsingStaged expects the count of distinct
     * staged keys.
     */
    private final boolean aggregateStagingTableRows;

    /**
     * When true, each apply step replaces its expected row count with -1, so any affected-row
     * count is accepted.
     */
    private boolean disableRowCountValidation = false;
    /**
     * These counters are static, so they add up the time and operations of every instance.
     * reportThroughput reads them.
     */
    private static AtomicLong stageTimeMillis = new AtomicLong(0L); // writing to staging table
    private static AtomicLong mergeTimeMillis = new AtomicLong(0L); // merging to target table
    private static AtomicLong stageTableAggregationTimeMillis = new AtomicLong(0L); // aggregating staging table
    /**
     * Incremented by deletes + updates + inserts in the finally block of merge and
     * mergeWithUpsert, so failed applies are counted too.
     */
    private static AtomicLong operationsProcessed = new AtomicLong(0L);
    /**
     * Created by the first instance constructed with reportThroughput true, and shared afterwards;
     * close(true) stops it.
     */
    private static ScheduledExecutorService scheduledExecutorService;
    private static ScheduledFuture scheduledFuture;

    private boolean reportThroughput = false;

    /**
     * Guards the final statistics log so that, of many clients closing with shutdown, only the
     * first one logs it.
     */
    private static AtomicBoolean shouldLogStatsAtShutdown = new AtomicBoolean(true);


    /**
     * Read once from the template. It selects a single MERGE statement over the separate update,
     * delete and insert steps in both merge paths.
     */
    private final boolean mergeSQLSupported;

    /**
     * Lazily prepared statements for one table; each field stays null until its step first runs.
     * merge and mergeWithUpsert store the holder in preparedStatementMap in their finally blocks
     * so later batches reuse it. Statements that embed a table name keep the name they were
     * prepared with.
     */
    public class CachedStatements {
        public PreparedStatement stmtDeleteStagingTable;
        public PreparedStatement stmtTruncateStagingTable;
        public PreparedStatement stmtUpdateTargetUsingStaged;
        public PreparedStatement stmtDeleteTargetUsingStaged;
        public PreparedStatement stmtDeleteStagedUsingTarget;
        public PreparedStatement stmtInsertTargetUsingStaged;
        public PreparedStatement stmtMergeTargetUsingStaged;
        public PreparedStatement stmtCopyDataIntoStage;
        public PreparedStatement stmtDropStagingTable;
        public PreparedStatement stmtStagingRowCountByKeys;

        /**
         * Closes each non-null statement in field order. An SQLException is logged, not thrown,
         * and the statements after the failing one are not reached.
         */
        public void close() {
            try {
                if (stmtDeleteStagingTable != null) stmtDeleteStagingTable.close();
                if (stmtTruncateStagingTable != null) stmtTruncateStagingTable.close();
                if (stmtUpdateTargetUsingStaged != null) stmtUpdateTargetUsingStaged.close();
                if (stmtDeleteTargetUsingStaged != null) stmtDeleteTargetUsingStaged.close();
                if (stmtDeleteStagedUsingTarget != null) stmtDeleteStagedUsingTarget.close();
                if (stmtInsertTargetUsingStaged != null) stmtInsertTargetUsingStaged.close();
                if (stmtMergeTargetUsingStaged != null) stmtMergeTargetUsingStaged.close();
                if (stmtCopyDataIntoStage != null) stmtCopyDataIntoStage.close();
                if (stmtDropStagingTable != null) stmtDropStagingTable.close();
                if (stmtStagingRowCountByKeys != null) stmtStagingRowCountByKeys.close();
            } catch (SQLException e) {
                logger.error("Error closing cached statements", e);
            }
        }
    }

    /**
     * Static LRU cache, keyed by table, of the holders above, shared across instances.
     * clearPreparedStatements closes and removes an entry when a connection changes table.
     */
    protected static Map<TableName, CachedStatements> preparedStatementMap;
    /**
     * True when every column counts as a key, for example a three-column table whose three columns
     * are all source keys and none is a LOB. It is passed to the merge SQL builder.
     */
    protected boolean tableWithNoKey = false;
    /**
     * The table this client currently serves. Cache lookups use this name, and
     * reInitializeForTable replaces it when the connection is handed to another table.
     */
    protected TableName tableName;

    /**
     * Set to false at the start of stage() and to true when merge, mergeWithUpsert or a stage-only
     * call finishes. The timeout scan in getInstanceFromPool only takes clients that have it set
     * to true.
     */
    protected AtomicBoolean availableForReuse = new AtomicBoolean(false);

    /**
     * The client currently holding a connection for each table. closeAll walks it, and pool
     * handover removes the old table's entry and adds the new one.
     */
    protected static Map<TableName, DataWareHouseJDBCClient> tableNameJDBCClientMap =  new ConcurrentHashMap<>();

    /**
     * Set by a thread waiting in getInstanceFromPool. signalWaitingThreadsForConnection checks it
     * without the lock to skip handover work when nobody waits.
     */
    protected static AtomicBoolean waitingForConnection = new AtomicBoolean(false);
    /**
     * In the shown code it is only read, to log the limit while waiting.
     */
    protected static AtomicInteger activeConnections = new AtomicInteger(0);
    protected static final Lock lock = new ReentrantLock();
    protected static final Condition connectionAvailableCondition = lock.newCondition();
    /**
     * Single handover slot. It is filled under the lock by a finishing client and consumed, then
     * reset to null, by the waiter in getInstanceFromPool.
     */
    protected static DataWareHouseJDBCClient reUseDataWareHouseJDBCClient;

    /**
     * Blocks until a pooled client can serve tableName, either one released by a finishing apply
     * or, after a 30-second timeout, any idle client taken from tableNameJDBCClientMap. Returns
     * null if re-initialization throws ConfigException, and can also return null when woken while
     * reUseDataWareHouseJDBCClient is null or when interrupted.
     */
    protected static synchronized DataWareHouseJDBCClient getInstanceFromPool(TableName tableName) {
        DataWareHouseJDBCClient dataWareHouseJDBCClient = null;
        try {
            // Set before taking the lock so that clients finishing an apply start offering their
            // connection even while this thread is still queued on the lock.
            waitingForConnection.set(true);
            lock.lock();
            while (true) {
                try {
                    logger.info("Maximum JDBC connection limit[{}] reached, waiting for a connection slot...",
                                activeConnections.get());
                    // await releases the lock while waiting and reacquires it before returning. It
                    // returns true when signalled before 30 seconds pass, and false on timeout.
                    if (connectionAvailableCondition.await(30L, TimeUnit.SECONDS)) {
                        break;
                    }
                    // timed out: take over the connection of a client that is currently idle
                    Iterator<Map.Entry<TableName, DataWareHouseJDBCClient>> entries =
                        tableNameJDBCClientMap.entrySet().iterator();
                    // Takes the first idle client found; iteration order of the concurrent map
                    // decides which one.
                    while (entries.hasNext()) {
                        Map.Entry<TableName, DataWareHouseJDBCClient> entry = entries.next();
                        dataWareHouseJDBCClient = entry.getValue();
                        if (dataWareHouseJDBCClient.isAvailableForReuse()) {
                            logger.info("Timeout waiting for a connection slot. Re-assigning JDBC connection from table[{}] to table[{}].",
                                        entry.getKey(), tableName);
                            // The old table's statements are closed first because they were
                            // prepared for that table's staging and target names.
                            dataWareHouseJDBCClient.clearPreparedStatements(entry.getKey());
                            // Removing through the iterator drops the old table's mapping without
                            // disturbing the ongoing iteration.
                            entries.remove();
                            dataWareHouseJDBCClient.reInitializeForTable(tableName);
                            // Marked busy so that another waiter or a later scan cannot claim the
                            // same client.
                            dataWareHouseJDBCClient.setAvailableForReuse(false);
                            tableNameJDBCClientMap.put(tableName, dataWareHouseJDBCClient);
                            return dataWareHouseJDBCClient;
                        }
                    }
                    // Reset so that a scan that found no idle client loops back to wait another 30
                    // seconds, instead of leaving the last examined client to be returned.
                    dataWareHouseJDBCClient = null;
                } catch (InterruptedException e) {
                    logger.info("Interrupted while waiting for JDBC connection.", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Reached after a signal or an interrupt; the slot is cleared after use so the next
            // waiter cannot receive the same client.
            if (reUseDataWareHouseJDBCClient != null) {
                dataWareHouseJDBCClient = reUseDataWareHouseJDBCClient;
                dataWareHouseJDBCClient.reInitializeForTable(tableName);
                tableNameJDBCClientMap.put(tableName, dataWareHouseJDBCClient);
                reUseDataWareHouseJDBCClient = null;
            }
            return dataWareHouseJDBCClient;
        } catch (ConfigException e) {
            logger.error("Error creating JDBC connection.", e);
            return null;
        } finally {
            // Runs on every exit, including the early return from the timeout scan and the
            // ConfigException path.
            lock.unlock();
        }
    }

    /**
     * Constructor for DataWareHouseJDBCClient to be used by each possible Data Warehouse Apply.
     * @param connectionURL the Jdbc connection URL
     * @param userName the username to use for the database connection
     * @param password the password to use for the user
     */
    public DataWareHouseJDBCClient(String driverClass, String connectionURL, String userName,
                                   String password, boolean isGenerateSQL, String dateFormat,
                                   String timestampFormat, SQLTemplate sqlTemplate, String stagingTableCols,
                                   boolean aggregateStagingTableRows, Integer maxStatements,
                                   TableName tableName, boolean reportThroughput) {

        // The superclass receives the driver, URL, credentials and statement limit;
        // this.maxStatements used below comes from it.
        super(driverClass, connectionURL, userName, password, maxStatements, false);
        this.tableName = tableName;
        this.reportThroughput = reportThroughput;
        logger.info("Created JDBC connection for table[{}].", tableName);

        // Only the first instance creates the static caches, sized by its own maxStatements. Later
        // instances share them whatever limit they were given.
        if (colMap == null) colMap = new LRUCache<>(this.maxStatements);
        if (colFunctionsMap == null) colFunctionsMap = new LRUCache<>(this.maxStatements);
        if (preparedStatementMap == null) preparedStatementMap = new LRUCache<>(this.maxStatements);
        this.generateSQL = isGenerateSQL;
        // The list exists only in generation mode; every addition to it in this class is behind a
        // generateSQL check, and getTableSQLs returns null otherwise.
        if (this.generateSQL) {
            this.tableSQLs = new LinkedList<>(); // start with empty list
        }
        this.dateFormat = dateFormat;
        this.timestampFormat = timestampFormat;
        this.sqlTemplate = sqlTemplate;
        this.stagingTableCols = stagingTableCols;
        this.aggregateStagingTableRows = aggregateStagingTableRows;
        // Row count validation is disabled unless this System Property is set to false
        disableRowCountValidation = Boolean.parseBoolean(System.getProperty("disable.row.count.validation","true"));

        // One scheduler for the whole process. It first runs after 60 seconds, then 60 seconds
        // after each previous run ends.
        if (this.reportThroughput && scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
            scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(
                    DataWareHouseJDBCClient::reportThroughput, 60000, 60000, TimeUnit.MILLISECONDS);
        }
        this.mergeSQLSupported = this.sqlTemplate.isMergeSQLSupported();
    }

    private static void reportThroughput() {
        // Nothing is logged until some staging time has accumulated.
        if (stageTimeMillis.get() > 0) {
            logger.info("Begin DWH Apply stage and load statistics ********START*********************************");
            logger.info("\tTime spent for staging process [{} ms]", stageTimeMillis );
            if (stageTableAggregationTimeMillis.get() > 0) {
                logger.info("\tTime spent for aggregating the staging table during the staging process[{} ms].",
                            stageTableAggregationTimeMillis);
            }
            if (mergeTimeMillis.get() > 0) {
                logger.info("\tTime spent for merge process [{} ms]", mergeTimeMillis);
            }
            if (operationsProcessed.get() > 0) {
                // Each counter is cut to whole seconds before summing. For example, with stage
                // 1500 ms, merge 1500 ms and no aggregation, the sum is 1 + 1 = 2 seconds, and
                // 4000 operations give a rate of 2000 per second.
                long seconds = (mergeTimeMillis.get() / 1000) + (stageTimeMillis.get() / 1000) +
                               (stageTableAggregationTimeMillis.get() / 1000);
                long rate = operationsProcessed.get();
                // When all three times are under a second each, seconds is 0 and the raw operation
                // total is logged as the rate. This avoids a division by zero.
                if (seconds > 0) {
                    rate = operationsProcessed.get() / seconds;
                }
                logger.info("\t[{}] operations processed, rate[{}] operations/sec.", operationsProcessed, rate);
            }
            logger.info("End DWH Apply stage and load statistics ********END***********************************");

        }
    }

    /**
     * Loads key and column lists for the current tableName into colMap by combining the target's
     * JDBC column types with the source TableMetaData. It returns false on an unsupported target
     * type, an SQLException, or a table with no usable key. The cache lookup uses this.tableName
     * while the query uses the name inside tableMetaData, so the two must refer to the same table.
     */
    public boolean getTableMetadata(TableMetaData tableMetaData) {
        Set<String> keys = new HashSet<>();
        List<String> cols = new ArrayList<String>();
        Set<String> lobTypes = getLobTypes();
        Set<String> lobCols = new HashSet<>();
        Set<String> unsupportedTypes = getUnsupportedTypes();
        Map<String, Pair<String, List<String>>> columnFunctions = null;
        // On a cache hit only tableWithNoKey is recomputed, since it is an instance field and the
        // cached entry may have been loaded by another instance.
        if (!colMap.containsKey(tableName)) {
            logger.debug("Cache miss, table [{}] not available in the cache. Max statements[{}]", tableName, maxStatements);
            try {
                DatabaseMetaData databaseMetaData = connection.getMetaData();
                // Catalog and schema are passed only when the name has them; a null argument tells
                // JDBC not to restrict by that part. A null column pattern returns all columns.
                ResultSet resultSet = databaseMetaData.getColumns(tableMetaData.getTableName().hasCatalogName()?tableMetaData.getTableName().getOriginalCatalogName():null,
                    tableMetaData.getTableName().hasSchemaName()?tableMetaData.getTableName().getOriginalSchemaName():null,
                    tableMetaData.getTableName().getOriginalShortName(), null);
                while (resultSet.next()) {
                    String columnName = resultSet.getString(COLUMN_NAME);
                    String typeName = resultSet.getString(TYPE_NAME);
                    // The first unsupported column ends the call. Nothing is cached, so the next
                    // call queries the target again.
                    if (unsupportedTypes != null && unsupportedTypes.contains(typeName)) {
                        logger.error("The data type for the column[{}] in the target table[{}] is unsupported. Recreate the target table which does not contain one of [{}] types.",
                            columnName, tableMetaData.getTableName(), String.join(",", unsupportedTypes));
                        resultSet.close();
                        return false;
                    }
                    if (lobTypes != null && lobTypes.contains(typeName)) {
                        lobCols.add(columnName);
                    }
                    // Subclass hook. Whatever it returns replaces the accumulated map, so an
                    // override must return the map it was given to keep earlier columns' entries.
                    columnFunctions = getColumnFunctionsMap(columnFunctions, databaseMetaData, columnName, typeName);
                }
                resultSet.close();
            } catch (SQLException e) {
                logger.error("Exception for table[{}] while fetching table metadata.", tableMetaData.getTableName(), e);
                return false;
            }
            // Columns and keys come from the source metadata in its order. A source key whose
            // target column is LOB-typed is dropped from keys: source keys ID and DOC, with DOC a
            // LOB in the target, leave keys {ID}.
            tableMetaData.getColumnMetaData().forEach(
                columnMetaData -> {
                    String columnName = columnMetaData.getColumnName();
                    cols.add(columnName);
                    if (columnMetaData.isKeyCol() && !lobCols.contains(columnName)) {
                        keys.add(columnName);
                    }
                }
            );
            // Fails when the source flags no key or every key is a LOB column, since the delete,
            // update and merge SQL all match rows on keys.
            if (keys.isEmpty()) {
                if (lobTypes != null) {
                    logger.error("None of the columns in the table[{}] can be used as a key. "
                        + "The target table is expected to define at least one column which is not one of [{}] types.",
                        tableMetaData.getTableName(), String.join(",", lobTypes));
                } else {
                    logger.error("None of the columns in the table[{}] can be used as a key.", tableMetaData.getTableName());
                }
                return false;
            }

            tableWithNoKey = (keys.size() == cols.size());
            // The key set and column list are stored as built here; later calls read this entry
            // instead of querying again.
            colMap.put(tableName, Triple.of(keys, cols, null));
            if (columnFunctions != null) {
                colFunctionsMap.put(tableName, columnFunctions);
            }
        } else {
            Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
            tableWithNoKey = (triple.getLeft().size() == triple.getMiddle().size());
        }
        return true;
    }

    /**
     * Base hook that contributes nothing, so colFunctionsMap gets no entries unless a connector
     * overrides it.
     */
    protected Map<String, Pair<String, List<String>>> getColumnFunctionsMap(
        Map<String, Pair<String, List<String>>> columnFunctions, DatabaseMetaData databaseMetaData,
        String columnName, String typeName) throws SQLException {
        // Connectors may override this to populate the column functions of a column
        return null;
    }

    protected String getMergeSqlInsertCondition() {
        // Quoted with the driver's identifier quote, so a double-quote driver yields
        // STAGE."optype" != 'D'. Insert and update both match staged rows that are not deletes.
        return "STAGE." + getIdentifierQuoteString() + "optype" + getIdentifierQuoteString() + " != 'D'";
    }

    protected String getMergeSqlUpdateCondition() {
        return getMergeSqlInsertCondition();
    }

    protected String getMergeSqlDeleteCondition() {
        // Matches staged delete rows, so the MERGE removes target rows whose staged operation is a
        // delete.
        return "STAGE." + getIdentifierQuoteString() + "optype" + getIdentifierQuoteString() + " = 'D'";
    }

    /**
     * Applies one staged batch to the target. params must hold the delete, update and insert
     * counts as Long at positions 0 to 2 and the TableMetaData at position 3; any further params
     * go to the merge hooks.
     */
    @Override
    public boolean merge(String target, String stage, Object... params) {
        if (aggregateStagingTableRows) return mergeWithUpsert(target, stage, params);

        long startTimeMillis = System.currentTimeMillis();
        // A new holder is created on the first merge for this table and kept by the put in the
        // finally block, so statements prepared here are reused next batch.
        CachedStatements cachedStatements = preparedStatementMap.getOrDefault(tableName, new CachedStatements());

        int i = 0;
        // The casts run before the try, so a param that is not a Long throws without running the
        // finally block.
        long deletes = (Long) params[i++];
        long updates = (Long) params[i++];
        long inserts = (Long) params[i++];

        boolean ret = false;
        try {
            TableMetaData tableMetaData = (TableMetaData) params[i++];

            // Also fills colMap when merge runs for a table before stage has loaded it; the colMap
            // read below depends on it.
            ret = getTableMetadata(tableMetaData);
            if (!ret) {
                return false;
            }
            Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
            Set<String> keys = triple.getLeft();
            List<String> cols = triple.getMiddle();

            if (this.mergeSQLSupported) {
                // The expected affected count is the sum of the three counts: 2 deletes, 3 updates
                // and 5 inserts expect the MERGE to touch 10 rows, unless validation is off.
                ret = mergeTargetUsingStaged(target, stage, keys, cols, (int) (inserts + updates + deletes), cachedStatements,
                    getMergeSqlInsertCondition(), getMergeSqlUpdateCondition(), getMergeSqlDeleteCondition(), params);
            } else {
                // Without MERGE the order is update, delete, insert, each run only when its count
                // is positive and the step before succeeded. ret is already true from
                // getTableMetadata, so skipped steps keep it true.
                if (updates > 0) {
                    // Expects exactly as many updated rows as staged updates.
                    ret = updateTargetUsingStaged(target, stage, (int) updates, cachedStatements);
                }
                if (ret && deletes > 0) {
                    ret = deleteTargetUsingStaged(target, stage, "D", keys, (int) deletes, false, cachedStatements);
                }
                if (ret && inserts > 0) {
                    // Passes -1, so the insert count is never checked. The filter keeps only
                    // staged inserts, and it is applied only when the cached statement is first
                    // prepared.
                    ret = insertTargetUsingStaged(target, stage, -1, cachedStatements,
                                                  " WHERE " + getIdentifierQuoteString() + "optype" + getIdentifierQuoteString() +
                                                      " = 'I'");
                }
            }

            // Failing steps have already logged. Those that failed on a row-count mismatch have
            // also rolled back.
            if (!ret) return false;

            // If generating SQL, add truncate of the staging table & return
            if (generateSQL) {
                // In generation mode the script ends with a truncate of the stage; no commit line
                // is added here.
                String sql = truncateStagingTableSQL();
                sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
                addGenerateSQL(sql, target);
                return true;
            }

            // If the truncate fails, no commit is issued here, and the applied changes stay
            // uncommitted on the connection.
            if (!truncateStagingTable(stage, cachedStatements)) return false;
            commitTransaction();
        } finally {
            // Runs on every return path. It records the batch, stores the prepared statements, and
            // marks this client reusable so a waiting thread can take its connection.
            operationsProcessed.addAndGet(deletes + updates + inserts);
            mergeTimeMillis.addAndGet(System.currentTimeMillis() - startTimeMillis);
            preparedStatementMap.put(tableName, cachedStatements);
            availableForReuse.set(true);
            signalWaitingThreadsForConnection();
        }
        return ret;
    }

    /**
     * Offers the connection registered for this.tableName to a thread blocked in
     * getInstanceFromPool. It does nothing when no thread waits or when the handover slot is
     * already filled.
     */
    private void signalWaitingThreadsForConnection() {
        if (waitingForConnection.get()) {
            lock.lock();
            // Another finishing client already filled the slot and the waiter has not consumed it
            // yet; a second handover would overwrite it.
            if (reUseDataWareHouseJDBCClient != null) {
                // already signaled
                lock.unlock();
                return;
            }
            // The client registered for this table is not necessarily this instance. If none is
            // registered, nothing is handed over and the waiter keeps waiting or times out.
            DataWareHouseJDBCClient dataWareHouseJDBCClient = tableNameJDBCClientMap.get(tableName);
            if (dataWareHouseJDBCClient != null) {
                // client of this table is now ready to be reused
                dataWareHouseJDBCClient.clearPreparedStatements(tableName);
                reUseDataWareHouseJDBCClient = dataWareHouseJDBCClient;
                // Marked busy so the waiter's timeout scan cannot hand the same client to a second
                // table.
                reUseDataWareHouseJDBCClient.setAvailableForReuse(false);
                // Removed so that closeAll and the timeout scan no longer find it under the old
                // table.
                tableNameJDBCClientMap.remove(tableName);

                // Cleared so other finishing clients skip handover until a new waiter sets it
                // again.
                waitingForConnection.set(false);
                // Wakes one waiter, which reads the slot once it reacquires the lock.
                connectionAvailableCondition.signal();
                logger.info("Released JDBC connection for table[{}].", tableName);
            }
            lock.unlock();
        }
    }

    /**
     * Truncate staging table.
     * @param stage staging table name
     * @return true if successful, false otherwise
     */
    public boolean truncateStagingTable(String stage, CachedStatements cachedStatements) {
        // The statement is prepared once per holder, with every ${TABLENAME} in the template
        // replaced by the stage name. Later calls reuse it, so the stage name passed the first
        // time is the one truncated.
        try {
            if (cachedStatements.stmtTruncateStagingTable == null) {
                String sql = sqlTemplate.getSqlTruncateTable();
                sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
                cachedStatements.stmtTruncateStagingTable = prepareStatement(sql);
            }
            executeUpdate(cachedStatements.stmtTruncateStagingTable);
            return true;
        } catch (SQLException e) {
            logger.error("Cannot truncate staging table.", e);
            return false;
        }
    }

    /**
     * Not cached, since any table name may be passed. In generation mode the statement is only
     * recorded.
     */
    public boolean truncateTable(String tableName) {
        String sql = sqlTemplate.getSqlTruncateTable();
        sql = sql.replaceAll("\\$\\{TABLENAME}", tableName);

        if (generateSQL) {
            tableSQLs.add(sql);
            return true;
        }

        try {
            executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            logger.error("Cannot truncate table[{}].", tableName, e);
            return false;
        }
    }

    public String truncateStagingTableSQL() {
        // Returns the template with its ${TABLENAME} placeholder still in it; callers substitute
        // the stage name.
        return sqlTemplate.getSqlTruncateTable();
    }

    public String getStagingTableSQLTemplate(Object... params) {
        return sqlTemplate.getSqlStaging(params);
    }

    /**
     * Drop staging table.
     * @param stage staging table name
     * @return true if successful, false otherwise
     */
    public boolean dropStagingTable(String stage, CachedStatements cachedStatements) {
        // Same lazy preparation as the truncate. The SQL is rebuilt in the catch block only to log
        // which statement failed.
        try {
            if (cachedStatements.stmtDropStagingTable == null) {
                String sql = sqlTemplate.getSqlDropTable();
                sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
                cachedStatements.stmtDropStagingTable = prepareStatement(sql);
            }
            executeUpdate(cachedStatements.stmtDropStagingTable);
            return true;
        } catch (SQLException e) {
            String sql = sqlTemplate.getSqlDropTable();
            sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
            logger.error("Cannot drop staging table. sql[{}].", sql, e);
            return false;
        }
    }

    protected void addGenerateSQL(String sql, String target) {
        // The base version ignores target and appends to tableSQLs; subclasses may override it to
        // record SQL per target.
        tableSQLs.add(sql);
    }

    private void addGenerateSQL(List<String> sqls, String target) {
        tableSQLs.addAll(sqls);
    }

    /**
     * Applies a staged batch in which each key may appear once with its latest state. It uses the
     * same params layout as merge: counts at positions 0 to 2 and TableMetaData at position 3.
     */
    @Override
    public boolean mergeWithUpsert(String target, String stage, Object... params) {
        long startTimeMillis = System.currentTimeMillis();
        CachedStatements cachedStatements = preparedStatementMap.getOrDefault(tableName, new CachedStatements());

        int i = 0;
        long deletes = (Long) params[i++];
        long updates = (Long) params[i++];
        long inserts = (Long) params[i++];

        boolean ret = false;
        try {
            TableMetaData tableMetaData = (TableMetaData) params[i++];
            ret = getTableMetadata(tableMetaData);
            if (!ret) return false;
            Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
            Set<String> keys = triple.getLeft();
            List<String> cols = triple.getMiddle();
            // With MERGE support, mergeTargetUsingStaged replaces the expected count with the
            // number of distinct staged keys when validation is enabled.
            if (this.mergeSQLSupported) {
                ret = mergeTargetUsingStaged(target, stage, keys, cols, (int) (inserts + updates + deletes), cachedStatements,
                    getMergeSqlInsertCondition(), getMergeSqlUpdateCondition(), getMergeSqlDeleteCondition(), params);
            } else {
                if (deletes > 0 || inserts > 0) {
                    // Runs when there are deletes or inserts, so the first step may run for a
                    // batch that holds only inserts.
                    ret = deleteTargetUsingStaged(target, stage, "D", keys, -1, false, cachedStatements);
                }
                if (ret && updates > 0) {
                    ret = updateTargetUsingStaged(target, stage, -1, cachedStatements);
                }
                if (ret && (updates > 0 || deletes > 0)) {
                    // Runs when updates or deletes were staged; the flipped delete removes rows
                    // from the stage, not from the target.
                    ret = deleteStagedUsingTarget(target, stage, null, keys, -1, cachedStatements);
                }
                if (ret && (updates > 0 || inserts > 0)) {
                    ret = insertTargetUsingStaged(target, stage, -1, cachedStatements,
                                                  " WHERE " + getIdentifierQuoteString() + "optype" + getIdentifierQuoteString() +
                                                      " IN ('I','U')");
                }
            }

            if (!ret) return false;

            // If generating SQL, add truncate of the staging table & return
            if (generateSQL) {
                String sql = truncateStagingTableSQL();
                sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
                addGenerateSQL(sql, target);
                return true;
            }

            // As in merge, the truncate belongs to the same unit of work as the apply.
            if (!truncateStagingTable(stage, cachedStatements)) return false;
            commitTransaction();
        } finally {
            // Same bookkeeping as in merge, so this client is released to waiting threads even
            // after a failure.
            operationsProcessed.addAndGet(deletes + updates + inserts);
            mergeTimeMillis.addAndGet(System.currentTimeMillis() - startTimeMillis);
            preparedStatementMap.put(tableName, cachedStatements);
            availableForReuse.set(true);
            signalWaitingThreadsForConnection();
        }

        return ret;
    }

    /**
     * Copies staged rows into the target using cols from colMap, so getTableMetadata must already
     * have run for tableName.
     */
    protected boolean insertTargetUsingStaged(String target, String stage, int expectedRowCount,
                                           CachedStatements cachedStatements, String whereClause) {
        if (disableRowCountValidation) {
            expectedRowCount = -1;
        }
        Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
        List<String> cols = triple.getMiddle();

        // The where clause is applied only when the statement is first prepared for this holder.
        // Later calls reuse the cached statement whatever whereClause they pass.
        if ((cachedStatements.stmtInsertTargetUsingStaged == null) || generateSQL) {
            String sql = prepGetSQLInsertTargetUsingStaged(target, stage, cols);
            if (whereClause != null) {
                sql += whereClause;
            }
            // In generation mode the SQL is rebuilt and recorded on each call and never prepared
            // or cached.
            if (generateSQL) {
                addGenerateSQL(sql, target);
                return true;
            }
            try {
                cachedStatements.stmtInsertTargetUsingStaged = prepareStatement(sql);
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error("Error preparing insertTargetUsingStaged SQL[{}] Exception: ", sql, e);
                return false;
            }
        }

        try {
            int actualRowCount = executeUpdate(cachedStatements.stmtInsertTargetUsingStaged);
            // -1 skips the check. Otherwise, expecting 5 rows and inserting 4 logs both numbers,
            // rolls back, and returns false.
            if ((expectedRowCount == -1) || (actualRowCount == expectedRowCount)) {
                return true;
            }
            String sql = prepGetSQLInsertTargetUsingStaged(target, stage, cols);
            logger.error("insertTargetUsingStaged SQL[{}] inserted [{}] rows, expected [{}] rows to be inserted. ", sql,
                         actualRowCount, expectedRowCount);
            rollback();
            return false;
        } catch (SQLException e) {
            String sql = prepGetSQLInsertTargetUsingStaged(target, stage, cols);
            logger.info("insertTargetUsingStaged SQL[{}] Exception: ", sql, e);
            return false;
        }
    }

    private String prepGetSQLInsertTargetUsingStaged(String target, String stage, List<String> cols) {
        // Every token of stagingTableCols is excluded from the copied column list: "A,B" gives {A,
        // B}, and an empty string gives null.
        StringTokenizer st = new StringTokenizer(stagingTableCols, ",");
        Set<String> excludedCols = (st.hasMoreTokens()) ? new HashSet<>() : null;
        while (st.hasMoreTokens()) {
            excludedCols.add(st.nextToken());
        }

        String sql = sqlTemplate.getSqlInsertTargetUsingStaged();
        sql = getSQLInsertTargetUsingStaged(target, stage,
            null, identifierQuoteString, cols, excludedCols, sql);

        return sql;
    }

    /**
     * The flipped call fills a separate cached slot, so the stage-side and target-side deletes
     * keep distinct prepared statements.
     */
    protected boolean deleteStagedUsingTarget(String target, String stage, String opTypes, Set<String> keys, int expectedRowCount,
                                     CachedStatements cachedStatements) {
        // flip target & stage arguments so we get
        // DELETE FROM stage WHERE ...
        return deleteTargetUsingStaged(stage, target, opTypes, keys, expectedRowCount, true, cachedStatements);
    }

    /**
     * Deletes rows of the target table that match staged rows on all keys. When flipTarget is
     * true, the caller has swapped the names and the rows removed are in the stage.
     */
    protected boolean deleteTargetUsingStaged(String target, String stage, String opTypes, Set<String> keys, int expectedRowCount,
                                     boolean flipTarget, CachedStatements cachedStatements) {
        if (disableRowCountValidation) {
            expectedRowCount = -1;
        }
        // With an empty key set no statement runs and true is returned; getTableMetadata never
        // caches an empty key set.
        if (keys.size() > 0) {
            PreparedStatement preparedStatement;
            if (flipTarget) {
                preparedStatement = cachedStatements.stmtDeleteStagedUsingTarget;
            } else {
                preparedStatement = cachedStatements.stmtDeleteTargetUsingStaged;
            }
            if (preparedStatement == null || generateSQL) {
                String sql = prepGetSQLDeleteTargetUsingStaged(target, stage, opTypes, keys);

                if (generateSQL) {
                    // Generated SQL is recorded against the table actually being deleted from.
                    addGenerateSQL(sql, (flipTarget ? stage : target));
                    return true;
                }

                try {
                    preparedStatement = prepareStatement(sql);
                    if (flipTarget) {
                        cachedStatements.stmtDeleteStagedUsingTarget = preparedStatement;
                    } else {
                        cachedStatements.stmtDeleteTargetUsingStaged = preparedStatement;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    logger.error("Error preparing deleteTargetUsingStaged SQL[{}] Exception: ", sql, e);
                    return false;
                }
            }
            try {
                int actualRowCount = executeUpdate(preparedStatement);
                // Same check as the other steps. A mismatch rolls back the transaction, so earlier
                // steps in the same apply are undone too.
                if ((expectedRowCount == -1) || (actualRowCount == expectedRowCount)) {
                    return true;
                }
                String sql = prepGetSQLDeleteTargetUsingStaged(target, stage, opTypes, keys);
                logger.error("deleteTargetUsingStaged SQL[{}] deleted [{}] rows, expected [{}] rows to be deleted. ", sql, actualRowCount, expectedRowCount);

                rollback();
                return false;
            } catch (SQLException e) {
                String sql = prepGetSQLDeleteTargetUsingStaged(target, stage, opTypes, keys);
                logger.error("deleteTargetUsingStaged SQL[{}] Exception: ", sql, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one MERGE from stage to target matching on keys, with separate conditions for insert,
     * update and delete.
     */
    protected boolean mergeTargetUsingStaged(String target, String stage, Set<String> keys, List<String> cols,
                                                int rowCountInStage,
                                                CachedStatements cachedStatements,
                                                String insertCondition,
                                                String updateCondition,
                                                String deleteCondition,
                                                Object... params) {
        // By default the expected count is every staged row. With aggregation on, it becomes the
        // distinct key count instead: 10 staged rows over 7 keys expect 7 modified target rows.
        int expectedRowCount = rowCountInStage;
        if (disableRowCountValidation) {
            expectedRowCount = -1;
        } else if (aggregateStagingTableRows) {
            expectedRowCount = getExpectedRowCount(target, stage, keys, expectedRowCount, cachedStatements, params);
            // Here -1 means the count query failed or returned no row, so the merge is abandoned
            // instead of run unchecked.
            if (expectedRowCount == -1) return false;
        }

        if (keys.size() > 0) {
            PreparedStatement preparedStatement = cachedStatements.stmtMergeTargetUsingStaged;
            if (preparedStatement == null || generateSQL) {
                String sql = prepGetSQLMergeTargetUsingStaged(target, stage, keys, cols, insertCondition, updateCondition, deleteCondition);

                if (generateSQL) {
                    // The enrichment hook receives the raw staged row count, not the validated
                    // count.
                    sql = enrichMergeSQL(sql, stage, rowCountInStage, params);
                    addGenerateSQL(sql, target);
                    return true;
                }

                try {
                    preparedStatement = prepareStatement(sql);
                    cachedStatements.stmtMergeTargetUsingStaged = preparedStatement;
                } catch (SQLException e) {
                    e.printStackTrace();
                    logger.error("Error preparing mergeTargetUsingStaged SQL[{}] Exception: ", sql, e);
                    return false;
                }
            }
            try {
                // Execution goes through an overridable hook, so a connector can bind params or
                // use another execute call.
                int actualRowCount = executePreparedMergeStatement(preparedStatement, stage, rowCountInStage, params);
                if ((expectedRowCount == -1) || (actualRowCount == expectedRowCount)) {
                    return true;
                }
                String sql = prepGetSQLMergeTargetUsingStaged(target, stage, keys, cols, insertCondition, updateCondition, deleteCondition);
                logger.error("mergeTargetUsingStaged SQL[{}] modified [{}] rows, expected [{}] rows to be modified. ", sql, actualRowCount, expectedRowCount);

                rollback();
                return false;
            } catch (SQLException e) {
                String sql = prepGetSQLMergeTargetUsingStaged(target, stage, keys, cols, insertCondition, updateCondition, deleteCondition);
                logger.error("mergeTargetUsingStaged SQL[{}] Exception: ", sql, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the distinct-keys count on the stage and returns the first column of the first row. It
     * returns -1 when the statement cannot be prepared or run, or when the query returns no row.
     * In generation mode it records the SQL and returns the passed count unchanged.
     */
    private int getExpectedRowCount(String target, String stage, Set<String> keys, int expectedRowCount,
                                    CachedStatements cachedStatements, Object[] params) {
        PreparedStatement preparedStatement = cachedStatements.stmtStagingRowCountByKeys;
        if (preparedStatement == null || generateSQL) {
            String sql = prepGetSqlStageRowCountByKeys(stage, keys);

            if (generateSQL) {
                sql = enrichMergeSQL(sql, stage, expectedRowCount, params);
                addGenerateSQL(sql, target);
                return expectedRowCount;
            }

            try {
                preparedStatement = prepareStatement(sql);
                cachedStatements.stmtStagingRowCountByKeys = preparedStatement;
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error("Error preparing mergeTargetUsingStaged SQL[{}] Exception: ", sql, e);
                return -1;
            }
        }
        try {
            ResultSet rs = executePreparedStagingRowCountStatement(preparedStatement, params);
            int distinctKeysInStage = -1;
            if (rs.next()) {
                distinctKeysInStage = rs.getInt(1);
            }
            // The result set comes from a hook, and it is closed here after reading, before the
            // merge statement runs.
            rs.close();
            expectedRowCount = distinctKeysInStage;
        } catch (SQLException e) {
            String sql = prepGetSqlStageRowCountByKeys(stage, keys);
            logger.error("mergeTargetUsingStaged SQL[{}] Exception: ", sql, e);
            return -1;
        }
        return expectedRowCount;
    }

    /**
     * Base hook, also applied to the generated count query, that returns the SQL unchanged.
     */
    protected String enrichMergeSQL(String sql, String stage, int rowCountInStage, Object... params) {
        // no-op
        return sql;
    }


    protected int executePreparedMergeStatement(PreparedStatement preparedStatement, String stage,
                                                int rowCountInStage, Object... params) throws SQLException {
        // The base version ignores stage, row count and params and runs a plain update.
        return executeUpdate(preparedStatement);
    }

    protected ResultSet executePreparedStagingRowCountStatement(PreparedStatement preparedStatement, Object... params)
            throws SQLException {
        // The caller owns the returned result set and closes it.
        return preparedStatement.executeQuery();
    }


    /*
        Builds the delete SQL from the template, matching rows on the keys and the optype column
     */
    private String prepGetSQLDeleteTargetUsingStaged(String target, String stage, String opTypes, Set<String> keys){
        StringBuilder sb = new StringBuilder();

        // A null opTypes passes no value list, so no operation value is supplied for the where
        // clause. A single value becomes a one-element list.
        List<String> additionalStagingTableColumnValues = (opTypes == null) ? null : Arrays.asList(opTypes);
        // for now we only leverage the optype in the staging table
        StringTokenizer st = new StringTokenizer(stagingTableCols, ",");
        // Only the first staging column is used, so stagingTableCols must hold at least one token
        // or nextToken throws NoSuchElementException.
        List<String> additionalStagingTableColumns = Arrays.asList(st.nextToken());
        // Appends the key-match and staging-column conditions to sb, which then fills the delete
        // template.
        getWhereClause(target, stage, keys.iterator(), additionalStagingTableColumnValues,
                additionalStagingTableColumns, identifierQuoteString, sb);

        String sql = sqlTemplate.getSqlDeleteTargetUsingStaged();
        sql = getSQLDeleteTargetUsingStaged(
            target, stage, sb.toString(), keys, sql);

        return sql;
    }

    /*
        Builds the merge SQL of the staging table into the target table from the template
     */
    private String prepGetSQLMergeTargetUsingStaged(String target, String stage,
                                                    Set<String> keys, List<String> cols,
                                                    String insertCondition, String updateCondition,
                                                    String deleteCondition) {
        // The template comes from an overridable getter, so a connector can supply its own MERGE
        // text.
        String sql = getSqlMergeTargetUsingStaged();
        // tableWithNoKey, set by the last getTableMetadata call, is passed through so the builder
        // knows every column is a key.
        sql = getSQLMergeTargetUsingStaged(target, stage, keys, cols, sql, insertCondition,
            updateCondition, deleteCondition, tableWithNoKey, true,
            getIdentifierQuoteString(), null, true, false, false, null);
        return sql;
    }

    protected String getSqlMergeTargetUsingStaged() {
        return sqlTemplate.getSqlMergeTargetUsingStaged();
    }

    private String prepGetSqlStageRowCountByKeys(String stage, Set<String> keys) {
        // Overridable template getter, filled with the stage name and key columns.
        String sql = getSqlStageRowCountByKeys();
        sql = getSQLStageRowCountByKeys(stage, keys, sql);
        return sql;
    }

    protected String getSqlStageRowCountByKeys() {
        return sqlTemplate.getSqlStageRowCountByKeys();
    }

    /*
        Updates the target table with the update rows of the staging table
     */
    protected boolean updateTargetUsingStaged(String target, String stage, int expectedRowCount,
                                           CachedStatements cachedStatements) {
        if (disableRowCountValidation) {
            expectedRowCount = -1;
        }
        // Throws if colMap has no entry for tableName, so getTableMetadata must have succeeded for
        // it first.
        Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
        Set<String> keys = triple.getLeft();
        List<String> cols = triple.getMiddle();

        // Prepared once per holder; in generation mode it is rebuilt and recorded on every call
        // instead.
        if ((cachedStatements.stmtUpdateTargetUsingStaged == null) || generateSQL) {
            String sql = prepGetSQLUpdateTargetUsingStaged(target, stage, keys, cols);
            if (generateSQL) {
                addGenerateSQL(sql, target);
                return true;
            }
            else {
                try {
                    cachedStatements.stmtUpdateTargetUsingStaged = prepareStatement(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                    logger.error("Error preparing updateTargetUsingStaged SQL[{}] Exception: ", sql, e);
                    return false;
                }
            }
        }

        try {
            int actualRowCount = executeUpdate(cachedStatements.stmtUpdateTargetUsingStaged);
            // Called with the staged update count from merge, and with -1 from the upsert path.
            if ((expectedRowCount == -1) || (actualRowCount == expectedRowCount)) {
                return true;
            }
            String sql = prepGetSQLUpdateTargetUsingStaged(target, stage, keys, cols);
            logger.error("updateTargetUsingStaged SQL[{}] updated [{}] rows, expected [{}] rows to be updated. ", sql, actualRowCount, expectedRowCount);
            rollback();

            return false;
        } catch (SQLException e) {
            String sql = prepGetSQLUpdateTargetUsingStaged(target, stage, keys, cols);
            logger.error("updateTargetUsingStaged SQL[{}] Exception: ", sql, e);
            return false;
        }
    }

    private String prepGetSQLUpdateTargetUsingStaged(String target, String stage, Set<String> keys, List<String> cols) {
        StringBuilder sb = new StringBuilder();

        // Pairs the value U with the first staging column, so only staged update rows are applied.
        List<String> additionalStagingTableColumnValues = Arrays.asList("U"); // add update optype
        // for now we only leverage the optype in the staging table
        StringTokenizer st = new StringTokenizer(stagingTableCols, ",");
        List<String> additionalStagingTableColumns = Arrays.asList(st.nextToken());
        getWhereClause(target, stage, keys.iterator(), additionalStagingTableColumnValues, additionalStagingTableColumns, identifierQuoteString, sb);

        String sql = sqlTemplate.getSqlUpdateTargetUsingStaged();
        sql = getSQLUpdateTargetUsingStaged(target, stage, sb.toString(),
            keys, cols, identifierQuoteString, sql);

        return sql;
    }

    public String getTemporaryTablePrefix() {
        // Prefix for the temporary aggregated staging table: a target short name ORDERS gives
        // temp_ORDERS, resolved with a null schema.
        return "temp_";
    }

    /**
     * Makes sure the staging table exists and loads the batch into it, creating an audit copy and
     * collapsing rows per key when configured. Unless stageOnly is set, the client stays
     * unavailable for reuse until a merge follows. params[0] must be the TableMetaData here,
     * unlike merge where it is params[3].
     */
    @Override
    public boolean stage(String target, String stage, boolean stageOnly, boolean isTempTable, boolean ifNotExistsClause,
                         String[] additionalStagingCols, boolean copyToAuditHistoryTable, String auditHistoryTable,
                         Object... params) {
        // init available to reuse to false before we use the stage statements
        this.availableForReuse.set(false);

        long startTimeMillis = System.currentTimeMillis();
        try {
            TableMetaData tableMetaData = (TableMetaData) params[0];
            boolean ret = getTableMetadata(tableMetaData);
            if (!ret) {
                logger.error(String.format("Unable to get table metadata for [%s]. Check that the table exists on the target database.", tableMetaData.getTableName().toString()));
                return false;
            }
            // The holder is stored back here only on the aggregation path; otherwise the following
            // merge stores it.
            CachedStatements cachedStatements = preparedStatementMap.getOrDefault(tableName, new CachedStatements());

            boolean reInitializeStagingTable = false;
            boolean tableExists;
            // After the first successful check this client skips the database lookup for later
            // batches.
            if (this.stagingTableExists) {
                tableExists = true;
            } else {
                // check staging table & create if not exists
                tableExists = tableExists(stage, isTempTable, tableName.getSchemaName());
                if (tableExists && !stageOnly) {
                    // an existing staging table is dropped and recreated unless only staging
                    reInitializeStagingTable = true;
                }
                // Recorded before creation is attempted below.
                this.stagingTableExists  = true;
                stagingTablesSet.add(tableName);
            }
            // Generation mode builds the whole script in tableSQLs; apart from the existence check
            // above, nothing runs against the database.
            if (generateSQL) {
                List<String> generateSQLs = tableSQLs;
                generateSQLs.clear(); // remove previous Generated SQLs

                if (!tableExists || reInitializeStagingTable) {
                    if (reInitializeStagingTable) {
                        // Drop & Recreate the Table
                        String sql = this.sqlTemplate.getSqlDropTable();
                        sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
                        generateSQLs.add(sql);
                    }

                    // Reads target column types from the database even in generation mode.
                    String coldef = getStagingTableColumnDefinitions(tableMetaData, target, stage, additionalStagingCols);

                    String sql = createStagingTableLikeTargetSQL(target, stage, isTempTable, ifNotExistsClause, coldef, params);
                    // A null result from an overriding DDL builder is skipped and not recorded.
                    if (sql != null) {
                        generateSQLs.add(sql);
                    }

                    // The audit history table is always created as a regular table with the
                    // if-not-exists option.
                    if (!stageOnly && copyToAuditHistoryTable) {
                        sql = this.sqlTemplate.getSqlStagingTableDDL();
                        sql = getStagingTableDDL(
                            stage, auditHistoryTable, false, true, coldef, sql);
                        generateSQLs.add(sql);
                    }
                }
                String sql = getStagingTableSQLTemplate(params);
                sql = getSQLStaging(target, stage, sql, params);
                generateSQLs.add(sql);

                if (!stageOnly) {
                    if (copyToAuditHistoryTable) {
                        sql = getStagingTableSQLTemplate(params);
                        sql = getSQLStaging(stage, auditHistoryTable, sql, params);
                        generateSQLs.add(sql);
                    }

                    // Script form of the aggregation below: build the aggregated temp table from
                    // the stage, truncate the stage, copy the aggregated rows back, then drop the
                    // temp table.
                    if (aggregateStagingTableRows && !mergeSQLSupported) {
                        Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
                        Set<String> keys = triple.getLeft();

                        sql = this.sqlTemplate.getSqlAggregatedStagingTableDDL();
                        String aggregatedStagingTable = getTableName(null, (getTemporaryTablePrefix() + tableMetaData.getTableName().getShortName()));
                        sql = getAggregatedStagingTableDDL(
                            aggregatedStagingTable, stage, true, keys, identifierQuoteString, sql);
                        generateSQLs.add(sql);

                        // truncate stage
                        sql = truncateStagingTableSQL();
                        sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
                        generateSQLs.add(sql);

                        // insert into stage select * from aggregated staging table
                        sql = sqlTemplate.getSqlInsertIntoTargetSelectAllFromSource();
                        sql = sql.replaceAll("\\$\\{SOURCETABLE}", aggregatedStagingTable);
                        sql = sql.replaceAll("\\$\\{TARGETTABLE}", stage);
                        generateSQLs.add(sql);

                        // drop temporary aggregated staging table
                        sql = this.sqlTemplate.getSqlDropTable();
                        sql = sql.replaceAll("\\$\\{TABLENAME}", aggregatedStagingTable);
                        generateSQLs.add(sql);
                    }
                }
                // The finally block still runs on this return, so staging time is recorded and a
                // stage-only call releases the client.
                return true;
            }

            // Execution path, same order as the script above, with each failure returning false at
            // once.
            if (!tableExists || reInitializeStagingTable) {

                if (reInitializeStagingTable) {
                    if (!dropStagingTable(stage, cachedStatements)) {
                        return false;
                    }
                }

                String coldef = getStagingTableColumnDefinitions(tableMetaData, target, stage, additionalStagingCols);
                // Null means reading the target column metadata failed, which has already been
                // logged.
                if (coldef == null) {
                    return false;
                }

                // Uses the same column definitions for the staging table as the script path,
                // including the extra staging columns.
                if (!createStagingTableLikeTarget(target, stage, isTempTable, ifNotExistsClause, coldef, params)) {
                    return false;
                }

                if (!stageOnly && copyToAuditHistoryTable) {
                    if (!createAuditHistoryTableLikeStage(stage, auditHistoryTable, coldef)) {
                        return false;
                    }
                }
            }

            // Subclass step that loads the batch rows into the stage.
            if (!copyDataIntoStagingTable(target, stage, params)) {
                return false;
            }

            // A stage-only call commits here, and the finally block then marks the client
            // reusable, since no merge will follow.
            if (stageOnly) {
                if (!commitTransaction()) {
                    return false;
                }
                return true;
            }

            // The audit copy reuses the staging loader with the stage passed as the source name.
            if (copyToAuditHistoryTable && !copyDataIntoAuditHistoryTable(stage, auditHistoryTable, params)) {
                return false;
            }

            // Collapsing runs only without MERGE support. With MERGE, mergeTargetUsingStaged
            // instead expects one modified row per distinct staged key.
            if (aggregateStagingTableRows && !mergeSQLSupported) {
                long aggregationStartTimeMillis = System.currentTimeMillis();
                // aggregate rows in table considering keys and last modified
                String aggregatedStagingTable = getTableName(null, (getTemporaryTablePrefix() + tableMetaData.getTableName().getShortName()));

                Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
                Set<String> keys = triple.getLeft();

                // Builds and fills the temp table from the stage in one statement, grouping on the
                // key columns.
                if (!createAndLoadAggregatedStagingTable(stage, aggregatedStagingTable, keys)) {
                    return false;
                }

                // truncate stage
                if (!truncateStagingTable(stage, cachedStatements)) {
                    return false;
                }

                // insert into stage select all from aggregated staging table
                if (!insertIntoStagingFromAggregatedStagingTable(stage, aggregatedStagingTable)) {
                    return false;
                }

                // drop temporary aggregated staging table
                if (!dropTable(aggregatedStagingTable)) {
                    return false;
                }

                // Stored because the truncate above may have prepared a statement into this
                // holder.
                preparedStatementMap.put(tableName, cachedStatements);

                stageTableAggregationTimeMillis.addAndGet(System.currentTimeMillis() - aggregationStartTimeMillis);
            }
        } finally {
            stageTimeMillis.addAndGet(System.currentTimeMillis() - startTimeMillis);
            // Other calls leave the client unavailable so its staged data is not lost to a
            // handover before merge runs.
            if (stageOnly) {
                availableForReuse.set(true);
                signalWaitingThreadsForConnection();
            }
        }
        return true;
    }

    /**
     * Builds the same DDL as createStagingTableLikeTarget without running it; generation mode
     * records its result.
     */
    public String createStagingTableLikeTargetSQL(String target, String stage, boolean isTempTable, boolean ifNotExistsClause, String coldef, Object... params) {
        String sql = sqlTemplate.getSqlStagingTableDDL();
        sql = getStagingTableDDL(
            target, stage, isTempTable, ifNotExistsClause, coldef, sql);
        return sql;
    }

    private boolean dropTable(String table) {
        // Not cached, since the temp table name is built for each batch.
        String sql = sqlTemplate.getSqlDropTable();
        sql = sql.replaceAll("\\$\\{TABLENAME}", table);
        try {
            executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            logger.error("Error Dropping table. SQL[{}].", sql, e);
            return false;
        }
    }
    private boolean insertIntoStagingFromAggregatedStagingTable(String stage, String aggregatedStagingTable) {
        // Both placeholders are replaced: the aggregated table is the source and the stage is the
        // target.
        String sql = sqlTemplate.getSqlInsertIntoTargetSelectAllFromSource();
        sql = sql.replaceAll("\\$\\{SOURCETABLE}", aggregatedStagingTable);
        sql = sql.replaceAll("\\$\\{TARGETTABLE}", stage);
        try {
            executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            logger.error("Error Insert into staging table from aggregated staging table. SQL[{}]", sql, e);
            return false;
        }
    }

    private boolean deleteRowsInTheStagingTable(String stage, CachedStatements cachedStatements) {
        if (cachedStatements.stmtDeleteStagingTable == null) {
            String sql = sqlTemplate.getSqlDeleteTable();
            sql = sql.replaceAll("\\$\\{TABLENAME}", stage);
            try {
                cachedStatements.stmtDeleteStagingTable = prepareStatement(sql);
            } catch (SQLException e) {
                logger.error("Error Prepare Delete staging table. SQL[{}]", sql, e);
                return false;
            }
        }

        try {
            executeUpdate(cachedStatements.stmtDeleteStagingTable);
            return true;
        } catch (SQLException e) {
            logger.error("Error Deleting rows in the staging table.", e);
            return false;
        }
    }

    private boolean createAndLoadAggregatedStagingTable(String stage, String aggregatedStagingTable, Set<String> keys) {
        // The builder receives the key set and the identifier quote so it can group the staged
        // rows on the key columns.
        String sql = sqlTemplate.getSqlAggregatedStagingTableDDL();
        sql = getAggregatedStagingTableDDL(
            aggregatedStagingTable, stage, true, keys, identifierQuoteString, sql);
        try {
            executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            logger.error("Error creating temporary aggregated staging table. SQL[{}]", sql, e);
            return false;
        }
    }

    /**
     * Argument order follows copyDataIntoStagingTable: the stage fills the target slot and the
     * audit table fills the stage slot.
     */
    public boolean copyDataIntoAuditHistoryTable(String stage, String auditHistoryTable, Object[] params) {
        return copyDataIntoStagingTable(stage, auditHistoryTable, params);
    }


    private boolean createAuditHistoryTableLikeStage(String stage, String auditHistoryTable, String coldef) {
        String sql = sqlTemplate.getSqlStagingTableDDL();
        // Created like the stage's DDL, but always as a regular table with the if-not-exists
        // option.
        sql = getStagingTableDDL(stage, auditHistoryTable, false, true, coldef, sql);
        try {
            executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            logger.error("Cannot create audit history table. SQL[{}]", sql, e);
            return false;
        }
    }

    /**
     * In generation mode it appends the literal "commit;" instead of committing; otherwise a
     * failed commit returns false.
     */
    public boolean commitTransaction() {
        if (generateSQL) {
            tableSQLs.add("commit;");
            return true;
        }
        try {
            commit();
            return true;
        } catch (SQLException e) {
            logger.error("Cannot commit data to the target table.", e);
            return false;
        }
    }

    public abstract boolean copyDataIntoStagingTable(String target, String stage, Object[] params);

    private boolean alterStagingTableAddMetaColumns(String stage, String[] additionalStagingCols) {
        String sql = sqlTemplate.getSqlAlterStagingTableDDL();
        List<String> sqls = getAlterStagingTableDDL(stage, additionalStagingCols, identifierQuoteString, sql);
        for (String s : sqls) {
            try {
                executeUpdate(s);
            } catch (SQLException e) {
                logger.error("Cannot alter temporary staging table to add operation type column. SQL[{}]", s, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Executes the same DDL that createStagingTableLikeTargetSQL builds, with the column
     * definitions from getStagingTableColumnDefinitions.
     */
    public boolean createStagingTableLikeTarget(String target, String stage, boolean isTempTable, boolean ifNotExistsClause, String coldef, Object... params) {
        String sql = sqlTemplate.getSqlStagingTableDDL();
        sql = getStagingTableDDL(
            target, stage, isTempTable, ifNotExistsClause, coldef, sql);

        try {
            executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            logger.error("Cannot create temporary staging table. SQL[{}]", sql, e);
            return false;
        }
    }

    /**
     * Builds a parenthesised column list with target native types, in target column order, keeping
     * only columns known to the source. Extra staging columns are appended as VARCHAR(30). For
     * example, target ID INT and NAME TEXT, with extra column op, give ("ID" INT, "NAME" TEXT,
     * "op" VARCHAR(30)) on separate lines. It returns null if the metadata query fails.
     */
    public String getStagingTableColumnDefinitions(TableMetaData tableMetaData, String target, String stage, String[] additionalStagingCols) {
        StringBuilder sb = new StringBuilder().append("(").append(System.lineSeparator());

        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            ResultSet resultSet = databaseMetaData.getColumns(tableMetaData.getTableName().hasCatalogName()?tableMetaData.getTableName().getOriginalCatalogName():null,
                tableMetaData.getTableName().hasSchemaName()?tableMetaData.getTableName().getOriginalSchemaName():null,
                tableMetaData.getTableName().getOriginalShortName(), null);

            Set<String> columns = new HashSet<>();
            tableMetaData.getColumnMetaData().forEach(
                columnMetaData -> columns.add(columnMetaData.getColumnName())
            );

            while (resultSet.next()) {
                String columnName = resultSet.getString(COLUMN_NAME);
                // Target columns missing from the source metadata are left out of the staging
                // table.
                if (!columns.contains(columnName)) {
                    continue;
                }
                String nativeTypeName = resultSet.getString(TYPE_NAME);
                sb.append(identifierQuoteString + columnName + identifierQuoteString).append(" ").
                        append(nativeTypeName).append(",").
                        append(System.lineSeparator());
            }
            resultSet.close();
        } catch (SQLException e) {
            logger.error("Exception for table[{}] while fetching table metadata.", tableMetaData.getTableName(), e);
            return null;
        }
        // additionalStagingCols must not be null. A comma separates extra columns, but none
        // follows the last one.
        for (int i=0; i < additionalStagingCols.length; i++) {
            sb.append(identifierQuoteString + additionalStagingCols[i] + identifierQuoteString).append(" ").
                append("VARCHAR(30)");
            if ((i+1) < additionalStagingCols.length) {
                sb.append(",");
            }
            sb.append(System.lineSeparator());
        }
        sb.append(")");

        return sb.toString();
    }

    public List<String> getTableSQLs() {
        return tableSQLs;
    }

    /**
     * This method is called after all the rows in a transaction are applied. Its intended to fail the transaction by
     * checking for errors and throwing any error that was captured.
     *
     * @param params the apply parameters.
     * @throws Exception Any error that the connector might capture.
     */
    public abstract void retrieveLoadErrors(Object... params) throws Exception;

    /**
     * Closes this client's connection. With shutdown it also stops the shared throughput
     * scheduler, when this instance reports throughput, and logs the final statistics once per
     * process.
     */
    public void close(boolean shutdown) {
        super.close();
        if (shutdown) {
            if (reportThroughput) {
                if (!scheduledFuture.isCancelled()) {
                    scheduledFuture.cancel(true);
                }
                if (!scheduledExecutorService.isShutdown()) {
                    scheduledExecutorService.shutdownNow();
                }
            }
            // Synchronized so that two clients shutting down together cannot both log the final
            // statistics.
            synchronized (shouldLogStatsAtShutdown) {
                if (shouldLogStatsAtShutdown.get()) {
                    reportThroughput();
                    shouldLogStatsAtShutdown.set(false);
                }
            }
        }
    }

    /**
     * Closes every registered client with shutdown true, whatever value is passed in.
     */
    public static void closeAll(boolean shutdown) {
        tableNameJDBCClientMap.forEach( (tableName, dataWareHouseJDBCClient) -> {
            if (dataWareHouseJDBCClient != null) {
                dataWareHouseJDBCClient.close(true);
            }
        });
    }

    protected String getStagingTablePrefix() {
        // The GROUPNAME system property scopes staging names: with GROUPNAME R1 the prefix is
        // R1_STAGE_, and when unset it is _STAGE_.
        return System.getProperty("GROUPNAME", "") + "_STAGE_";
    }

    /**
     * Hooks that return null, which turns off the LOB key exclusion and the unsupported-type check
     * in getTableMetadata.
     */
    protected Set<String> getLobTypes() { return null; }
    protected Set<String> getUnsupportedTypes() { return null; }

    /**
     * Drops the staging table of the current table, named from the staging prefix and short name.
     * It only acts when prepared statements are cached for the table, because the drop statement
     * lives in that holder. In generation mode it does nothing.
     */
    protected boolean dropStagingTable() {
        if (generateSQL) {
            return true;
        }
        String stage = getTableName(null,
                (getStagingTablePrefix() + tableName.getShortName()));
        CachedStatements cachedStatements = preparedStatementMap.get(tableName);
        if (cachedStatements != null) {
            if (!dropStagingTable(stage, cachedStatements)) {
                logger.error("Unable to drop staging table[{}].", stage);
                return false;
            }
            logger.debug("Dropped staging table [{}].", stage);
        }
        return true;
    }

    /**
     * Points a pooled client at a new table. Cached column metadata is kept only for tables whose
     * staging table has already been checked.
     */
    public void reInitializeForTable(TableName tableName) {
        this.tableName = tableName;
        if (!stagingTablesSet.contains(tableName)) {
            stagingTableExists = false;
            // clear cached column metadata of a table without a known staging table
            colMap.remove(tableName);
        }
    }

    /**
     * Closes the table's statements before removing the entry, so the connection is not left
     * holding them.
     */
    public void clearPreparedStatements(TableName tableName) {
        CachedStatements cachedStatements = preparedStatementMap.get(tableName);
        if (cachedStatements != null) {
            cachedStatements.close();
        }
        preparedStatementMap.remove(tableName);
    }

    /**
     * Reacts to a metadata change. The staging table of this.tableName is dropped before its
     * statements are cleared, because the drop needs the cached holder. The staging flag is reset
     * and the changed table is removed from stagingTablesSet, so the next stage() checks and
     * recreates it.
     */
    @Override
    public boolean metadataChangeEvent(TableName metadataChangeTable) {
        boolean ret = dropStagingTable();
        stagingTableExists = false;
        stagingTablesSet.remove(metadataChangeTable);
        colMap.remove(this.tableName);
        clearPreparedStatements(this.tableName);
        return ret;
    }

    public boolean isAvailableForReuse() {
        return availableForReuse.get();
    }

    public void setAvailableForReuse(boolean availableForReuse) {
        this.availableForReuse.set(availableForReuse);
    }

    public boolean isReportThroughput() {
        return reportThroughput;
    }

    public void setReportThroughput(boolean reportThroughput) {
        this.reportThroughput = reportThroughput;
    }
}
