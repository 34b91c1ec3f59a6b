/*
 * Runs Host in a child JVM inside a temporary home, where it feeds heartbeat-table records to the
 * userexit data source that DataSourceLauncher builds. The test then reads back the JSON files the
 * capture wrote, using Jackson. setUp writes the source and heartbeat properties the launcher and
 * capture read from the working directory. The tests check the latest-record file, today's history
 * file, purging by file age, and that a record whose position is earlier than the last saved one
 * is not stored.
 */
package oracle.goldengate.datasource.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.goldengate.datasource.DataSourceLauncher;
import oracle.goldengate.datasource.UserExitDataSource;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Heartbeat capture: the host's heartbeat-table records, handed to the userexit source the
 * launcher builds, land in dirtmp/GROUPNAME-hb.json and the day's history file; old history is
 * purged.
 */
class HeartbeatCaptureTest {
  /**
   * One Jackson mapper deserialises both record types.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  @TempDir
  Path dir;
  private HeartbeatHome home;

  @BeforeEach
  void setUp() throws Exception {
    // Creates dirprm and dirtmp; the properties below are read from there by the child process.
    home = new HeartbeatHome(dir);
    home.write("datasource.properties", "gg.source=userexit\ngg.checkpoint=java\n");
    // The retention value sits between the ages of the two history files made by the first test,
    // and HBDB is what assertRecord expects as the local database.
    home.write("dirprm/heartbeat.properties", "heartbeat.retention_time=30\nheartbeat.db.name=HBDB\n");
  }

  @Test
  void writesLatestAndHistoryAndPurgesOldHistory() throws Exception {
    // Both file names carry old dates, but only the file with a modification time 40 days back is
    // expected to be purged, so the purge goes by modification time, not by name.
    Path old = Files.createFile(home.path("dirtmp/REPHB-hb-2020-01-01.json"));
    old.toFile().setLastModified(System.currentTimeMillis() - Duration.ofDays(40).toMillis());
    Path kept = Files.createFile(home.path("dirtmp/REPHB-hb-2020-01-02.json"));
    kept.toFile().setLastModified(System.currentTimeMillis() - Duration.ofDays(10).toMillis());

    // One record at seq 5, rba 100.
    home.run(Host.class, "5/100|ORCL|EXTHB|2024-05-01 10:00:00.123456789");

    // REPHB comes from the GROUPNAME that HeartbeatHome passes to the child JVM.
    assertRecord(mapper.readValue(home.path("dirtmp/REPHB-hb.json").toFile(), HeartbeatRecord.class), "ORCL");
    HeartbeatHistoryRecord history = mapper.readValue(home.path("dirtmp/REPHB-hb-" + today() + ".json").toFile(),
        HeartbeatHistoryRecord.class);
    assertEquals(1, history.getRecords().size());
    assertRecord(history.getRecords().get(0), "ORCL");
    assertFalse(Files.exists(old));
    assertTrue(Files.exists(kept));
  }

  @Test
  void recordOlderThanLastSavedPositionIsNotSaved() throws Exception {
    // 4/900 has a lower seq and 5/99 a lower rba than 5/100, so neither should replace the first
    // record or be added to the history.
    home.run(Host.class, "5/100|ORCL|EXTHB|2024-05-01 10:00:00.123456789", "4/900|OLD1|EXTHB|2024-05-01 10:01:00",
        "5/99|OLD2|EXTHB|2024-05-01 10:02:00");

    assertRecord(mapper.readValue(home.path("dirtmp/REPHB-hb.json").toFile(), HeartbeatRecord.class), "ORCL");
    assertEquals(1, mapper.readValue(home.path("dirtmp/REPHB-hb-" + today() + ".json").toFile(),
        HeartbeatHistoryRecord.class).getRecords().size());
  }

  /**
   * Checks the captured values plus the fields the capture fills in itself: the group as replicat,
   * HBDB from the properties, and a write time within a minute of now.
   */
  private static void assertRecord(HeartbeatRecord rec, String remoteDatabase) {
    assertEquals(remoteDatabase, rec.getRemoteDatabase());
    assertEquals("EXTHB", rec.getIncomingExtract());
    assertEquals("2024-05-01 10:00:00.123456789", rec.getHeartbeatTimestamp());
    assertEquals("REPHB", rec.getOutgoingReplicat());
    assertEquals("HBDB", rec.getLocalDatabase());
    long written = HeartbeatManager.convertDateTime(rec.getOutgoingReplicatTs());
    assertTrue(Math.abs(System.currentTimeMillis() - written) < 60_000, rec.getOutgoingReplicatTs());
  }

  private static LocalDate today() {
    // Uses the child JVM's zone, so the date matches the history file name the capture chose.
    return LocalDate.now(ZoneId.of(HeartbeatHome.ZONE));
  }

  /**
   * The host's part: for each argument "seq/rba|REMOTE_DATABASE|INCOMING_EXTRACT|HEARTBEAT_TIMESTAMP"
   * the column values of a heartbeat-table record, then createHeartbeat, and the same for
   * createHeartbeatHistory. It stays up past the first run of the purge task.
   */
  public static final class Host {
    public static void main(String[] args) throws Exception {
      // No arguments; the launcher reads datasource.properties from the working directory.
      DataSourceLauncher launcher = new DataSourceLauncher(new String[0]);
      UserExitDataSource ds = (UserExitDataSource) launcher.getDataSource();
      // The three columns, in the order the values are supplied.
      TableMetaData t = ds.newTableMetaData("GG.GG_HEARTBEAT", false, new ColumnMetaData[] {
          new ColumnMetaData("REMOTE_DATABASE", 0), new ColumnMetaData("INCOMING_EXTRACT", 1),
          new ColumnMetaData("HEARTBEAT_TIMESTAMP", 2) });
      for (String arg : args) {
        // The pipe is escaped because split takes a regular expression.
        String[] v = arg.split("\\|");
        String[] pos = v[0].split("/");
        long seq = Long.parseLong(pos[0]);
        long rba = Long.parseLong(pos[1]);
        // Each argument is sent twice, first as a heartbeat and then as a history record, and
        // column values are set again before each call.
        for (boolean history : new boolean[] { false, true }) {
          for (int i = 0; i < 3; i++) {
            ds.createColumnValue(i, v[i + 1], null, null, null, true, false, i, 3);
          }
          if (history) {
            ds.createHeartbeatHistory(t, 5, 0L, seq, rba, seq, rba + 100, (short) 3, null, null);
          } else {
            ds.createHeartbeat(t, 5, 0L, seq, rba, seq, rba + 100, (short) 3, null, null);
          }
        }
      }
      Thread.sleep(1500);
      // Shuts the data source down before the JVM exits.
      launcher.shutdown();
    }
  }
}
