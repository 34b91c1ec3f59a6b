/*
 * Runs the HeartbeatReader command line in a child JVM from a temporary home, on heartbeat JSON
 * files or a properties file that each test writes first. reader() splits a command on single
 * spaces into the program arguments. record() builds a latest-record JSON whose replicat timestamp
 * is lagMillis after the heartbeat, which sets the lag the reader prints. Because the printed age
 * depends on the current time, the LAG tests match lines with regular expressions. OpenFiles runs
 * the same entry point, then counts the process's open descriptors on the properties file.
 */
package oracle.goldengate.datasource.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HeartbeatReader command line, run as a user runs it from the home directory, on heartbeat
 * files and properties made for each command.
 */
class HeartbeatReaderTest {
  private static final long HOUR = Duration.ofHours(1).toMillis();

  @TempDir
  Path dir;
  private HeartbeatHome home;

  @BeforeEach
  void setUp() throws Exception {
    home = new HeartbeatHome(dir);
  }

  @Test
  void lagPrintsLagAndAgeOfEveryGroup() throws Exception {
    // 51 hours ago prints as an age of "2d 3h", and a lag of 62,050 ms prints as "1m 2.050s".
    long beat = System.currentTimeMillis() - 51 * HOUR;
    home.write("dirtmp/REPHB-hb.json", record("REPHB", beat, 62_050));
    home.write("dirtmp/REPB2-hb.json", record("REPB2", beat, 500));
    // Dropping remoteDatabase from the JSON makes that column print as "null".
    home.write("dirtmp/REPB3-hb.json", record("REPB3", beat, 500).replace("\"remoteDatabase\":\"ORCL\",", ""));

    String out = reader("LAG");

    assertTrue(out.startsWith("Lag Information From Heartbeat Table\nLAG "), out);
    // The age's seconds vary between runs, so they are matched with \d+.
    assertFind("\n1m 2\\.050s +2d 3h \\d+\\.\\d{3}s +ORCL +BigData +EXTHB ==> REPHB +\n", out);
    assertFind("\n0\\.500s +2d 3h \\d+\\.\\d{3}s +ORCL +BigData +EXTHB ==> REPB2 +\n", out);
    assertFind("\n0\\.500s +2d 3h \\d+\\.\\d{3}s +null +BigData +EXTHB ==> REPB3 +\n", out);
  }

  @Test
  void lagOfGroupWithHistorySummarisesEachDay() throws Exception {
    long beat = System.currentTimeMillis() - 2 * HOUR;
    home.write("dirtmp/REPHB-hb.json", record("REPHB", beat, 1_000));
    // A history file holds a records array for one day; 1,000 and 3,500 ms give a minimum of
    // 1.000s, an average of 2.250s and a maximum of 3.500s.
    home.write("dirtmp/REPHB-hb-2024-05-01.json",
        "{\"records\":[" + record("REPHB", beat, 1_000) + "," + record("REPHB", beat, 3_500) + "]}");
    home.write("dirtmp/REPHB-hb-2024-05-02.json", "{\"records\":[" + record("REPHB", beat, 500) + "]}");

    // The group is given in lower case, and the output is expected to show REPHB.
    String out = reader("LAG rephb HISTORY");

    assertFind("\n1\\.000s +2h \\d+\\.\\d{3}s +ORCL +BigData +EXTHB ==> REPHB +\n", out);
    assertFind("\nLag History\nDATE +MIN +AVG +MAX +\n", out);
    assertFind("\n2024-05-01 +1\\.000s +2\\.250s +3\\.500s +\n", out);
    assertFind("\n2024-05-02 +0\\.500s +0\\.500s +0\\.500s +\n", out);
  }

  @Test
  void infoAddAlterDeleteKeepTheProperties() throws Exception {
    // No properties file exists yet.
    assertEquals("Heartbeat Properties do not exist.\n", reader("INFO HEARTBEATTABLE"));

    // Splitting on spaces leaves commas attached to tokens such as "HEARTBEATTABLE," and "30,",
    // which the reader has to parse.
    String out = reader("ADD HEARTBEATTABLE, FREQUENCY 30, RETENTION_TIME 7");
    assertTrue(out.startsWith("Heartbeat table is now enabled.\n"), out);
    assertTrue(out.contains("heartbeat.enabled=true\nheartbeat.frequency=30\nheartbeat.retention_time=7\n"), out);
    assertEquals("30", properties().getProperty("heartbeat.frequency"));

    // Here the comma arrives as a token of its own.
    out = reader("ALTER HEARTBEATTABLE , PURGE_FREQUENCY 2");
    assertTrue(out.startsWith("Heartbeat table has been Altered.\n"), out);
    assertEquals("2", properties().getProperty("heartbeat.purge.frequency"));

    out = reader("INFO HEARTBEATTABLE");
    // INFO also lists heartbeat.db.name=BigData, although no command set it.
    assertTrue(out.contains("heartbeat.enabled=true\nheartbeat.frequency=30\nheartbeat.retention_time=7\n"
        + "heartbeat.purge.frequency=2\nheartbeat.db.name=BigData\n"), out);

    // DELETE only sets enabled to false and keeps the other properties.
    assertEquals("Heartbeat Table is now Disabled.\n", reader("DELETE HEARTBEATTABLE"));
    assertEquals("false", properties().getProperty("heartbeat.enabled"));
    assertEquals("7", properties().getProperty("heartbeat.retention_time"));
  }

  @Test
  void addLeavesNoHandleOnThePropertiesFile() throws Exception {
    // The descriptor check needs /proc/self/fd, so the test is skipped where it does not exist.
    assumeTrue(Files.isDirectory(Path.of("/proc/self/fd")));

    String out = home.run(OpenFiles.class, "ADD", "HEARTBEATTABLE");
    // The count after the command must be zero.
    assertTrue(out.startsWith("Heartbeat table is now enabled.\n") && out.endsWith("\nopen 0\n"), out);
  }

  @Test
  void deleteEntryRemovesTheGroupsFiles() throws Exception {
    long beat = System.currentTimeMillis();
    home.write("dirtmp/REPHB-hb.json", record("REPHB", beat, 1));
    home.write("dirtmp/REPHB-hb-2024-05-01.json", "{\"records\":[]}");
    home.write("dirtmp/REPB2-hb.json", record("REPB2", beat, 1));

    // The lower-case group removes both REPHB files and leaves REPB2's file alone.
    assertEquals("Heartbeat File Entries for REPHB has Been Removed, 2 Files Deleted.\n",
        reader("DELETE HEARTBEATENTRY rephb"));
    assertFalse(Files.exists(home.path("dirtmp/REPHB-hb.json")));
    assertFalse(Files.exists(home.path("dirtmp/REPHB-hb-2024-05-01.json")));
    assertTrue(Files.exists(home.path("dirtmp/REPB2-hb.json")));
  }

  @Test
  void noOrUnknownCommandPrintsUsage() throws Exception {
    String usage = "\tValid Commands Are: \n\tLAG, ADD HEARTBEATTABLE, ALTER HEARTBEATTABLE and INFO HEARTBEATTABLE\n";
    // An empty command passes no arguments, and an unknown first word is rejected.
    assertEquals("Invalid Number of Command Arguments.\n" + usage, reader(""));
    assertEquals("Invalid Command 'SHOW' specified.\n" + usage, reader("SHOW LAG"));
  }

  @Test
  void addRefusedWhenAlreadyEnabled() throws Exception {
    home.write("dirprm/heartbeat.properties", "heartbeat.enabled=true\nheartbeat.frequency=60\n");

    assertEquals("Heartbeat Properties Already Exist, Use 'ALTER HEARTBEATTABLE' to modify the properties.\n",
        reader("ADD HEARTBEATTABLE, FREQUENCY 5"));
    // The refused ADD leaves the file byte for byte as it was.
    assertEquals("heartbeat.enabled=true\nheartbeat.frequency=60\n", home.read("dirprm/heartbeat.properties"));
  }

  @Test
  void addRefusesSegmentOfMoreThanOneKeyAndValue() throws Exception {
    // A segment between commas that holds two key/value pairs is rejected before any properties
    // file is written.
    assertEquals("Invalid Property Segment 'FREQUENCY 30 RETENTION_TIME 7 ' Specified, Ensure Properties are "
        + "delimited with a Comma.\n", reader("ADD HEARTBEATTABLE, FREQUENCY 30 RETENTION_TIME 7"));
    assertFalse(Files.exists(home.path("dirprm/heartbeat.properties")));
  }

  private String reader(String command) throws Exception {
    // "".split(" ") would give one empty argument, so an empty command becomes an empty array.
    return home.run(HeartbeatReader.class, command.isEmpty() ? new String[0] : command.split(" "));
  }

  private Properties properties() throws Exception {
    Properties props = new Properties();
    try (Reader in = Files.newBufferedReader(home.path("dirprm/heartbeat.properties"))) {
      props.load(in);
    }
    return props;
  }

  /** A heartbeat record as the capture writes it, written lagMillis after the heartbeat. */
  private static String record(String group, long beatMillis, long lagMillis) {
    // getDateTime turns millis into the string form the capture writes, and the keys must match
    // the JSON property names the reader expects.
    return "{\"localDatabase\":\"BigData\",\"heartbeatTimestamp\":\"" + HeartbeatManager.getDateTime(beatMillis)
        + "\",\"remoteDatabase\":\"ORCL\",\"incomingExtract\":\"EXTHB\",\"outgoingReplicat\":\"" + group
        + "\",\"outgoingReplicatTs\":\"" + HeartbeatManager.getDateTime(beatMillis + lagMillis) + "\"}";
  }

  /** Runs the command line, then prints how many open descriptors of this process name the properties file. */
  public static final class OpenFiles {
    public static void main(String[] args) throws Exception {
      HeartbeatReader.main(args);
      // Each entry is a symbolic link to whatever the descriptor is open on.
      try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
        System.out.println("open " + fds.filter(fd -> {
          try {
            // Path.endsWith compares whole name elements, so only a file named exactly
            // heartbeat.properties counts.
            return Files.readSymbolicLink(fd).endsWith("heartbeat.properties");
          } catch (IOException e) {
            // A descriptor closed between listing and reading is not counted.
            return false;
          }
        }).count());
      }
    }
  }

  private static void assertFind(String regex, String out) {
    // find() lets the pattern match anywhere in the output, and the message is built only on
    // failure.
    assertTrue(Pattern.compile(regex).matcher(out).find(), () -> regex + " in\n" + out);
  }
}
