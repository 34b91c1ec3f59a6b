/*
 * Checks that DateTimeHelper.getDate reads host timestamps with no fraction or up to nine
 * fractional digits as UTC instants and rejects the ISO 'T' form. It also checks that its two
 * formatters accept a bare date and a nanosecond timestamp with an offset.
 */
package oracle.goldengate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class DateTimeHelperTest {

  @Test
  void getDateReadsHostTimestampsAsUtc() {
    assertEquals(Instant.parse("2024-01-05T10:00:00.123Z"),
        DateTimeHelper.getDate("2024-01-05 10:00:00.123000000").toInstant());
    // .5 is half a second: the digits are read as a fraction after the point, not as a count of
    // milliseconds.
    assertEquals(Instant.parse("2024-01-05T10:00:00.500Z"), DateTimeHelper.getDate("2024-01-05 10:00:00.5").toInstant());
    assertEquals(Instant.parse("2024-01-05T10:00:00Z"), DateTimeHelper.getDate("2024-01-05 10:00:00").toInstant());
    assertThrows(GGException.class, () -> DateTimeHelper.getDate("2024-01-05T10:00"));
  }

  @Test
  void formattersReadAllHostLengths() {
    assertEquals(LocalDateTime.of(2024, 1, 5, 0, 0), LocalDateTime.parse("2024-01-05", DateTimeHelper.timestampFormatter));
    // 10:30 at +05:30 is 05:00 UTC, and the single nanosecond is kept.
    assertEquals(Instant.parse("2024-01-05T05:00:00.000000001Z"), ZonedDateTime
        .parse("2024-01-05 10:30:00.000000001 +05:30", DateTimeHelper.timestampWithZoneFormatter).toInstant());
  }
}
