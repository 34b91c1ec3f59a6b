package oracle.goldengate.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the live instances of a class. A class keeps one counter in a static
 * field, increments it on construction and decrements it on close, so the
 * count starts at 0 and a base-class counter also counts the subclasses.
 */
public class InstanceCounter {
  private static final Logger logger = LoggerFactory.getLogger(InstanceCounter.class);

  private final Class<?> cls;
  private final int expectedMax;
  private final AtomicInteger count = new AtomicInteger();

  /**
   * @param cls the counted class
   */
  public InstanceCounter(Class<?> cls) {
    // With Integer.MAX_VALUE the count can never exceed the limit, so no warning is logged and
    // toString omits the max.
    this(Integer.MAX_VALUE, cls);
  }

  /**
   * @param expectedMax the number of live instances expected at most; more
   *          are logged as a warning
   * @param cls the counted class
   */
  public InstanceCounter(int expectedMax, Class<?> cls) {
    this.expectedMax = expectedMax;
    this.cls = cls;
  }

  /**
   * @return the count after incrementing
   */
  public int increment() {
    final int n = count.incrementAndGet();
    // Warns on every increment above the limit, not only the first, so each extra live instance is
    // logged.
    if (n > expectedMax) {
      logger.warn("More live instances than expected: " + this);
    }
    return n;
  }

  /**
   * @return the count after decrementing
   */
  public int decrement() {
    return count.decrementAndGet();
  }

  /**
   * @return the number of live instances
   */
  public int getCount() {
    return count.get();
  }

  @Override
  public String toString() {
    return cls.getSimpleName() + " (live=" + count.get()
        + (expectedMax != Integer.MAX_VALUE ? ", max=" + expectedMax : "") + ")";
  }
}
