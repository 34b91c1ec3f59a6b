package oracle.goldengate.util;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;

/**
 * A point in time that renders as text, such as an operation timestamp or a
 * timestamp column value. A value built from a {@link ZonedDateTime} keeps
 * its zone.
 * <p>
 * The rendering is global: by default "yyyy-MM-dd HH:mm:ss.SSS" in the system
 * default zone, or in UTC after {@link #setUtcLegacyFormatter()}; zoned values
 * add their offset, e.g. "2020-01-01 12:00:00.000 +02:00". Formatters set by
 * {@link #setTimestampFormatter(DateTimeFormatter)} and
 * {@link #setTimestampWithTimeZoneFormatter(DateTimeFormatter)} replace the
 * default for plain and zoned values.
 */
public class DateString implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final DateTimeFormatter DEFAULT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * "xxx" always prints the offset as "+02:00", and "+00:00" for UTC rather than "Z".
   */
  private static final DateTimeFormatter DEFAULT_ZONED_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS xxx");

  /** Date and time with ' ', ':' or 'T' between them, 0-9 fraction digits and an optional offset or zone. */
  private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd")
      .optionalStart().appendLiteral(' ').optionalEnd()
      .optionalStart().appendLiteral(':').optionalEnd()
      .optionalStart().appendLiteral('T').optionalEnd()
      .optionalStart()
      .appendPattern("HH:mm:ss")
      .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
      .optionalEnd()
      .optionalStart().appendLiteral(' ').optionalEnd()
      .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
      .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
      .optionalStart().appendLiteral('[').appendZoneRegionId().appendLiteral(']').optionalEnd()
      .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
      .toFormatter();

  /**
   * These settings are global and volatile, so a value set on one thread is used by toString on
   * every thread.
   */
  private static volatile DateTimeFormatter timestampFormatter;
  private static volatile DateTimeFormatter timestampWithTimeZoneFormatter;
  private static volatile boolean utcLegacy;

  private final Instant instant;
  /**
   * Null for values built from an Instant, a Date or text without an offset. Such values render in
   * the default zone current at toString time, so setUtcLegacyFormatter changes their text.
   */
  private final ZoneId zone;

  /**
   * @param instant the point in time
   */
  public DateString(Instant instant) {
    this.instant = instant;
    this.zone = null;
  }

  /**
   * @param date the point in time
   */
  public DateString(Date date) {
    this(date.toInstant());
  }

  /**
   * @param zdt the point in time; its zone is kept
   */
  public DateString(ZonedDateTime zdt) {
    this.instant = zdt.toInstant();
    this.zone = zdt.getZone();
  }

  /**
   * Parses a date text such as the one {@link #toString()} gives with the
   * default rendering, e.g. "2020-01-01 12:00:00.000". A text without an
   * offset is in the default zone (UTC after {@link #setUtcLegacyFormatter()}).
   *
   * @param text the date text
   * @throws GGException if the text is not a date
   */
  public DateString(String text) {
    final TemporalAccessor t;
    try {
      // Surrounding whitespace is ignored. A date without a time parses as midnight.
      t = PARSER.parse(text.trim());
    } catch (DateTimeParseException e) {
      throw new GGException("Unable to parse date: '" + text + "'", e);
    }
    // Either an offset or a bracketed region such as "[Europe/Paris]" makes the value zoned, and
    // that zone is kept for rendering.
    if (t.query(TemporalQueries.zone()) != null) {
      final ZonedDateTime zdt = ZonedDateTime.from(t);
      this.instant = zdt.toInstant();
      this.zone = zdt.getZone();
    } else {
      // The default zone is taken now. A later setUtcLegacyFormatter does not move an already
      // parsed instant.
      this.instant = LocalDateTime.from(t).atZone(defaultZone()).toInstant();
      this.zone = null;
    }
  }

  private static ZoneId defaultZone() {
    return utcLegacy ? ZoneOffset.UTC : ZoneId.systemDefault();
  }

  /**
   * Sets the formatter of plain (not zoned) values; it carries its zone.
   *
   * @param formatter the formatter
   */
  public static void setTimestampFormatter(DateTimeFormatter formatter) {
    timestampFormatter = formatter;
  }

  /**
   * Sets the formatter of zoned values. Without a zone of its own, the values
   * keep their own zones.
   *
   * @param formatter the formatter
   */
  public static void setTimestampWithTimeZoneFormatter(DateTimeFormatter formatter) {
    timestampWithTimeZoneFormatter = formatter;
  }

  /**
   * Renders and parses values without a formatter of their own in UTC instead
   * of the system default zone.
   */
  public static void setUtcLegacyFormatter() {
    utcLegacy = true;
  }

  /**
   * @return true once a formatter was set, including the legacy UTC one
   */
  public static boolean isFormatterConfigured() {
    // Counts the legacy UTC switch as configured even though it sets no formatter.
    return timestampFormatter != null || timestampWithTimeZoneFormatter != null || utcLegacy;
  }

  /**
   * @return the point in time
   */
  public Instant getInstant() {
    return instant;
  }

  /**
   * @return the point in time, to the millisecond
   */
  public Date getDate() {
    // Date holds milliseconds, so any finer fraction is dropped.
    return Date.from(instant);
  }

  @Override
  public String toString() {
    if (zone != null) {
      final DateTimeFormatter f = timestampWithTimeZoneFormatter;
      // A zoned formatter that has an override zone renders every value in that zone instead.
      return (f != null ? f : DEFAULT_ZONED_FORMAT).format(instant.atZone(zone));
    }
    final DateTimeFormatter f = timestampFormatter;
    // An Instant has no date fields, so a formatter set here must carry a zone (withZone) or
    // formatting throws.
    return f != null ? f.format(instant) : DEFAULT_FORMAT.format(instant.atZone(defaultZone()));
  }
}
