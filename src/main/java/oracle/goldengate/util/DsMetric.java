package oracle.goldengate.util;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the data a handler has processed, shared between the handler
 * and its formatter.
 */
public class DsMetric {
  /**
   * Atomic and volatile so the handler and formatter can update and read from different threads
   * without locking.
   */
  private final AtomicLong opCount = new AtomicLong();
  /**
   * The JVM default charset until set.
   */
  private volatile Charset msgSizeGroupCharset = Charset.defaultCharset();

  /** Counts one operation. */
  public void incrementOpCount() {
    opCount.incrementAndGet();
  }

  /**
   * @param charset the charset used when measuring the size of a message
   */
  public void setMsgSizeGroupCharset(Charset charset) {
    this.msgSizeGroupCharset = charset;
  }

  @Override
  public String toString() {
    return "DsMetric(ops=" + opCount + ", charset=" + msgSizeGroupCharset + ")";
  }
}
