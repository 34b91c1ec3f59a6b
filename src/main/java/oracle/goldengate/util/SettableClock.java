package oracle.goldengate.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A clock for test data: it shows the time it was set to and moves only when
 * told, so generated records carry predictable timestamps. Dates are parsed
 * and formatted with a settable pattern, by default "yyyy-MM-dd HH:mm:ss.SSS".
 */
public class SettableClock {
  /** Start time meaning the current time. */
  public static final long NOW = Long.MIN_VALUE;

  /**
   * Every method that touches the Calendar or the format is synchronized, because neither Calendar
   * nor SimpleDateFormat may be shared between threads unguarded.
   */
  private final Calendar calendar = Calendar.getInstance();
  private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * @param startMillis the start time in milliseconds since the epoch, or
   *          {@link #NOW}
   */
  public SettableClock(long startMillis) {
    // NOW is Long.MIN_VALUE, so that exact instant cannot be given as a start time.
    calendar.setTimeInMillis(startMillis == NOW ? System.currentTimeMillis() : startMillis);
  }

  /**
   * @param d the new time
   */
  public synchronized void setTime(Date d) {
    calendar.setTime(d);
  }

  /**
   * Moves the clock like {@link Calendar#add(int, int)}.
   *
   * @param field the calendar field, e.g. {@link Calendar#SECOND}
   * @param amount the amount to add
   * @return the new time
   */
  public synchronized Date setTime(int field, int amount) {
    // Larger fields carry over; adding 90 to SECOND at 10:00:30 gives 10:02:00.
    calendar.add(field, amount);
    return calendar.getTime();
  }

  /**
   * @return the clock's time
   */
  public synchronized Date getTime() {
    return calendar.getTime();
  }

  /**
   * @param pattern a {@link SimpleDateFormat} pattern
   */
  public synchronized void setDateFormat(String pattern) {
    // Only later calls use the new pattern; text formatted earlier keeps the old one.
    format = new SimpleDateFormat(pattern);
  }

  /**
   * @param s a date in the current pattern
   * @return the date
   * @throws GGException if s does not match the pattern
   */
  public synchronized Date parseDate(String s) {
    try {
      // Text after a matching prefix is ignored; only a failure at the start throws.
      return format.parse(s);
    } catch (ParseException e) {
      throw new GGException("Unable to parse date '" + s + "' with pattern " + format.toPattern(), e);
    }
  }

  /**
   * @param d a date
   * @return the date in the current pattern
   */
  public synchronized String format(Date d) {
    return format.format(d);
  }
}
