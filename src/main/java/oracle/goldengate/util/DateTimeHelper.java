package oracle.goldengate.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

/**
 * Parsers for the date/time text the host hands over: "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss",
 * "yyyy-MM-dd HH:mm:ss.fffffffff" (0 to 9 fraction digits) and the same followed by a zone
 * offset, "yyyy-MM-dd HH:mm:ss.fffffffff +HH:mm".
 */
public final class DateTimeHelper {

  /** Local date/time; a missing time of day is midnight. */
  public static final DateTimeFormatter timestampFormatter = new DateTimeFormatterBuilder()
      .append(DateTimeFormatter.ISO_LOCAL_DATE)
      .optionalStart().appendLiteral(' ').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
      .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
      .toFormatter();

  /** Date/time followed by a space and a zone offset such as "+05:30". */
  public static final DateTimeFormatter timestampWithZoneFormatter = new DateTimeFormatterBuilder()
      .append(DateTimeFormatter.ISO_LOCAL_DATE)
      .appendLiteral(' ')
      .append(DateTimeFormatter.ISO_LOCAL_TIME)
      .appendLiteral(' ')
      .appendOffset("+HH:MM", "+00:00")
      .toFormatter();

  private DateTimeHelper() {
  }

  /**
   * Reads a date/time written in UTC, e.g. "2024-01-05 10:00:00.123000000".
   *
   * @param dateStr text in the form of {@link #timestampFormatter}
   * @return the instant as a Date (millisecond precision)
   * @throws GGException if the text cannot be parsed
   */
  public static Date getDate(String dateStr) {
    try {
      // The text is always read as UTC, whatever the system zone. Text with an offset fails, since
      // timestampFormatter has none. "2024-01-05" gives midnight, and "...10:00:00.123456789"
      // keeps only .123.
      return Date.from(LocalDateTime.parse(dateStr, timestampFormatter).toInstant(ZoneOffset.UTC));
    } catch (DateTimeParseException e) {
      throw new GGException("Unable to parse date/time '" + dateStr + "'", e);
    }
  }
}
