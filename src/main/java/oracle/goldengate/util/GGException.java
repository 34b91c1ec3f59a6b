package oracle.goldengate.util;

/**
 * Signals a failure while processing data (a bad value, a failed handler call,
 * an unreadable resource). Unchecked, so it reaches the caller of the data
 * source without throws clauses.
 */
public class GGException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public GGException(String msg) {
    super(msg);
  }

  /**
   * Keeps the cause so the underlying parse or reflection error stays in the stack trace.
   */
  public GGException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
