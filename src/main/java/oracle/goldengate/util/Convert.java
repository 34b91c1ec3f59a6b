package oracle.goldengate.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static conversions between strings and values: names, lists and maps,
 * durations and encodings.
 */
public final class Convert {
  private static final Logger logger = LoggerFactory.getLogger(Convert.class);

  /** A whole number followed by an optional unit suffix, e.g. "30", "1hr", "0 ms". */
  private static final Pattern TIME_VALUE = Pattern.compile("(-?\\d+)\\s*([a-zA-Z]*)");

  private Convert() {
  }

  /**
   * Converts a string in the form field_name to fieldName.
   *
   * @param str The vanilla string to convert.
   *
   * @return The string representing the input string in camel case.
   */
  public static String toCamelCase(String str) {
    // Runs of underscores and leading or trailing underscores yield no empty tokens, so
    // "HEART__BEAT_" becomes "heartBeat".
    StringTokenizer st = new StringTokenizer(str, "_");
    StringBuffer sb = new StringBuffer();

    List<String> parts = new ArrayList<>();
    while (st.hasMoreTokens()) {
      parts.add(st.nextToken());
    }

    // A name made only of underscores, or an empty name, yields an empty string, which matches
    // no field.
    if (parts.isEmpty()) {
      return "";
    }

    sb.append(parts.get(0).toLowerCase()); // The first word is only lowercased

    for (int i = 1; i < parts.size(); i++) {
      // Get the part and convert to lower case
      String tmp = parts.get(i).toLowerCase();
      // Get the first character and capitalize it.
      String first = tmp.substring(0, 1);
      sb.append(first.toUpperCase());
      // Now add on everything after the first character.
      sb.append(tmp.substring(1));
    }

    // Trims whitespace carried inside the first or last token: " a_b " gives "aB". Inner
    // whitespace is kept.
    return sb.toString().trim();
  }

  /**
   * Converts a name such as a simple class name to lower camel case: the
   * leading run of capitals is lower-cased, except its last capital when a
   * lower-case letter follows it, which starts the next word. The rest is kept.
   * For example "UserExitDataSource" gives "userExitDataSource" and
   * "XMLDataSource" gives "xmlDataSource".
   *
   * @param name the name to convert
   * @param mode a mode value passed by the callers (9 for class names, 8 for
   *          table names); the result does not depend on it
   * @param args further arguments; the result does not depend on them
   * @return the name in camel case
   */
  public static String toCamelCase(String name, int mode, Object... args) {
    int run = 0;
    while (run < name.length() && Character.isUpperCase(name.charAt(run))) {
      run++;
    }
    // Only a run of two or more capitals gives back its last one: "XMLData" stops at 4, steps back
    // to 3 and gives "xmlData". An all-capital name such as "URL" is lowered whole, and "Abc"
    // gives "abc".
    if (run > 1 && run < name.length() && Character.isLowerCase(name.charAt(run))) {
      run--;
    }
    // A name that starts in lower case (run 0) is returned unchanged. An empty name gives "".
    return name.substring(0, run).toLowerCase() + name.substring(run);
  }

  /**
   * @param c the elements
   * @return the elements separated by ", ", without brackets
   */
  public static String listToString(Collection<?> c) {
    // A null collection gives the text "null"; an empty one gives "".
    if (c == null) {
      return "null";
    }
    final StringBuilder sb = new StringBuilder();
    for (Iterator<?> it = c.iterator(); it.hasNext();) {
      sb.append(it.next());
      if (it.hasNext()) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  /**
   * @param a the elements
   * @return the elements separated by ", ", without brackets
   */
  public static String arrayToString(Object[] a) {
    return a == null ? "null" : listToString(Arrays.asList(a));
  }

  /**
   * @param m the map
   * @return the entries as key=value, separated by ", ", without brackets
   */
  public static String mapToString(Map<?, ?> m) {
    if (m == null) {
      return "null";
    }
    // Entries follow the map's own iteration order.
    final List<String> entries = new ArrayList<>(m.size());
    for (Map.Entry<?, ?> e : m.entrySet()) {
      entries.add(e.getKey() + "=" + e.getValue());
    }
    return listToString(entries);
  }

  /**
   * Splits a comma separated list into its trimmed, non-empty elements.
   *
   * @param s the list; may be null
   * @return the elements, empty for a null or empty list
   */
  public static ArrayList<String> stringToArray(String s) {
    final ArrayList<String> list = new ArrayList<>();
    if (s != null) {
      // Empty and blank elements are dropped: "a,,b , " gives [a, b].
      for (String t : s.split(",")) {
        if (!t.trim().isEmpty()) {
          list.add(t.trim());
        }
      }
    }
    return list;
  }

  /**
   * Parses a map literal of the form <code>key(v[,v...])[,key(v...)]...</code>
   * into the given map; each key is mapped to the text between its
   * parentheses, trimmed. For example "a(1),b(x y)" gives a=1 and b=x y.
   *
   * @param s the map literal; may be null
   * @param map the map to fill
   * @return the filled map, or null if s is null
   * @throws ConfigException if s does not follow the form
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static Map stringToMap(String s, Map map) {
    if (s == null) {
      return null;
    }
    // A key given twice keeps the value of its last entry, since put replaces the earlier one.
    for (String[] entry : parseMapLiteral(s)) {
      map.put(entry[0], entry[1]);
    }
    return map;
  }

  /**
   * Parses a map literal of the form <code>key(v[,v...])[,key(v...)]...</code>,
   * for example "T1(C1,C2),T2(C3)", and adds the entries to the given map.
   * Keys and values are built by the factories from their trimmed text; the
   * values of a key already in the map are added to its set.
   *
   * @param s the map literal; null adds nothing
   * @param map the map to add to
   * @param keyFactory builds a key from its text
   * @param valueFactory builds a value from its text
   * @return the given map
   * @throws ConfigException if s does not follow the form
   */
  public static <K, V> Map<K, TreeSet<V>> stringToMap(String s, Map<K, TreeSet<V>> map,
      Util.Factory<K> keyFactory, Util.Factory<V> valueFactory) {
    if (s == null) {
      return map;
    }
    for (String[] entry : parseMapLiteral(s)) {
      // Repeated keys merge: "T1(C1),T1(C2)" gives T1 -> {C1, C2}. The TreeSet sorts values by
      // natural order and drops duplicates, so V must be Comparable.
      final TreeSet<V> values = map.computeIfAbsent(keyFactory.create(entry[0]), k -> new TreeSet<>());
      // Empty parentheses, as in "T1()", still create the key with an empty set.
      for (String v : stringToArray(entry[1])) {
        values.add(valueFactory.create(v));
      }
    }
    return map;
  }

  /**
   * @return the entries of a map literal as {key, text between the parentheses}
   */
  private static List<String[]> parseMapLiteral(String s) {
    final List<String[]> entries = new ArrayList<>();
    int pos = 0;
    // An empty string yields no entries. A blank one fails, as no '(' is found.
    while (pos < s.length()) {
      final int open = s.indexOf('(', pos);
      final int close = open < 0 ? -1 : s.indexOf(')', open);
      final String key = open < 0 ? "" : s.substring(pos, open).trim();
      // Rejects a missing '(' or ')', an empty key as in "(x)", and a key holding ',' or ')', as
      // in "a,b(1)" where an entry lacks its parentheses.
      if (close < 0 || key.isEmpty() || key.indexOf(',') >= 0 || key.indexOf(')') >= 0) {
        throw new ConfigException("Invalid map value, expected key(value[,value...])[,key(...)]...: '" + s + "'");
      }
      // The value ends at the first ')', so it cannot contain one. "a(f(x))" reads "f(x" and then
      // fails at the extra ')'.
      entries.add(new String[] { key, s.substring(open + 1, close).trim() });
      pos = close + 1;
      // Whitespace is allowed between an entry and the following comma.
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
      if (pos < s.length()) {
        if (s.charAt(pos) != ',') {
          throw new ConfigException("Invalid map value, expected ',' after '" + s.substring(0, pos) + "': '" + s + "'");
        }
        // A comma at the very end leaves pos at the end, so "a(1)," is accepted.
        pos++;
      }
    }
    // The guard avoids building the message when trace logging is off.
    if (logger.isTraceEnabled()) {
      logger.trace("parsed map value '" + s + "' into " + entries.size() + " entries");
    }
    return entries;
  }

  /**
   * @param nanos a duration in nanoseconds
   * @return the duration in whole milliseconds
   */
  public static long toMillis(long nanos) {
    // Truncates toward zero: 1,999,999 ns gives 1 ms.
    return TimeUnit.NANOSECONDS.toMillis(nanos);
  }

  /**
   * Formats a duration as hours, minutes, seconds and milliseconds, for
   * example "26:03:04.005"; a negative duration gets a leading "-".
   *
   * @param ms the duration in milliseconds
   * @return the formatted duration
   */
  public static String formatElapsedTime(long ms) {
    final String sign = ms < 0 ? "-" : "";
    final long t = Math.abs(ms);
    // Hours do not wrap at 24: 93,784,005 ms gives "26:03:04.005".
    return String.format("%s%d:%02d:%02d.%03d", sign, t / 3_600_000L, (t / 60_000L) % 60, (t / 1000L) % 60, t % 1000L);
  }

  /**
   * @param nanos the duration in nanoseconds
   * @return the duration formatted by {@link #formatElapsedTime(long)}
   */
  public static String formatElapsedTimeNano(long nanos) {
    // Nanoseconds below a whole millisecond are dropped before formatting.
    return formatElapsedTime(toMillis(nanos));
  }

  /**
   * Parses a time value: a whole number with an optional unit suffix, in any
   * case: ns, us, ms, s/sec/second(s), min/minute(s), hr/hour(s), d/day(s).
   * A number without a suffix is in the default unit. For example "1hr",
   * "30 sec", "0ms" or "3000".
   *
   * @param s the time value
   * @param defaultUnit the unit of a number without a suffix
   * @return the time in milliseconds, or -1 if s is null or blank
   * @throws ConfigException if s is not a time value
   */
  public static long parseTime(String s, Units.TIME defaultUnit) {
    if (s == null || s.trim().isEmpty()) {
      return -1L;
    }
    // The pattern accepts a leading '-' and whitespace between number and suffix, e.g. "-5 s".
    final Matcher m = TIME_VALUE.matcher(s.trim());
    final Units.TIME unit = !m.matches() ? null
        : m.group(2).isEmpty() ? defaultUnit : Units.TIME.forSuffix(m.group(2));
    // A null unit means either a failed match or a suffix for which forSuffix returned null.
    if (unit == null) {
      throw new ConfigException("Invalid time value: '" + s + "' (expected a number with an optional unit: ns, us, ms, s, sec, min, hr, d)");
    }
    try {
      // The pattern guarantees digits, so this fails only on a number beyond the long range.
      return unit.toMillis(Long.parseLong(m.group(1)));
    } catch (NumberFormatException e) {
      throw new ConfigException("Invalid time value: '" + s + "'", e);
    }
  }

  /**
   * @param bytes the bytes to encode
   * @return the bytes in base64, without line breaks
   */
  public static String base64encode(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * @param str a string; may be null
   * @param maxLen the maximum length
   * @return the string truncated to at most maxLen characters
   */
  public static String getSummary(String str, int maxLen) {
    // A null string stays null. A negative maxLen gives "".
    return (str == null || str.length() <= maxLen) ? str : str.substring(0, Math.max(0, maxLen));
  }
}
