package oracle.goldengate.datasource;

/**
 * Interface for managing iteration over an operation and a transaction.
 *
 *
 */
public interface DsVisitor {

  /**
   * Visit an operation
   * 
   * @param o
   *            the operation
   */
  void visit(DsOperation o);

  /**
   * Visit a transaction
   * 
   * @param t
   *            the {@link DsTransaction}
   */
  void visit(DsTransaction t);

}
