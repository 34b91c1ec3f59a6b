/*
 * Exercises UserExitDataSource without the launcher. start() builds a DataSourceConfig from
 * key/value pairs, wraps the source so every status report is collected, registers the shared
 * RecordingHandler as rec and defines HR.EMP; op() then feeds column values and one operation as
 * the host does, advancing rba by 10 each time, and the tests check what the handler recorded. The
 * after-each hook closes the source unless a test already closed it and set it to null.
 */
package oracle.goldengate.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.test.DsTestUtils;
import oracle.goldengate.util.GGException;

import host.RecordingHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the user-exit path beyond plain delivery: the statistics report, live property
 * updates, operation aggregation and sample data. The host's calls are made on a
 * UserExitDataSource with a RecordingHandler, as the factory joins them.
 */
class UserExitJobsTest {
  /**
   * Operation type codes passed to createOperation.
   */
  private static final int DELETE = 3, INSERT = 5, UPDATE = 15;
  /**
   * Transaction state codes passed as the operation's txState.
   */
  private static final short BEGIN = 0, MIDDLE = 1, END = 2, WHOLE = 3;

  /**
   * Not final, so a test can put a subclass here before start() registers it.
   */
  private RecordingHandler handler = new RecordingHandler();
  /**
   * Copy-on-write because the reporter thread can add reports while the test reads the list.
   */
  private final List<String> reports = new CopyOnWriteArrayList<>();
  private DataSourceConfig conf;
  private UserExitDataSource ds;
  private TableMetaData emp;
  /**
   * The first operation starts at 100 and each op() moves on by 10, so three operations run
   * 100-110, 110-120 and 120-130.
   */
  private long rba = 100;

  /** Starts a source with the handler "rec" on the given properties (key, value, ...). */
  private void start(String... props) {
    conf = new DataSourceConfig();
    // props must hold an even number of entries, each key followed by its value.
    for (int i = 0; i < props.length; i += 2) {
      conf.setProperty(props[i], props[i + 1]);
    }
    ds = new UserExitDataSource(conf, new DsMetaData()) {
      @Override
      public String getStatusReport() {
        String report = super.getStatusReport();
        reports.add(report);
        return report;
      }
    };
    handler.setName("rec");
    handler.setQuiet(true);
    ds.addDataSourceListener(handler);
    ds.start();
    emp = ds.newTableMetaData("HR.EMP", false,
        new ColumnMetaData[] { new ColumnMetaData("ID", 0, true), new ColumnMetaData("NAME", 1) });
  }

  /** One operation on HR.EMP as the host sends it; a null name leaves the column out. */
  private void op(int type, String id, String name, short txState) {
    if (type == DELETE) {
      // A delete carries only the before value of ID; other types carry after values.
      ds.createColumnValue(0, null, null, id, null, false, true, 0, 2);
    } else {
      ds.createColumnValue(0, id, null, null, null, true, false, 0, 2);
      if (name != null) {
        ds.createColumnValue(1, name, null, null, null, true, false, 1, 2);
      }
    }
    // Seqno 1 with the current rba as start position and rba+10 as end.
    ds.createOperation(emp, type, 0L, 1, rba, 1, rba + 10, txState, null, null);
    rba += 10;
  }

  private void op(int type, String id, String name) {
    // Defaults to MIDDLE when no state is given.
    op(type, id, name, MIDDLE);
  }

  @AfterEach
  void close() {
    if (ds != null) {
      ds.close();
    }
  }

  @Test
  void pendingOpGroupIsReadyAfterTheTimeLimitWithoutNewOperations() throws InterruptedException {
    start();
    // Right after the insert a check with a position answers false; after 100 ms with no new
    // operations the no-argument check answers true.
    PendingOpGroup group = new PendingOpGroup(ds.stats, 10, 50);
    op(INSERT, "1", "Ann");
    assertFalse(group.updateCheckpointReadyStatus(GGTranID.getID(1, 100)));
    Thread.sleep(100);
    assertTrue(group.updateCheckpointReadyStatus());
  }

  @Nested
  class StatusReport {
    @Test
    void reportCountsWhatWentThroughAtReportTimeAndAtClose() throws InterruptedException {
      // Two transactions follow: a BEGIN/END pair and a WHOLE delete, three operations in all.
      start("gg.report.time", "1sec");
      op(INSERT, "1", "Ann", BEGIN);
      op(UPDATE, "1", "Bea", END);
      ds.commitTx();
      op(DELETE, "1", null, WHOLE);
      ds.commitTx();
      int before = reports.size();
      // Waits up to 3 seconds, 30 times 100 ms, for the first periodic report.
      for (int i = 0; i < 30 && reports.size() == before; i++) {
        Thread.sleep(100);
      }
      // Closing adds one more report, so exactly two follow the baseline and both must show the
      // same totals.
      ds.close();
      ds = null;
      assertEquals(before + 2, reports.size());
      for (String report : reports.subList(before, before + 2)) {
        assertTrue(report.contains("Transactions: received=2, sent=2,"), report);
        assertTrue(report.contains("Operations: received=3, sent=3,"), report);
        assertTrue(report.contains("begin=1, middle=0, end=1, whole=1"), report);
        assertTrue(report.contains("tables=1, columns=2"), report);
        assertTrue(report.contains("rec: operations=3, commits=2"), report);
      }
    }

    @Test
    void closeEndsTheReporterThread() throws InterruptedException {
      // DataSourceReporter threads already alive form the baseline, so only the one this source
      // starts is checked.
      Set<Thread> before = reporterThreads();
      start("gg.report.time", "1sec");
      Set<Thread> reporter = reporterThreads();
      reporter.removeAll(before);
      assertEquals(1, reporter.size());
      ds.close();
      ds = null;
      Thread thread = reporter.iterator().next();
      // Gives the thread up to one second to end after close.
      thread.join(1000);
      assertFalse(thread.isAlive());
    }

    private Set<Thread> reporterThreads() {
      return Thread.getAllStackTraces().keySet().stream()
          .filter(t -> t.getName().equals("DataSourceReporter")).collect(Collectors.toSet());
    }
  }

  @Nested
  class PropertyUpdates {
    @Test
    void txModeAppliesAChangedHandlerPropertyAtTheNextCommitOnly() {
      start("gg.propertyApply", "tx");
      // Set directly before any operation; the property changed below reaches the same handler
      // through its name rec.
      handler.setLabel("old ");
      op(INSERT, "1", "Ann");
      conf.setProperty("gg.handler.rec.label", "new ");
      op(INSERT, "2", "Bea");
      ds.commitTx();
      op(INSERT, "3", "Cid");
      // The second operation of the open transaction and its commit keep the old label; the new
      // one shows only after the commit.
      assertEquals(List.of("old INSERT HR.EMP [1, Ann]", "old INSERT HR.EMP [2, Bea]", "old commit",
          "new INSERT HR.EMP [3, Cid]"), handler.events);
    }

    @Test
    void opModeAppliesItAtTheNextOperation() {
      start("gg.propertyApply", "op");
      handler.setLabel("old ");
      // Changed before the first operation, yet the new label shows only from the second.
      conf.setProperty("gg.handler.rec.label", "new ");
      op(INSERT, "1", "Ann");
      op(INSERT, "2", "Bea");
      assertEquals(List.of("old INSERT HR.EMP [1, Ann]", "new INSERT HR.EMP [2, Bea]"), handler.events);
    }
  }

  @Nested
  class Aggregation {
    private void startAggregating(String... props) {
      // Set before start(), which registers the handler.
      handler.setTargetMode(true);
      String[] all = new String[props.length + 2];
      all[0] = "gg.aggregate.operations";
      all[1] = "true";
      // The extra properties follow the aggregation switch.
      System.arraycopy(props, 0, all, 2, props.length);
      start(all);
    }

    private List<String> merged() {
      return handler.events.stream().filter(e -> e.startsWith("merged")).toList();
    }

    @Test
    void insertThenUpdateOfOneKeyReachProcessOpAsOneInsertThenRollAction() {
      startAggregating();
      op(INSERT, "1", "Ann");
      op(UPDATE, "1", "Bea");
      op(INSERT, "2", "Cid");
      ds.commitTx();
      // In aggregation mode a commit alone delivers nothing; the flush hands operations over.
      assertTrue(handler.events.isEmpty());
      ds.flush();
      // Insert then update of key 1 merge into one insert holding the update's value, so three
      // operations become two, a gain of 1; the checkpoint is 1/130, the end of the third
      // operation.
      assertEquals(List.of("merged INSERT HR.EMP [1, Bea]", "merged INSERT HR.EMP [2, Cid]",
          "flush checkpoint=1/130 gain=1"), handler.events);
      assertEquals(GGTranID.getID(1, 130), ds.getAsyncCheckpoint());
    }

    @Test
    void deleteAfterInsertLeavesNothing() {
      startAggregating();
      op(INSERT, "1", "Ann");
      op(DELETE, "1", null);
      op(INSERT, "2", "Cid");
      ds.flush();
      // Insert then delete of key 1 cancel out.
      assertEquals(List.of("merged INSERT HR.EMP [2, Cid]"), merged());
    }

    @Test
    void countFlushHandsOverAtTheCount() {
      startAggregating("gg.aggregate.operations.flush.count", "2");
      op(INSERT, "1", "Ann");
      op(UPDATE, "1", "Bea");
      assertTrue(handler.events.isEmpty());
      op(INSERT, "2", "Cid");
      // Nothing arrives after two operations on one key; the third operation makes both keys
      // arrive.
      assertEquals(List.of("merged INSERT HR.EMP [1, Bea]", "merged INSERT HR.EMP [2, Cid]"), merged());
    }

    @Test
    void timedFlushHandsOverAfterTheInterval() throws InterruptedException {
      startAggregating("gg.aggregate.operations.flush.interval", "100");
      op(INSERT, "1", "Ann");
      // Polls up to one second, 50 times 20 ms, with no flush call.
      for (int i = 0; i < 50 && handler.events.isEmpty(); i++) {
        Thread.sleep(20);
      }
      assertEquals(List.of("merged INSERT HR.EMP [1, Ann]"), merged());
    }

    @Test
    void aThrowingProcessOpAbendsAndCheckpointsAtTheFailedOperation() {
      handler = new RecordingHandler() {
        @Override
        public GGDataSource.Status processOp(Tx tx, Op op) {
          // Every processOp call fails.
          throw new IllegalStateException("target down");
        }
      };
      startAggregating();
      op(INSERT, "1", "Ann");
      op(INSERT, "2", "Bea");
      assertThrows(GGException.class, ds::flush);
      // The checkpoint stays at 1/100, the start of the first operation processOp failed on.
      assertEquals(GGTranID.getID(1, 100), ds.getAsyncCheckpoint());
    }

    @Test
    void pastTheLruCacheLimitNoOperationIsLost() {
      // The cache holds 3 entries while 10 distinct keys arrive.
      startAggregating("gg.aggregate.operations.lrucache.limit", "3");
      for (int i = 0; i < 10; i++) {
        op(INSERT, "" + i, "n" + i);
      }
      op(UPDATE, "0", "changed");
      ds.flush();
      List<String> merged = merged();
      assertEquals(10, merged.size());
      // Key 0 was past the limit when its update arrived, yet all 10 keys come out and key 0
      // carries the updated value.
      assertTrue(merged.contains("merged INSERT HR.EMP [0, changed]"), merged.toString());
    }
  }

  @Nested
  class SampleData {
    @Test
    void launcherFeedsSampleTransactionsToTheHandler() {
      System.setProperty("gg.home", "samples");
      System.setProperty("oracle.goldengate.conf", "recording.properties");
      DataSourceLauncher launcher = new DataSourceLauncher(new String[0]);
      try {
        // Two sample transactions yield 8 events: the first commit sits at index 3 and the second
        // transaction's first update at index 4.
        launcher.generateTestData(2);
        RecordingHandler rec = (RecordingHandler) launcher.getDataSource().getDataSourceListeners().get(0);
        assertEquals(8, rec.events.size());
        assertEquals("UPDATE Schema.SomeTable [after val 1:1, after val 1:1]", rec.events.get(0));
        assertEquals("commit", rec.events.get(3));
        assertEquals("UPDATE Schema.SomeTable [after val 1:4, after val 1:4]", rec.events.get(4));
      } finally {
        launcher.shutdown();
        // Both properties are cleared so later tests do not read this sample configuration.
        System.clearProperty("oracle.goldengate.conf");
        System.clearProperty("gg.home");
      }
    }

    @Test
    void dsTestUtilsMainRunsOnItsShippedProperties() {
      // main runs on its own properties; the default config names output.xml as its output file.
      DsTestUtils.main(new String[0]);
      assertEquals("output.xml", new DsTestUtils().getDefaultConfig().getOutputFilename());
    }
  }
}
