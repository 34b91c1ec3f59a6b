package oracle.goldengate.util.retry;

import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Units;

/**
 * Retry settings of a handler: whether to retry, how often, the delay before the first retry,
 * the factor each further delay is multiplied by, and the exception policy text (by default
 * "{ java.lang.Exception, 0, 0ms, false }"). It only holds the configuration; the handler that
 * retries reads it.
 */
public class RetryPolicy {
  /**
   * Retries are off by default; the other settings are kept either way.
   */
  private boolean retryEnabled = false;
  private int maxRetry;
  private long retryDelayMS = 0;
  /**
   * Factor 1 keeps the delay constant. With 500 ms and factor 2 the delays are 500, 1000 and 2000
   * ms.
   */
  private int exponentialDelay = 1;
  private String exceptionPolicy;

  /**
   * @param maxRetry the initial maximum number of retries
   */
  public RetryPolicy(int maxRetry) {
    this.maxRetry = maxRetry;
  }

  public void setRetryEnabled(boolean retryEnabled) {
    this.retryEnabled = retryEnabled;
  }

  public boolean isRetryEnabled() {
    return retryEnabled;
  }

  /**
   * @param delay a time such as "500", "500ms" or "2s"; a number without a unit is milliseconds
   */
  public void setRetryDelay(String delay) {
    // The default unit is milliseconds: "500" gives 500 and "2s" gives 2000.
    this.retryDelayMS = Convert.parseTime(delay, Units.TIME.ms);
  }

  public long getRetryDelayMS() {
    return retryDelayMS;
  }

  /**
   * @param factor the factor by which each successive retry delay is multiplied, e.g. "2"
   */
  public void setExponentialDelay(String factor) {
    // Surrounding blanks are allowed; "2.5" or other non-integers throw NumberFormatException, and
    // null throws NullPointerException.
    this.exponentialDelay = Integer.parseInt(factor.trim());
  }

  public int getExponentialDelay() {
    return exponentialDelay;
  }

  public void setMaxRetry(int maxRetry) {
    this.maxRetry = maxRetry;
  }

  public int getMaxRetry() {
    return maxRetry;
  }

  /**
   * @param exceptionPolicy the policy text, kept as given
   */
  public void setExceptionPolicy(String exceptionPolicy) {
    // The text is neither parsed nor checked here.
    this.exceptionPolicy = exceptionPolicy;
  }

  @Override
  public String toString() {
    return "RetryPolicy{enabled=" + retryEnabled + ", maxRetry=" + maxRetry + ", delay=" + retryDelayMS
        + "ms, exponentialDelay=" + exponentialDelay + ", exceptionPolicy=" + exceptionPolicy + "}";
  }
}
