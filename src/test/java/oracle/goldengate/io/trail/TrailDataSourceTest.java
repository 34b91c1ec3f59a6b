/*
 * Exercises the trail source end to end: TrailBytes writes trail files into a temporary directory,
 * and a sourcedefs text gives the table layouts. TrailDataSourceFactory, set up by properties,
 * reads the trail and replays it into Recorder, the handler named by class. Recorder keeps its
 * events in a static list that is cleared before each test, so each test sees only its own events.
 * Other tests load records directly with TrailRecord, print them with dump and parse the
 * sourcedefs alone. They also check that the reader refuses a second begin, a record whose first
 * token is not 'G', and a record whose end length differs.
 */
package oracle.goldengate.io.trail;

import static oracle.goldengate.io.trail.TrailBytes.ascii;
import static oracle.goldengate.io.trail.TrailBytes.bigint;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DefgenDataSourceMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.io.TrailInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trail source's job: a trail file and its sourcedefs, read through the factory into a
 * handler given by class name; dump() of the same trail; and the reader's error paths.
 */
class TrailDataSourceTest {

    /**
     * Two table definitions in the text form DefgenDataSourceMetaData reads: HR.EMP with NAME and
     * ID, and HR.DEPT with ID only. The trailing empty string makes the text end in a newline.
     */
    static final String SOURCEDEFS = String.join("\n",
            "Definition for table HR.EMP",
            "Record length: 30",
            "Syskey: 0",
            "Columns: 2",
            "NAME 64 20 0 0 0 0 0 20 20 0 0 0 0 0 1 0 0 0",
            "ID 134 10 22 0 0 1 0 8 8 8 0 0 0 0 1 0 1 0",
            "End of definition",
            "Definition for table HR.DEPT",
            "Record length: 10",
            "Syskey: 0",
            "Columns: 1",
            "ID 134 10 22 0 0 1 0 8 8 8 0 0 0 0 1 0 1 0",
            "End of definition", "");

    /** Records begin, each operation with its values, and commit, as a user's handler would. */
    public static class Recorder extends AbstractHandler {
        /**
         * Static because the factory builds the handler itself from its class name, so the test
         * never holds the instance; it must be cleared between tests.
         */
        static final List<String> events = new ArrayList<>();

        @Override
        public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
            events.add("begin");
            return super.transactionBegin(e, tx);
        }

        @Override
        public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
            // Each operation is written as type, table and a list of values, using the after value
            // where a column has one and the before value otherwise; numeric values come out as
            // 42.0, as the expected lists show.
            events.add(op.getOperationType() + " " + op.getTableName() + " "
                    + op.getColumns().stream().map(c -> c.hasAfterValue() ? c.getAfterValue() : c.getBeforeValue())
                            .collect(Collectors.toList()));
            return super.operationAdded(e, tx, op);
        }

        @Override
        public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
            events.add("commit");
            return super.transactionCommit(e, tx);
        }
    }

    @TempDir
    Path dir;

    @BeforeEach
    void clearEvents() {
        Recorder.events.clear();
    }

    /**
     * Sets up the factory to read trail files prefixed tr from the temporary directory, with
     * metadata from a sourcedefs file written there, the java checkpoint and one handler, rec, of
     * type Recorder.
     */
    private TrailDataSourceFactory factory() throws Exception {
        final Properties p = new Properties();
        p.setProperty("gg.source.trail", "tr");
        p.setProperty("gg.dirdat", dir.toString());
        p.setProperty("gg.meta", "sourcedefs");
        // Files.writeString returns the path, so the definitions are written and their path set in
        // one step.
        p.setProperty("gg.sourcedefs.file", Files.writeString(dir.resolve("emp.def"), SOURCEDEFS).toString());
        p.setProperty("gg.checkpoint", "java");
        p.setProperty("gg.handlerlist", "rec");
        p.setProperty("gg.handler.rec.type", Recorder.class.getName());
        return new TrailDataSourceFactory(new DataSourceConfig(p));
    }

    /**
     * Four records: a WHOLE insert forms one transaction, then BEGIN, MIDDLE and END records form
     * a second holding an update, an insert and a delete; only the delete carries a before image
     * ('B').
     */
    private static TrailBytes twoTransactions() {
        return new TrailBytes()
                .record(TrailBytes.INSERT, TrailBytes.WHOLE, 'A', "HR.EMP", 1, ascii(0, "abc"), bigint(1, 42))
                .record(TrailBytes.UPDATE, TrailBytes.BEGIN, 'A', "HR.EMP", 2, ascii(0, "xyz"), bigint(1, 42))
                .record(TrailBytes.INSERT, TrailBytes.MIDDLE, 'A', "HR.EMP", 2, ascii(0, "def"), bigint(1, 7))
                .record(TrailBytes.DELETE, TrailBytes.END, 'B', "HR.EMP", 2, ascii(0, "abc"), bigint(1, 42));
    }

    @Test
    void replaysTrailIntoConfiguredHandler() throws Exception {
        twoTransactions().writeTo(dir.resolve("tr000000"));
        // the next trail file, starting with a record of numeric columns only
        new TrailBytes()
                .record(TrailBytes.INSERT, TrailBytes.WHOLE, 'A', "HR.DEPT", 3, bigint(0, 7))
                .record(TrailBytes.INSERT, TrailBytes.WHOLE, 'A', "HR.EMP", 3, ascii(0, "ghi"), bigint(1, 8))
                .writeTo(dir.resolve("tr000001"));
        final TrailDataSourceFactory factory = factory();
        try {
            // getDataSource is expected to have delivered every record of both files to Recorder
            // by the time it returns, since the events are checked straight after.
            factory.getDataSource();
            // Type 15 arrives as UPDATE_FIELDCOMP, and reading goes on from tr000000 into tr000001
            // without a break in the event list.
            assertEquals(List.of(
                    "begin", "INSERT HR.EMP [abc, 42.0]", "commit",
                    "begin", "UPDATE_FIELDCOMP HR.EMP [xyz, 42.0]", "INSERT HR.EMP [def, 7.0]",
                    "DELETE HR.EMP [abc, 42.0]", "commit",
                    "begin", "INSERT HR.DEPT [7.0]", "commit", "begin", "INSERT HR.EMP [ghi, 8.0]", "commit"),
                    Recorder.events);
        } finally {
            // Shut down in finally so the factory is closed even when an assertion fails.
            factory.shutdown();
        }
    }

    @Test
    void recordKeepsNumericBytesAndItsOwnUserTokens() throws Exception {
        // User tokens go only into the record written next, because TrailBytes clears them after
        // each record, so the second record has none.
        final Path trail = new TrailBytes()
                .userTokens("A", "1", "KEY", "value")
                .record(TrailBytes.INSERT, TrailBytes.WHOLE, 'A', "HR.EMP", 1, ascii(0, "abc"), bigint(1, 42))
                .record(TrailBytes.INSERT, TrailBytes.WHOLE, 'A', "HR.EMP", 1, ascii(0, "def"), bigint(1, 8))
                .writeTo(dir.resolve("tr000000"));
        final DefgenDataSourceMetaData meta = new DefgenDataSourceMetaData(
                Files.writeString(dir.resolve("emp.def"), SOURCEDEFS).toFile());
        try (FileInputStream in = new FileInputStream(trail.toFile())) {
            final TrailRecord first = new TrailRecord();
            // loadRecord reads one record and leaves the stream at the next one, so the second
            // call on the same stream reads the second record.
            first.loadRecord(List.of(in), meta);
            // The bigint column keeps its raw bytes: getBinary gives the 8 big-endian bytes
            // TrailBytes wrote for 42.
            assertArrayEquals(ByteBuffer.allocate(8).putLong(42).array(), first.getColumn(1).getAfter().getBinary());
            assertEquals("1", first.getUserToken("A").getValue());
            assertEquals("value", first.getUserToken("KEY").getValue());
            final TrailRecord second = new TrailRecord();
            second.loadRecord(List.of(in), meta);
            assertEquals("def", second.getColumn(0).getAfterValue());
            // Tokens of the first record must not carry over to the second.
            assertNull(second.getUserToken("A"));
        } finally {
            meta.close();
        }
    }

    @Test
    void dataImageWithoutCompressionOrColumnsPrints() {
        // With null compression and no columns a DataImage2 must still print, showing Unknown for
        // compression; WHOLE is the transaction indicator passed in.
        assertTrue(new TrailRecord.DataImage2(null, TrailBytes.WHOLE).toString()
                .startsWith("Transaction: WHOLE Compression: Unknown"));
    }

    @Test
    void dumpPrintsEachRecord() throws Exception {
        twoTransactions().writeTo(dir.resolve("tr000000"));
        final TrailDataSourceFactory factory = factory();
        // System.out is swapped to capture dump's output, and restored in finally before shutdown.
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            final TrailDataSource ds = (TrailDataSource) factory.getDataSource();
            // Set only after getDataSource, so only dump's output is captured.
            System.setOut(new PrintStream(printed, true));
            ds.dump();
        } finally {
            System.setOut(stdout);
            factory.shutdown();
        }
        final String text = printed.toString();
        // Four records in all; the update's time is 2 seconds after the epoch, as TrailBytes wrote
        // it.
        assertTrue(text.contains("*** TOTAL: 4 records"), text);
        assertTrue(text.contains("IO type: UPDATE_FIELDCOMP(15)  IO time: 1970-01-01T00:00:02Z"), text);
        // With limit -1 split keeps trailing empty parts, so the part count minus one is the
        // number of times "Table: HR.EMP" occurs, one per record.
        assertEquals(4, text.split("Table: HR.EMP", -1).length - 1, text);
    }

    @Test
    void parsesSourcedefsFile() throws Exception {
        final DefgenDataSourceMetaData meta = new DefgenDataSourceMetaData(
                Files.writeString(dir.resolve("emp.def"), SOURCEDEFS).toFile());
        final TableMetaData emp = meta.getTableMetaData(new TableName("HR.EMP"));
        // Closed before emp is read: the table metadata is expected to stay usable after its
        // source closes.
        meta.close();
        final ColumnMetaData name = emp.getColumnMetaData(0);
        final ColumnMetaData id = emp.getColumnMetaData(1);
        assertEquals("NAME", name.getOriginalColumnName());
        // NAME should read as non-nullable variable ASCII and ID as a nullable signed 64-bit key,
        // matching the columns TrailBytes encodes.
        assertEquals(DsType.GGType.GG_ASCII_V, name.getDataType().getGGDataType());
        assertFalse(name.isNullable());
        assertEquals("ID", id.getOriginalColumnName());
        assertEquals(DsType.GGType.GG_64BIT_S, id.getDataType().getGGDataType());
        assertTrue(id.isNullable());
        assertTrue(id.isKeyCol());
    }

    @Test
    void secondBeginWhileTransactionOpenStopsReading() throws Exception {
        // Two BEGIN records in a row: the second arrives while the first transaction is still
        // open.
        new TrailBytes()
                .record(TrailBytes.INSERT, TrailBytes.BEGIN, 'A', "HR.EMP", 1, ascii(0, "abc"), bigint(1, 42))
                .record(TrailBytes.INSERT, TrailBytes.BEGIN, 'A', "HR.EMP", 1, ascii(0, "def"), bigint(1, 7))
                .writeTo(dir.resolve("tr000000"));
        final TrailDataSourceFactory factory = factory();
        try {
            // Reading is expected to stop with TrailException after the first record was delivered
            // and with no commit sent.
            assertThrows(TrailException.class, factory::getDataSource);
            assertEquals(List.of("begin", "INSERT HR.EMP [abc, 42.0]"), Recorder.events);
        } finally {
            factory.shutdown();
        }
    }

    @Test
    void dumpReaderRejectsBadRecords() throws Exception {
        // One valid record with a single ASCII column; each case below alters a copy of it.
        final byte[] good = new TrailBytes()
                .record(TrailBytes.INSERT, TrailBytes.WHOLE, 'A', "HR.EMP", 1, ascii(0, "abc")).bytes();

        final byte[] notG = good.clone();
        // Replacing the first byte removes the 'G' token; the message gives it as 71, the ASCII
        // code of G.
        notG[0] = 'X';
        assertTrue(readFirstRecord(notG).getMessage().startsWith("Expected Record to begin with 71[G] token"));

        final byte[] badEnd = good.clone();
        // The last byte is the low byte of the trailing 'Z' length, so adding one makes the end
        // length one more than the start length; the message shows both.
        badEnd[badEnd.length - 1]++;
        assertTrue(readFirstRecord(badEnd).getMessage()
                .startsWith("Mismatched lengths (" + good.length + " <> " + (good.length + 1) + ")"));
    }

    /**
     * Writes the bytes as the first trail file and reads one record with
     * TrailDataSource.Util.readRecord through a TrailInputStream on the directory and prefix tr,
     * returning the GGException it must raise.
     */
    private GGException readFirstRecord(byte[] trail) throws Exception {
        Files.write(dir.resolve("tr000000"), trail);
        try (TrailInputStream in = new TrailInputStream(dir.toString(), "tr")) {
            return assertThrows(GGException.class, () -> TrailDataSource.Util.readRecord(in));
        }
    }
}
