/*
 * Runs DataWareHouseJDBCClient's staging and merge paths against a live PostgreSQL server, through
 * a small subclass that loads staging rows with one batched INSERT. Each test that needs data
 * calls target(), which recreates public.<name> with two rows and builds the client. stage() packs
 * the table metadata and rows into the params array the client takes. merge() or mergeWithUpsert()
 * then applies the staged operations from stage_<name> to the target, and rows() reads the target
 * back in id order for comparison. serverUp() skips every test when no connection answers, and
 * tearDown() closes the client and drops the target table.
 */
package oracle.goldengate.datasource.apply.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.goldengate.datasource.apply.DataWareHouseApply;
import oracle.goldengate.datasource.apply.SQLTemplate;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Stage and merge against a PostgreSQL server (.ci/postgres.sh start), reached through the JDBC
 * URL in PGTEST_URL (system property or environment). Skipped when no server answers.
 */
class DataWareHouseJDBCClientTest {
    /**
     * A system property wins, then the environment variable, then the local default on port 55432;
     * requireNonNullElse supplies that default only when the variable is unset.
     */
    private static final String URL = System.getProperty("PGTEST_URL", Objects.requireNonNullElse(
            System.getenv("PGTEST_URL"), "jdbc:postgresql://127.0.0.1:55432/postgres?user=postgres"));
    /**
     * Trailing staging columns that carry each row's operation type and position; they match the
     * "optype,position" string given to the client and the last two values built by row().
     */
    private static final String[] STAGING_COLS = {"optype", "position"};

    /**
     * Test-owned connection for setup, read-back and cleanup, opened only in target(), so it stays
     * null in tests that never call it and tearDown skips the drop.
     */
    private Connection db;
    /**
     * Client under test; it stays null until a test creates one, and tearDown closes it.
     */
    private PgClient client;
    /**
     * Unqualified name of the current target table, from which rows(), stage(), merge() and
     * tearDown build every table name.
     */
    private String table;

    /**
     * The plug-in's SQL for PostgreSQL. Its MERGE sets the columns as a list, because PostgreSQL
     * does not take the TARGET-qualified SET clause the client builds.
     */
    record PgTemplate(boolean merge) implements SQLTemplate {
        @Override
        public String getSqlUpdateTargetUsingStaged() {
            // PostgreSQL's UPDATE ... FROM join form; the client fills the placeholders.
            return "UPDATE ${TARGET} ${SET} FROM ${STAGE} WHERE ${WHERECLAUSE}";
        }

        @Override
        public String getSqlDeleteTargetUsingStaged() {
            // DELETE ... USING joins each staged row to the target row it removes.
            return "DELETE FROM ${TARGET} USING ${STAGE} WHERE ${WHERECLAUSE}";
        }

        @Override
        public String getSqlMergeTargetUsingStaged(Object... params) {
            // Each WHEN branch is gated by a condition the client fills in, and the UPDATE and
            // INSERT branches share the same column and value lists, so a matched update rewrites
            // every listed column.
            return "MERGE INTO ${TARGET} AS TARGET USING ${STAGE} AS STAGE ON ${KEY_CONDITION}"
                    + " WHEN MATCHED AND ${DELETE_CONDITION} THEN DELETE"
                    + " WHEN MATCHED AND ${UPDATE_CONDITION} THEN UPDATE SET (${INSERT_COLS}) = (${INSERT_VALUES})"
                    + " WHEN NOT MATCHED AND ${INSERT_CONDITION} THEN INSERT (${INSERT_COLS}) VALUES (${INSERT_VALUES})";
        }

        @Override
        public boolean isMergeSQLSupported() {
            // Reports the constructor flag, so each test chooses whether the client is told MERGE
            // is available.
            return merge;
        }
    }

    /** The plug-in: params are the table metadata, then one Object[] per staged row. */
    static class PgClient extends DataWareHouseJDBCClient {
        PgClient(TableName tableName, boolean merge) {
            // Connects with the PostgreSQL driver class and the test's URL; the "optype,position"
            // list must name the same trailing columns as STAGING_COLS.
            super("org.postgresql.Driver", URL, null, null, false, null, null, new PgTemplate(merge),
                    "optype,position", false, 10, tableName, false);
        }

        @Override
        public boolean copyDataIntoStagingTable(String target, String stage, Object[] params) {
            // One placeholder per value of the first staged row, so at least one row is required
            // and every row must have the same length; a row from row() has five values, which
            // gives "?,?,?,?,?".
            String marks = String.join(",", Collections.nCopies(((Object[]) params[1]).length, "?"));
            // With no column list, values fill the staging table's columns in order, so the row
            // arrays must follow that column order.
            try (PreparedStatement ps = prepareStatement("INSERT INTO " + stage + " VALUES (" + marks + ")")) {
                // Starts at 1 because params[0] holds the table metadata.
                for (int r = 1; r < params.length; r++) {
                    Object[] row = (Object[]) params[r];
                    for (int c = 0; c < row.length; c++) {
                        // JDBC parameter indexes are 1-based while the row array is 0-based.
                        ps.setObject(c + 1, row[c]);
                    }
                    ps.addBatch();
                }
                // Sends all rows in one batch; any SQLException is logged and turned into false,
                // which stage() passes back to the test.
                ps.executeBatch();
                return true;
            } catch (SQLException e) {
                DataWareHouseApply.logger.error("Cannot load staging table[{}].", stage, e);
                return false;
            }
        }

        @Override
        public String getSQLStaging(String tableName, String targetTableName, String databaseType, Object... params) {
            // This plug-in loads by INSERT and generates no staging SQL, so any call to this
            // method throws.
            throw new UnsupportedOperationException("no SQL generation");
        }

        @Override
        public void retrieveLoadErrors(Object... params) {
        }
    }

    @BeforeEach
    void serverUp() {
        // A throwaway connection; isValid waits up to five seconds for an answer.
        try (Connection c = DriverManager.getConnection(URL)) {
            assumeTrue(c.isValid(5));
        } catch (SQLException e) {
            // A refused connection aborts the test as skipped instead of failing it.
            assumeTrue(false, "no PostgreSQL at " + URL);
        }
    }

    @AfterEach
    void tearDown() throws SQLException {
        if (client != null) {
            client.close(false);
        }
        if (db != null) {
            // Dropping the target here lets the next run's target() start clean.
            db.createStatement().execute("DROP TABLE IF EXISTS public." + table);
            db.close();
        }
    }

    /** Target public.<name> holding (1,'a',1.00) and (2,'b',2.00); a client for it. */
    private TableMetaData target(String name, boolean merge) throws SQLException {
        // Set before anything can throw, so tearDown knows which table to drop once db is open.
        table = name;
        db = DriverManager.getConnection(URL);
        try (Statement st = db.createStatement()) {
            // Removes a table left behind by an earlier aborted run.
            st.execute("DROP TABLE IF EXISTS public." + name);
            st.execute("CREATE TABLE public." + name + " (id int PRIMARY KEY, name varchar(30), amount numeric(10,2))");
            st.execute("INSERT INTO public." + name + " VALUES (1, 'a', 1.00), (2, 'b', 2.00)");
        }
        TableName tableName = new TableName("public." + name);
        client = new PgClient(tableName, merge);
        // Lists the three columns in table order, with id flagged as the key.
        return new TableMetaData(tableName, List.of(new ColumnMetaData("id", 0, true),
                new ColumnMetaData("name", 1, false), new ColumnMetaData("amount", 2, false)));
    }

    private List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = db.createStatement().executeQuery("SELECT id, name, amount FROM public." + table + " ORDER BY id")) {
            while (rs.next()) {
                // numeric(10,2) reads back with scale two, so a staged "1.50" appears as "1 a2
                // 1.50".
                rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3));
            }
        }
        return rows;
    }

    private static Object[] row(int id, String name, String amount, String optype, String position) {
        // The amount is built from a string so its scale is exact; the value order is id, name,
        // amount, then the two staging columns.
        return new Object[] {id, name, new BigDecimal(amount), optype, position};
    }

    private boolean stage(TableMetaData tmd, Object[]... rows) {
        // Layout is metadata first, then one array per row; three rows give a four-element params
        // array.
        Object[] params = new Object[rows.length + 1];
        params[0] = tmd;
        System.arraycopy(rows, 0, params, 1, rows.length);
        // The staging table name is unqualified, while the target is qualified with public.
        return client.stage(client.getTableName("public", table), client.getTableName(null, "stage_" + table),
                false, true, true, STAGING_COLS, false, null, params);
    }

    private boolean merge(TableMetaData tmd, long deletes, long updates, long inserts) {
        // The counts are passed in the order deletes, updates, inserts and should describe the
        // staged batch.
        return client.merge(client.getTableName("public", table), client.getTableName(null, "stage_" + table),
                deletes, updates, inserts, tmd);
    }

    @Test
    void stageAndMergeAppliesInsertUpdateDelete() throws SQLException {
        TableMetaData tmd = target("orders_merge", true);

        // Update of id 1, delete of id 2, and insert of new id 3.
        assertTrue(stage(tmd, row(1, "a2", "1.50", "U", "0001"), row(2, "b", "2.00", "D", "0002"),
                row(3, "c", "3.00", "I", "0003")));
        // One operation of each kind, matching the three staged rows.
        assertTrue(merge(tmd, 1L, 1L, 1L));

        // Row 2 is gone, row 1 is changed, and row 3 is added.
        assertEquals(List.of("1 a2 1.50", "3 c 3.00"), rows());
    }

    @Test
    void mergeWithUpsertWithoutMergeSql() throws SQLException {
        TableMetaData tmd = target("orders_upsert", false);

        // an update of a key missing from the target inserts it
        assertTrue(stage(tmd, row(1, "a2", "1.50", "U", "0001"), row(2, "b", "2.00", "D", "0002"),
                row(5, "e", "5.00", "U", "0003")));
        // Announces one delete and two updates; the update of id 5 has no target row, and the
        // expected result shows it inserted.
        assertTrue(client.mergeWithUpsert(client.getTableName("public", table),
                client.getTableName(null, "stage_" + table), 1L, 2L, 0L, tmd));

        assertEquals(List.of("1 a2 1.50", "5 e 5.00"), rows());
    }

    @Test
    void rowCountCheckRollsBackMismatchedMerge() throws SQLException {
        TableMetaData tmd;
        // The property is set only while target() constructs the client, so the test expects the
        // client to read it at construction.
        System.setProperty("disable.row.count.validation", "false");
        try {
            tmd = target("orders_count", true);
        } finally {
            System.clearProperty("disable.row.count.validation");
        }

        assertTrue(stage(tmd, row(1, "a2", "1.50", "U", "0001")));
        // One update announced and one row changed, so the check passes.
        assertTrue(merge(tmd, 0L, 1L, 0L));

        // two updates announced, one row changed
        assertTrue(stage(tmd, row(2, "b2", "2.50", "U", "0002")));
        // Two updates announced but only id 2 changes, so the merge reports failure.
        assertFalse(merge(tmd, 0L, 2L, 0L));

        // Row 2 keeps its old values, so the mismatched merge left nothing behind.
        assertEquals(List.of("1 a2 1.50", "2 b 2.00"), rows());
    }

    @Test
    void mergeFailsWhenTheTableMetadataCannotBeLoaded() throws SQLException {
        // The real table is built with its key, but the metadata passed below flags no key column
        // and omits amount.
        target("orders_nokey", false);
        // no column of the source table is a key
        TableMetaData tmd = new TableMetaData(new TableName("public.orders_nokey"), List.of(
                new ColumnMetaData("id", 0, false), new ColumnMetaData("name", 1, false)));

        // Both the MERGE path and the upsert path return false.
        assertFalse(merge(tmd, 0L, 1L, 0L));
        assertFalse(client.mergeWithUpsert(client.getTableName("public", table),
                client.getTableName(null, "stage_" + table), 0L, 1L, 0L, tmd));
    }

    @Test
    void reassignedClientTakesTheKeyModeOfItsNewTable() throws SQLException {
        TableMetaData keyed = target("orders_keyed", false);
        assertTrue(stage(keyed, row(1, "a2", "1.50", "U", "0001")));
        TableName allKeysName = new TableName("public.orders_allkeys");
        PgClient other = new PgClient(allKeysName, false);
        try {
            // The test expects this call to succeed and to set tableWithNoKey for a table name the
            // test never creates.
            assertTrue(other.getTableMetadata(new TableMetaData(allKeysName, List.of(new ColumnMetaData("id", 0, true)))));
            assertTrue(other.tableWithNoKey);

            // After the client is pointed at the keyed table, reading its metadata must clear the
            // flag rather than keep the earlier table's mode.
            other.reInitializeForTable(keyed.getTableName());
            assertTrue(other.getTableMetadata(keyed));
            assertFalse(other.tableWithNoKey);
        } finally {
            // Closed here because tearDown only closes the client field.
            other.close(false);
        }
    }

    @Test
    void updateOfColumnValuesKeepsDollarAndBackslash() {
        // target() is not called, so db stays null and tearDown drops nothing.
        client = new PgClient(new TableName("public.orders_literal"), false);
        // The values contain $ and a backslash, which a regex replacement would treat as a group
        // reference and an escape; the expected SQL shows them copied verbatim.
        assertEquals("UPDATE t SET \"name\"='cost $1 \\ each' WHERE \"code\"='A$2'",
                client.getSQLUpdateTargetColumns("t", List.of("code"), List.of("'A$2'"), List.of("name"),
                        List.of("'cost $1 \\ each'"), "UPDATE ${TARGET} SET ${SETCLAUSE} WHERE ${WHERECLAUSE}"));
    }
}
