/*
 * Checks several utility rules: Convert's parsing of times, names, lists and maps, and
 * PropertyWrapper's strict setting of bean properties under a prefix. It also covers class path
 * additions at runtime through ConfigClassPath, DateString's text round trip and the conversion of
 * Julian microseconds to an Instant. Only the class path test changes the thread's context class
 * loader, and it restores it in finally.
 */
package oracle.goldengate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilRulesTest {

  /** A bean with typed setters, as a handler has. */
  public static class Bean {
    int count;
    String mode;

    public void setCount(int count) {
      this.count = count;
    }

    public void setMode(String mode) {
      this.mode = mode;
    }
  }

  /**
   * Turns its first argument into text; it serves as both key and value factory for stringToMap.
   */
  private static final Util.Factory<String> TEXT = new Util.Factory<String>() {
    @Override
    public String create(Object... args) {
      return args[0].toString();
    }
  };

  @Test
  void parseTimeGivesMillisecondsInUnits() {
    // Units are matched without regard to case, with blanks trimmed, and both short and long unit
    // names count.
    assertEquals(3_600_000L, Convert.parseTime("1hr", Units.TIME.ms));
    assertEquals(30_000L, Convert.parseTime(" 30 SEC ", Units.TIME.ms));
    assertEquals(120_000L, Convert.parseTime("2minutes", Units.TIME.ms));
    assertEquals(86_400_000L, Convert.parseTime("1d", Units.TIME.ms));
    // 500 microseconds comes out as 0 milliseconds.
    assertEquals(0L, Convert.parseTime("500us", Units.TIME.ms));
    // A bare number takes the unit passed in, but the result is still milliseconds: 3000 in ms
    // stays 3000, and 2 in seconds gives 2000.
    assertEquals(3000L, Convert.parseTime("3000", Units.TIME.ms));
    assertEquals(2000L, Convert.parseTime("2", Units.TIME.second));
    // Null or blank input gives -1 instead of an error.
    assertEquals(-1L, Convert.parseTime(null, Units.TIME.ms));
    assertEquals(-1L, Convert.parseTime(" ", Units.TIME.ms));
    // An unknown word or an unsupported unit such as weeks raises ConfigException.
    assertThrows(ConfigException.class, () -> Convert.parseTime("soon", Units.TIME.ms));
    assertThrows(ConfigException.class, () -> Convert.parseTime("5 weeks", Units.TIME.ms));
  }

  @Test
  void toCamelCaseGivesBeanIdsAndFieldNames() {
    for (String[] c : new String[][] { { "UserExitDataSource", "userExitDataSource" }, { "DbDataSource", "dbDataSource" },
        { "XMLDataSource", "xmlDataSource" }, { "JMSDataSource", "jmsDataSource" }, { "TrailDataSource", "trailDataSource" } }) {
      // A leading run of capitals is lowered as one word, as XML becomes xml, while the later
      // DataSource keeps its capitals.
      assertEquals(c[1], Convert.toCamelCase(c[0], 9));
    }
    // Underscores, whether repeated or at the ends, are dropped, each following letter is
    // capitalised and the rest lowered.
    assertEquals("heartBeatTs", Convert.toCamelCase("_HEART__BEAT_TS_"));
  }

  @Test
  void listsAndMapsParseFromText() {
    // Items are trimmed and empty items dropped; null gives an empty list.
    assertEquals(Arrays.asList("a", "b", "c"), Convert.stringToArray(" a, ,b ,c"));
    assertEquals(List.of(), Convert.stringToArray(null));

    Map<?, ?> tokens = Convert.stringToMap("t1(v1), t2( x , y )", new HashMap<>());
    // Each entry is name(value); a value is trimmed only at its ends, and a comma inside the
    // parentheses stays in the value.
    assertEquals(Map.of("t1", "v1", "t2", "x , y"), tokens);

    Map<String, TreeSet<String>> cols = new HashMap<>();
    Convert.stringToMap("T1(C1,C2),T2(C3)", cols, TEXT, TEXT);
    // A second call into the same map merges: T1's TreeSet gains C4 beside C1 and C2, in sorted
    // order.
    Convert.stringToMap("T1(C4)", cols, TEXT, TEXT);
    assertEquals("[C1, C2, C4]", cols.get("T1").toString());
    assertEquals("[C3]", cols.get("T2").toString());
    // Entries without parentheses, or not separated by commas, are refused.
    assertThrows(ConfigException.class, () -> Convert.stringToMap("T1,C1", new HashMap<>()));
    assertThrows(ConfigException.class, () -> Convert.stringToMap("T1(C1) T2(C2)", cols, TEXT, TEXT));
  }

  @Test
  void strictPropertyWrapperAppliesValidAndRefusesUnknownOrMistyped() {
    Bean bean = new Bean();
    Properties p = new Properties();
    p.setProperty("gg.handler.h1.count", "5");
    p.setProperty("gg.handler.h1.mode", "tx");
    // Neither the nested format.x key nor gg.handler.h1count, which lacks the dot after the
    // prefix, is expected to make STRICT mode fail, though the bean has no setter for them.
    p.setProperty("gg.handler.h1.format.x", "nested");
    p.setProperty("gg.handler.h1count", "7");
    PropertyWrapper w = new PropertyWrapper(bean, PropertyWrapper.TypeCheck.STRICT);
    w.setProperties(p, "gg.handler.h1");
    // The text "5" is converted to int for setCount.
    assertEquals(5, bean.count);
    assertEquals("tx", bean.mode);

    // Without a prefix the map keys are the property names, and an unknown name or a value that
    // does not fit the setter's type raises ConfigException.
    assertThrows(ConfigException.class, () -> w.setProperties(Map.of("unknown", "1")));
    assertThrows(ConfigException.class, () -> w.setProperties(Map.of("count", "five")));
  }

  @Test
  void classPathAdditionsMakeClassesAndResourcesFindable(@TempDir Path tmp) throws Exception {
    // The class is compiled at runtime into a fresh directory, so it is on no class path when the
    // test starts.
    Path src = Files.createDirectories(tmp.resolve("src/cptest"));
    Files.writeString(src.resolve("Probe.java"),
        "package cptest; public class Probe { public String toString() { return \"probe\"; } }");
    Path classes = Files.createDirectories(tmp.resolve("classes"));
    // The system Java compiler returns 0 on success; ToolProvider gives no compiler on a runtime
    // without one, so this test needs a JDK.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", classes.toString(), src.resolve("Probe.java").toString()));
    Path res = Files.createDirectories(tmp.resolve("res"));
    Files.writeString(res.resolve("ucp-test.properties"), "k=v\n");

    // Before the addition the class is not found, and newInstance reports a ConfigException.
    assertThrows(ConfigException.class, () -> Util.newInstance("cptest.Probe"));
    ClassLoader before = Thread.currentThread().getContextClassLoader();
    try {
      // Two entries joined with the platform path separator: the class directory and the resource
      // directory.
      ConfigClassPath.addToClassPath(classes + File.pathSeparator + res);
      assertEquals("probe", Util.newInstance("cptest.Probe").toString());
      // Config finds the resource through the added path too; the leading slash names it from the
      // class path root.
      assertEquals("v", new Config("/ucp-test.properties", null).getProperty("k"));
      // Adding to the class path also installs ConfigClassPath's loader as the thread's context
      // loader, which is why the finally restores the previous one.
      assertEquals(ConfigClassPath.getClassLoader(), Thread.currentThread().getContextClassLoader());
    } finally {
      Thread.currentThread().setContextClassLoader(before);
    }
    // A properties file that cannot be found raises ConfigException.
    assertThrows(ConfigException.class, () -> new Config("no-such.properties", null));
  }

  @Test
  void dateStringRoundTripsItsText() {
    Instant i = Instant.parse("2024-01-05T10:00:00.123456Z");
    // DateString keeps milliseconds only, so .123456 comes back as .123 and the expected instant
    // is truncated to match.
    assertEquals(i.truncatedTo(ChronoUnit.MILLIS), new DateString(new DateString(i).toString()).getInstant());
    ZonedDateTime z = ZonedDateTime.of(2024, 1, 5, 12, 0, 0, 0, ZoneOffset.ofHours(2));
    // A time with an offset keeps its instant through the text form.
    assertEquals(z.toInstant(), new DateString(new DateString(z).toString()).getInstant());
    assertThrows(GGException.class, () -> new DateString("not a date"));
  }

  /**
   * 2451545 days of 86,400,000,000 microseconds each, plus 123456 microseconds, must give the
   * fraction back to the microsecond.
   */
  @Test
  void julianMicrosecondsConvertToInstant() {
    // Julian day 2451545.0 is 2000-01-01T12:00Z
    assertEquals(Instant.parse("2000-01-01T12:00:00.123456Z"),
        Util.fromJulianTimestamp(2_451_545L * 86_400_000_000L + 123_456L));
  }
}
