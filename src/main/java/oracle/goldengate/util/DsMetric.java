package oracle.goldengate.util;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the data a handler has processed since the last reset, shared
 * between the handler, its formatter and the grouping logic.
 */
public class DsMetric {
  private final AtomicLong opCount = new AtomicLong();
  private final AtomicLong dataSize = new AtomicLong();
  private volatile Charset msgSizeGroupCharset = Charset.defaultCharset();

  /**
   * @return the operations counted since the last reset
   */
  public long getOpCount() {
    return opCount.get();
  }

  /**
   * @return the data size in bytes counted since the last reset
   */
  public long getDataSize() {
    return dataSize.get();
  }

  /** Counts one operation. */
  public void incrementOpCount() {
    opCount.incrementAndGet();
  }

  /** Zeroes the counters. */
  public void resetMe() {
    opCount.set(0);
    dataSize.set(0);
  }

  /**
   * @return whether the target controls the checkpoints; false here
   */
  public boolean isTargetControlledCheckpoint() {
    return false;
  }

  /**
   * @param charset the charset used when measuring the size of a message
   */
  public void setMsgSizeGroupCharset(Charset charset) {
    this.msgSizeGroupCharset = charset;
  }

  @Override
  public String toString() {
    return "DsMetric(ops=" + opCount + ", size=" + dataSize + ", charset=" + msgSizeGroupCharset + ")";
  }
}
