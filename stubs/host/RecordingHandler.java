/*
 * Stand-in for a user's handler plug-in: an AbstractHandler given by class name in the properties
 * (gg.handler.<name>.type=host.RecordingHandler).
 */
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;

/**
 * Records (and, unless quiet, prints)
 * the operations, commits, merged operations (processOp) and flushes (rollAction) it receives.
 * Its label setter shows when a live property update reaches it; targetMode puts it in
 * target-checkpoint mode, which operation aggregation needs.
 */
public class RecordingHandler extends AbstractHandler {
  public final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private String label = "";
  private boolean targetMode;
  private boolean quiet;
  private long ops, commits, merged, flushes;

  public void setLabel(String label) {
    this.label = label;
  }

  public void setTargetMode(boolean targetMode) {
    this.targetMode = targetMode;
  }

  public void setQuiet(boolean quiet) {
    this.quiet = quiet;
  }

  @Override
  public boolean isTargetCheckpointMode() {
    return targetMode;
  }

  @Override
  public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
    super.operationAdded(e, tx, op);
    ops++;
    List<String> values = new ArrayList<>();
    for (DsColumn c : op.getColumns()) {
      values.add(c.getAfterValue());
    }
    record(label + op.getOperationType() + " " + op.getTableName() + " " + values);
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
    super.transactionCommit(e, tx);
    commits++;
    record(label + "commit");
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status processOp(Tx tx, Op op) {
    merged++;
    List<String> values = new ArrayList<>();
    for (Col c : op) {
      values.add(c.isMissing() ? "-" : c.getAfterValue());
    }
    record("merged " + op.getOperationType() + " " + op.getTableName() + " " + values);
    return GGDataSource.Status.OK;
  }

  @Override
  public void rollAction(Object[] params) {
    flushes++;
    GGTranID checkpoint = (GGTranID) params[0];
    record("flush checkpoint=" + checkpoint.getSeqNo() + "/" + checkpoint.getRBA() + " gain=" + params[1]);
  }

  private synchronized void record(String event) {
    events.add(event);
    if (!quiet) {
      System.out.println("[" + getName() + "] " + event);
    }
  }

  @Override
  public String reportStatus() {
    return "operations=" + ops + ", commits=" + commits + ", merged operations=" + merged + ", flushes=" + flushes;
  }
}
