package oracle.goldengate.ga.dtarget;

/**
 * Carries no state; it only fills the group argument of the listener callbacks.
 */
public class OpGroup {
  public OpGroup() {
  }

  /**
   * Indicates if the group operation has reached the max number of ops.
   *
   * @return always {@code false} in this implementation.
   */
  public boolean isMax() {
    return false;
  }

  /**
   * Indicates which portion of the group to access.
   *
   * @return always {@code 0} in this implementation.
   */
  public int getPart() {
    return 0;
  }
}
