/*
 * Checks that ModalHandlerAdapter forwards each listener callback to the AbstractHandler it wraps
 * as the matching handler event, and that close leaves that handler DESTROYED. An anonymous
 * handler records each event it gets, with the DsEvent's text, and then defers to the base class.
 * The test builds one table and one transaction holding one insert, and wraps them in Tx and Op.
 * It then drives the adapter through init, metadata, begin, operation, end, restart and close, in
 * that order.
 */
package oracle.goldengate.ga.dtarget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsColumnAfterValue;
import oracle.goldengate.datasource.DsColumnComposite;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsRecord;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.Config;
import oracle.goldengate.util.DateString;
import oracle.goldengate.util.DsMetric;

import org.junit.jupiter.api.Test;

/**
 * The DataSourceListener2 callbacks reach the wrapped handler as its own events.
 */
class ModalHandlerAdapterTest {

  @Test
  void handsCallbacksToWrappedHandler() {
    // Shared with the anonymous handler: each override appends one string, so the list's order is
    // the order in which the adapter made its calls.
    List<String> calls = new ArrayList<>();
    AbstractHandler handler = new AbstractHandler() {
      @Override
      public Status transactionBegin(DsEvent e, DsTransaction tx) {
        calls.add("begin: " + e);
        return super.transactionBegin(e, tx);
      }

      @Override
      public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        calls.add("op: " + e + " " + op.getTableName());
        return super.operationAdded(e, tx, op);
      }

      @Override
      public Status transactionCommit(DsEvent e, DsTransaction tx) {
        calls.add("commit: " + e);
        return super.transactionCommit(e, tx);
      }

      @Override
      public Status transactionRollback(DsEvent e, DsTransaction tx) {
        calls.add("rollback: " + e);
        return super.transactionRollback(e, tx);
      }

      @Override
      public Status metaDataChanged(DsEvent e, DsMetaData meta) {
        calls.add("meta: " + e);
        return super.metaDataChanged(e, meta);
      }

      @Override
      public String reportStatus() {
        return "recorder";
      }
    };
    // The handler gets its name and a fresh DsMetric before the adapter wraps it.
    handler.setName("recorder");
    handler.setHandlerMetric(new DsMetric());

    DsMetaData meta = new DsMetaData();
    // One-column table HR.EMP whose ID column, at index 0, is marked as a key.
    TableMetaData emp = new TableMetaData(new TableName("HR.EMP"), List.of(new ColumnMetaData("ID", 0, true)));
    DateString ts = new DateString("2020-01-01 05:00:00.000");
    // The operation below is given the same 1 and 100 and the same timestamp as its transaction.
    DsTransaction tx = new DsTransaction(GGTranID.getID(1, 100), ts, null);
    // An insert whose single column has only an after value, "7".
    DsOperation op = new DsOperation(emp.getTableName(), emp, DsOperation.OpType.DO_INSERT, ts, 1, 100,
        new DsRecord(new DsColumn[] { new DsColumnComposite(new DsColumnAfterValue("7")) }));
    // The operation is added to the transaction before Tx wraps it.
    tx.addOperation(op);
    Tx t = new Tx(tx, meta, null);

    ModalHandlerAdapter adapter = new ModalHandlerAdapter(handler, meta);
    // Empty properties are enough for init here.
    adapter.init(new Config(new Properties()));
    adapter.metaDataChanged(emp, meta);
    adapter.txStarted(t);
    adapter.operationAdded(t, new Op(op, emp, null));
    // txEnded is expected to reach the handler as a commit and txRestarted as a rollback, per the
    // list checked below.
    adapter.txEnded(t);
    adapter.txRestarted(t);
    adapter.close();

    // Each DsEvent prints as "Trail" plus the kind of callback, and the operation entry carries
    // the table name from op.getTableName().
    assertEquals(List.of("meta: Trail metadata", "begin: Trail tx-begin", "op: Trail operation HR.EMP",
        "commit: Trail tx-end", "rollback: Trail tx-restart"), calls);
    // Closing the adapter is expected to destroy the wrapped handler as well.
    assertEquals(AbstractHandler.State.DESTROYED, handler.getState());
  }
}
