/*
 * Stand-in for a user's handler plug-in: an AbstractHandler given by class name
 * in the properties (gg.handler.<name>.type=host.PrintingHandler) that prints
 * each event it receives to standard output. A column prints as name=after,
 * name=before->after when it has a before image, "-" for an absent image;
 * columns named in the handler's excludeCols are left out.
 */
package host;

import java.util.Map;
import java.util.TreeSet;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class PrintingHandler extends AbstractHandler {
  private long ops = 0;

  private void print(String s) {
    System.out.println("[" + getName() + "] " + s);
  }

  private static String at(GGTranID id) {
    return id.getSeqNo() + "/" + id.getRBA();
  }

  @Override
  public Status metaDataChanged(DsEvent e, DsMetaData meta) {
    super.metaDataChanged(e, meta);
    TableMetaData t = (TableMetaData) e.getEventSource();
    StringBuilder sb = new StringBuilder("metadata " + t.getTableName());
    for (ColumnMetaData c : t.getColumnMetaData()) {
      sb.append(" ").append(c.getColumnName()).append(c.isKeyCol() ? "*" : "");
    }
    print(sb.toString());
    return Status.OK;
  }

  @Override
  public Status transactionBegin(DsEvent e, DsTransaction tx) {
    super.transactionBegin(e, tx);
    print("begin " + at(tx.getTranID()));
    return Status.OK;
  }

  @Override
  public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
    super.operationAdded(e, tx, op);
    ops++;
    StringBuilder sb = new StringBuilder(op.getOperationType() + " " + op.getTableName() + " @" + at(op.getTranID()));
    Map<TableName, TreeSet<ColumnName>> excluded = getExcludeCols();
    TreeSet<ColumnName> skip = excluded == null ? null : excluded.get(op.getTableName());
    for (int i = 0; i < op.getNumColumns(); i++) {
      ColumnMetaData m = op.getTableMetaData().getColumnMetaData(i);
      if (skip == null || !skip.contains(m.getColumn())) {
        DsColumn c = op.getColumn(i);
        sb.append(" ").append(m.getColumnName()).append("=").append(c.hasBeforeValue() ? c.getBefore() + "->" : "")
            .append(c.hasAfterValue() ? c.getAfter() : "-");
      }
    }
    for (DsToken t : op.getTokens().values()) {
      String kind = op.getRecord().getGGToken(t.getKey()) == t ? "gg" : op.getRecord().getUserToken(t.getKey()) == t ? "user" : "token";
      sb.append(" ").append(kind).append(":").append(t.getKey()).append("=").append(t.getValue());
    }
    print(sb.toString());
    return Status.OK;
  }

  @Override
  public Status transactionCommit(DsEvent e, DsTransaction tx) {
    super.transactionCommit(e, tx);
    print("commit " + tx.getTotalOps() + " ops, next " + at(tx.getNextTranID()));
    return Status.OK;
  }

  @Override
  public Status transactionRollback(DsEvent e, DsTransaction tx) {
    super.transactionRollback(e, tx);
    print("rollback " + tx.getTotalOps() + " ops");
    return Status.OK;
  }

  @Override
  public Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
    super.ddlOperation(opType, objectType, objectName, ddlText);
    print("ddl " + opType + " " + objectType + " " + objectName + " [" + ddlText + "]");
    return Status.OK;
  }

  @Override
  public String reportStatus() {
    return getName() + ": " + ops + " operations";
  }
}
