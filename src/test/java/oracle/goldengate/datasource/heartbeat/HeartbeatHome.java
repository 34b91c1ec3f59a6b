package oracle.goldengate.datasource.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A home directory with dirprm/ and dirtmp/, and a JVM run in it: the heartbeat files and
 * properties are found relative to the working directory, and the properties are read once per
 * process.
 */
final class HeartbeatHome {
  static final String GROUP = "REPHB";
  /**
   * The zone is not UTC, so a date taken in the wrong zone can differ from the local day.
   */
  static final String ZONE = "Asia/Kolkata";

  private final Path dir;

  HeartbeatHome(Path dir) throws IOException {
    this.dir = dir;
    Files.createDirectories(dir.resolve("dirprm"));
    Files.createDirectories(dir.resolve("dirtmp"));
  }

  Path path(String name) {
    return dir.resolve(name);
  }

  void write(String name, String text) throws IOException {
    Files.writeString(dir.resolve(name), text);
  }

  String read(String name) throws IOException {
    return Files.readString(dir.resolve(name));
  }

  /**
   * Runs a main class in this directory with GROUPNAME set, in a time zone other than UTC.
   *
   * @return what it printed on standard output
   */
  String run(Class<?> main, String... args) throws IOException, InterruptedException {
    // The child uses the same java binary and class path as the test.
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-DGROUPNAME=" + GROUP, "-Duser.timezone=" + ZONE, main.getName()));
    cmd.addAll(List.of(args));
    // stderr goes to a file, so an unread error pipe cannot block the child.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(Redirect.to(path("stderr.log").toFile()))
        .start();
    // stdout is drained before waitFor, so a full output pipe cannot stall the child.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // On failure, the message shows both outputs.
    assertEquals(0, rc, out + read("stderr.log"));
    return out;
  }
}
