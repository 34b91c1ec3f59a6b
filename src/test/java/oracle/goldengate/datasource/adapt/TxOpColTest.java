/*
 * Feeds a two-operation transaction into a UserExitDataSource whose handler runs in TxOpMode.tx
 * and, at commit, wraps the DsTransaction in Tx, iterating Op and Col to list the values. The
 * handler's date format reshapes the datetime column. A second test checks the same reformatting
 * through DataSourceConfig's date formatter alone.
 */
package oracle.goldengate.datasource.adapt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.UserExitDataSource;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.junit.jupiter.api.Test;

/**
 * A handler in transaction mode reads a delivered transaction through the Tx, Op and Col wrappers.
 */
class TxOpColTest {

  @Test
  void wrapsDeliveredTransactionAndFormatsDateColumn() {
    List<String> seen = new ArrayList<>();
    AbstractHandler handler = new AbstractHandler(TxOpMode.tx) {
      @Override
      public Status transactionCommit(DsEvent e, DsTransaction tx) {
        super.transactionCommit(e, tx);
        // Built from the handler's own metadata and config, so the date format set below applies
        // to the column values.
        Tx t = new Tx(tx, getMetaData(), getConfig());
        // Each position prints as seqno and rba, each padded to ten digits: seqno 1 and rba 100
        // give 00000000010000000100.
        seen.add("tx " + t.getSize() + " " + t.getStartPos() + ".." + t.getEndPos());
        for (Op op : t) {
          for (Col c : op) {
            // getSqlType reports the UPDATE_FIELDCOMP operation as UPDATE.
            seen.add(op.getSqlType() + " " + c.getName() + "=" + c.getValue());
          }
        }
        return Status.OK;
      }

      @Override
      public String reportStatus() {
        return "adapt";
      }
    };
    handler.setName("adapt");
    // The trail values carry seconds and a fraction, which this pattern drops down to minutes.
    handler.setDateFormat("dd/MM/yyyy HH:mm");

    UserExitDataSource ds = new UserExitDataSource(new DataSourceConfig(), new DsMetaData());
    ds.addDataSourceListener(handler);
    ds.start();
    ColumnMetaData hired = new ColumnMetaData("HIRED", 1, 5, (short) 0, (short) 192 /* GG_DATETIME */,
        (short) 0, (short) 1, (short) 0, (short) 0, 23, 23, 0, (short) 0, (short) 0);
    TableMetaData emp = ds.newTableMetaData("HR.EMP", false,
        new ColumnMetaData[] { new ColumnMetaData("ID", 0, true), hired });
    ds.createColumnValue(0, "7", null, null, null, true, false, 0, 2);
    ds.createColumnValue(1, "2020-03-04 10:11:12.345", null, null, null, true, false, 1, 2);
    // State 0 opens the transaction and state 2 on the second operation ends it, the codes
    // UserExitJobsTest names BEGIN and END.
    ds.createOperation(emp, 5 /* INSERT */, 0L, 1, 100, 1, 200, (short) 0, null, null);
    // The update sends both after and before values for each column.
    ds.createColumnValue(0, "7", null, "7", null, true, true, 0, 2);
    ds.createColumnValue(1, "2021-12-31 23:59:00.000", null, "2020-03-04 10:11:12.345", null, true, true, 1, 2);
    ds.createOperation(emp, 15 /* UPDATE_FIELDCOMP */, 0L, 1, 200, 1, 300, (short) 2, null, null);
    // commitTx triggers transactionCommit, where the wrappers read both operations.
    ds.commitTx();
    ds.close();

    assertEquals(List.of("tx 2 00000000010000000100..00000000010000000200",
        "INSERT ID=7", "INSERT HIRED=04/03/2020 10:11",
        "UPDATE ID=7", "UPDATE HIRED=31/12/2021 23:59"), seen);
  }

  @Test
  void trailDatesReformattedWithPatternFormat() {
    DataSourceConfig conf = new DataSourceConfig();
    conf.setDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    // The input has a colon between date and time and six fraction digits; the output keeps three.
    assertEquals("04/03/2020 10:11:12.345", conf.getDateFormatter().parseAndFormat("2020-03-04:10:11:12.345678"));
  }
}
