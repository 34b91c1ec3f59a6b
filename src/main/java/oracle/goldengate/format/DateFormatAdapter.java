package oracle.goldengate.format;

import java.text.Format;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Date parsers and formatters from {@link java.text.SimpleDateFormat} patterns.
 */
public final class DateFormatAdapter {

  private DateFormatAdapter() {
  }

  /**
   * @param pattern a date pattern such as "yyyy-MM-dd HH:mm:ss.SSS"
   * @return a thread-safe format whose parseObject returns a {@link java.util.Date}
   * @throws IllegalArgumentException if the pattern is invalid
   */
  public static Format getInstance(String pattern) {
    // FastDateFormat instances are immutable and thread-safe, so the returned format can be shared
    // between threads.
    return FastDateFormat.getInstance(pattern);
  }
}
