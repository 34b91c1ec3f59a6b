/*
 * Checks that the trail date parser turns trail timestamps of several shapes into one text form
 * with milliseconds. It also checks that a custom FastDateFormat reformats a parsed date, and that
 * with neither parser nor formatter the input comes back unchanged.
 */
package oracle.goldengate.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.lang3.time.FastDateFormat;
import org.junit.jupiter.api.Test;

class GGDateFormatTest {

  @Test
  void trailParserReformatsTrailDates() {
    GGDateFormat f = GGDateFormat.getInstanceTrailDateParser();
    // Nine fractional digits come out as three, .123456789 giving .123, and a colon between date
    // and time is read like a blank.
    assertEquals("2024-01-05 10:20:30.123", f.parseAndFormat("2024-01-05:10:20:30.123456789"));
    assertEquals("2024-01-05 10:20:30.100", f.parseAndFormat("2024-01-05 10:20:30.1"));
    assertEquals("2024-01-05 10:20:30.000", f.parseAndFormat("2024-01-05:10:20:30"));
    // A bare date gets midnight and zero milliseconds.
    assertEquals("2024-01-05 00:00:00.000", f.parseAndFormat("2024-01-05"));
    // Unparseable text is expected to raise IllegalStateException rather than give a result.
    assertThrows(IllegalStateException.class, () -> f.parseAndFormat("not a date"));
  }

  @Test
  void formatterAndMissingParser() {
    GGDateFormat custom = GGDateFormat.getInstance(GGDateFormat.getInstanceTrailDateParser(),
        FastDateFormat.getInstance("dd/MM/yyyy HH:mm"));
    assertEquals("05/01/2024 10:20", custom.parseAndFormat("2024-01-05:10:20:30"));
    // With a null parser and a null formatter the text passes through as given.
    assertEquals("2024-01-05:10:20:30", GGDateFormat.getInstance(null, null).parseAndFormat("2024-01-05:10:20:30"));
  }
}
