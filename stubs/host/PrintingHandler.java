/*
 * Stand-in for a user's handler plug-in: an AbstractHandler given by class name
 * in the properties (gg.handler.<name>.type=host.PrintingHandler) that prints
 * each event it receives to standard output.
 */
package host;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;

public class PrintingHandler extends AbstractHandler {
  private long ops = 0;

  @Override
  public Status transactionBegin(DsEvent e, DsTransaction tx) {
    super.transactionBegin(e, tx);
    System.out.println("[" + getName() + "] begin");
    return Status.OK;
  }

  @Override
  public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
    super.operationAdded(e, tx, op);
    ops++;
    StringBuilder sb = new StringBuilder("[" + getName() + "] " + op.getOperationType() + " " + op.getTableName());
    for (DsColumn c : op.getColumns()) {
      sb.append(" ").append(c.getBeforeValue()).append("->").append(c.getAfterValue());
    }
    System.out.println(sb);
    return Status.OK;
  }

  @Override
  public Status transactionCommit(DsEvent e, DsTransaction tx) {
    super.transactionCommit(e, tx);
    System.out.println("[" + getName() + "] commit");
    return Status.OK;
  }

  @Override
  public String reportStatus() {
    return getName() + ": " + ops + " operations";
  }
}
