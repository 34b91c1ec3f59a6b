package oracle.goldengate.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Reformats date/time column values: a parser reads the text, a formatter writes it again.
 * Without a parser values pass through unchanged; without a formatter dates are written as
 * "yyyy-MM-dd HH:mm:ss.SSS".
 */
public class GGDateFormat extends Format {
  private static final long serialVersionUID = 1L;

  private static final String STANDARD_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
  /**
   * Shared by all instances and threads; FastDateFormat is thread-safe and uses the default time
   * zone and locale.
   */
  private static final FastDateFormat STANDARD = FastDateFormat.getInstance(STANDARD_FORMAT);

  private final Format parser;
  private final Format formatter;

  private GGDateFormat(Format parser, Format formatter) {
    this.parser = parser;
    this.formatter = formatter;
  }

  /**
   * @param pattern the date pattern of the values to read
   * @return parses with the pattern and writes the standard format
   * @throws IllegalArgumentException if the pattern is invalid
   */
  public static GGDateFormat getInstance(String pattern) {
    return new GGDateFormat(DateFormatAdapter.getInstance(pattern), null);
  }

  /**
   * @param parser reads the values; null leaves them unchanged
   * @param formatter writes the parsed values; null writes the standard format
   */
  public static GGDateFormat getInstance(Format parser, Format formatter) {
    return new GGDateFormat(parser, formatter);
  }

  /**
   * @return parses trail dates ("yyyy-MM-dd", "yyyy-MM-dd:HH:mm:ss[.fffffffff]" or
   *         "yyyy-MM-dd HH:mm:ss[.fffffffff]", local time) and writes the standard format
   */
  public static GGDateFormat getInstanceTrailDateParser() {
    return new GGDateFormat(new TrailDateParser(), null);
  }

  /**
   * @param dateStr the value to reformat
   * @return the value written by the formatter, or unchanged if there is no parser
   * @throws IllegalStateException if the value cannot be parsed
   */
  public String parseAndFormat(String dateStr) {
    // Without a parser the value is returned as given, and it is not even checked.
    if (parser == null) {
      return dateStr;
    }
    try {
      // Format.parseObject(String) only requires that something was consumed, so text after a
      // valid date is dropped. It throws ParseException when the index did not move.
      return format(parseObject(dateStr));
    } catch (ParseException e) {
      throw new IllegalStateException("Could not parse date from string (input='" + dateStr + "', parser='"
          + parser + "'). " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Writes a parsed value with the formatter; text (what parsing gives without a parser) is
   * appended as it is.
   */
  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    // Without a parser, parsing yields the remaining text as a String, which is written back
    // unchanged.
    if (obj instanceof String) {
      return toAppendTo.append((String) obj);
    }
    return (formatter != null ? formatter : STANDARD).format(obj, toAppendTo, pos);
  }

  /**
   * Parses with the parser; without a parser the rest of the text is returned unchanged.
   */
  @Override
  public Object parseObject(String source, ParsePosition pos) {
    // The index moves to the end so parseObject(String) sees progress. An empty remainder leaves
    // it at its start, which makes parseObject(String) throw ParseException.
    if (parser == null) {
      String rest = source.substring(pos.getIndex());
      pos.setIndex(source.length());
      return rest;
    }
    return parser.parseObject(source, pos);
  }

  @Override
  public String toString() {
    return "GGDateFormat{parser=" + parser + ", formatter="
        + (formatter != null ? formatter : "standard (" + STANDARD_FORMAT + ")") + "}";
  }

  /**
   * Reads trail date text as local time in the default time zone and returns a {@link Date}.
   */
  private static final class TrailDateParser extends Format {
    private static final long serialVersionUID = 1L;

    /**
     * A date is followed by an optional time after ':' or ' '. Hour 0 is used only when no time
     * was parsed, so "2020-03-01" gives midnight and LocalDateTime.from succeeds. Seconds and up
     * to 9 fraction digits are optional, as in "2020-03-01:12:30:00.123456789".
     */
    private static final DateTimeFormatter TRAIL_DATE = new DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .optionalStart().appendLiteral(':').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
        .optionalStart().appendLiteral(' ').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
        .toFormatter();

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
      // Any Date this parser is asked to write comes out in the standard format.
      return STANDARD.format(obj, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
      // On failure the index goes back to where parsing began and the error index is set.
      // Returning null then makes parseObject(String) throw ParseException.
      int start = pos.getIndex();
      try {
        LocalDateTime time = LocalDateTime.from(TRAIL_DATE.parse(source, pos));
        // The text is read in the default time zone, so hosts in different zones turn the same
        // text into different instants.
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
      } catch (DateTimeParseException e) {
        pos.setIndex(start);
        pos.setErrorIndex(e.getErrorIndex());
        return null;
      }
    }

    @Override
    public String toString() {
      return "TrailDateParser(yyyy-MM-dd[:| ]HH:mm:ss[.fffffffff])";
    }
  }
}
