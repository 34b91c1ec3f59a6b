package oracle.goldengate.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Units of measure used by configuration values.
 */
public final class Units {

  private Units() {
  }

  /**
   * Units of time. Each constant knows the suffixes that name it in a time
   * value such as "30sec" (see {@link Convert#parseTime(String, TIME)}).
   */
  public enum TIME {
    ns(TimeUnit.NANOSECONDS, "ns"),
    us(TimeUnit.MICROSECONDS, "us"),
    ms(TimeUnit.MILLISECONDS, "ms"),
    /**
     * Suffixes must be unique across constants, since forSuffix returns the first match in
     * declaration order.
     */
    second(TimeUnit.SECONDS, "s", "sec", "second", "seconds"),
    min(TimeUnit.MINUTES, "min", "minute", "minutes"),
    hr(TimeUnit.HOURS, "hr", "hour", "hours"),
    day(TimeUnit.DAYS, "d", "day", "days");

    private final TimeUnit unit;
    private final String[] suffixes;

    TIME(TimeUnit unit, String... suffixes) {
      this.unit = unit;
      this.suffixes = suffixes;
    }

    /**
     * Converts a duration given in this unit to milliseconds; sub-millisecond
     * remainders are dropped.
     *
     * @param value duration in this unit
     * @return the duration in milliseconds
     */
    public long toMillis(long value) {
      // TimeUnit truncates and saturates on overflow; 1500 us gives 1 ms.
      return unit.toMillis(value);
    }

    /**
     * @param suffix a unit suffix, in any case
     * @return the unit the suffix names, or null if none does
     */
    static TIME forSuffix(String suffix) {
      // Locale.ROOT keeps lowercasing independent of the default locale, so "MIN" matches "min"
      // everywhere.
      final String s = suffix.toLowerCase(Locale.ROOT);
      for (TIME t : values()) {
        for (String x : t.suffixes) {
          if (x.equals(s)) {
            return t;
          }
        }
      }
      return null;
    }
  }
}
