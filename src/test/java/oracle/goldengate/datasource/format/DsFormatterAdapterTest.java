/*
 * Drives a one-line-per-call formatter built on DsFormatterAdapter, both directly and through
 * FormatProxy with an anonymous selection strategy that always returns the same plug-in.
 * txWithInsert() builds a transaction holding a single insert into HR.EMP at a given commit time.
 * Each test writes into a StringWriter and compares exact text, which checks the configured line
 * ending, the header, how getCommitTS converts and formats the commit time, and how a
 * transaction-mode proxy formats whole transactions instead of single operations.
 */
package oracle.goldengate.datasource.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsColumnAfterValue;
import oracle.goldengate.datasource.DsColumnComposite;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsRecord;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.DateString;

import org.junit.jupiter.api.Test;

/**
 * A formatter plug-in on the formatter base, reached through FormatProxy and its strategy.
 */
class DsFormatterAdapterTest {

  /** The plug-in: one line per operation or transaction, ending with the configured EOL. */
  static class LineFormatter extends DsFormatterAdapter {
    @Override
    public void header(PrintWriter out) {
      // Printed only when the caller checks useHeader() and calls this method, as the first test
      // does.
      out.print("HEADER" + EOL);
    }

    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData t, PrintWriter out) {
      // EOL comes from the adapter's end-of-line setting, and getCommitTS applies any configured
      // time-zone conversion and format.
      out.print(op.getSqlType() + " " + t.getTableName() + " " + getCommitTS(tx) + EOL);
    }

    @Override
    public void formatTx(DsTransaction tx, DsMetaData m, PrintWriter out) {
      out.print("TX " + tx.size() + " " + getCommitTS(tx) + EOL);
    }
  }

  /**
   * Shared default configuration and empty metadata, passed to every init call.
   */
  private final DataSourceConfig conf = new DataSourceConfig();
  private final DsMetaData meta = new DsMetaData();
  /**
   * Table metadata with ID as its only key column, used by each operation.
   */
  private final TableMetaData emp = new TableMetaData(new TableName("HR.EMP"),
      List.of(new ColumnMetaData("ID", 0, true)));

  private DsTransaction txWithInsert(String commitTime) {
    // The same commit-time string serves as the transaction's and the operation's timestamp.
    DsTransaction tx = new DsTransaction(GGTranID.getID(1, 100), new DateString(commitTime), null);
    // A single column whose after value is "7".
    DsRecord rec = new DsRecord(new DsColumn[] { new DsColumnComposite(new DsColumnAfterValue("7")) });
    tx.addOperation(new DsOperation(emp.getTableName(), emp, DsOperation.OpType.DO_INSERT,
        new DateString(commitTime), 1, 100, rec));
    return tx;
  }

  @Test
  void proxyHandsOperationsAndTransactionsToSelectedPlugIn() {
    LineFormatter plugIn = new LineFormatter();
    // "crlf" yields the "\r\n" endings in the expected output.
    plugIn.setEndOfLine("crlf");
    plugIn.setUseHeader(true);
    FormatProxy proxy = new FormatProxy(new FormatSelectionStrategyAdapter() {
      @Override
      public DsFormatter getFormatter(DsTransaction tx, DsOperation op, TableMetaData t) {
        return plugIn;
      }

      @Override
      public DsFormatter getFormatter(DsTransaction tx, DsMetaData m) {
        return plugIn;
      }
    });
    // The plug-in and the proxy are each initialised, because the proxy is handed an already-built
    // formatter.
    plugIn.init(conf, meta);
    proxy.init(conf, meta);

    DsTransaction tx = txWithInsert("2020-01-01 05:00:00.000");
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    // The test writes the header itself, the way a handler would before any transaction.
    if (plugIn.useHeader()) {
      plugIn.header(out);
    }
    // beginTx and endTx add nothing for this plug-in, so the output holds only the header,
    // operation and transaction lines.
    proxy.beginTx(tx, meta, out);
    for (DsOperation op : tx.getOperations()) {
      proxy.formatOp(tx, op, op.getTableMetaData(), out);
    }
    proxy.formatTx(tx, meta, out);
    proxy.endTx(tx, meta, out);
    out.flush();

    // No conversion is configured, so both lines keep the source commit time.
    assertEquals("HEADER\r\nINSERT HR.EMP 2020-01-01 05:00:00.000\r\nTX 1 2020-01-01 05:00:00.000\r\n",
        sw.toString());
  }

  @Test
  void commitTimestampConvertedAcrossDateLine() {
    LineFormatter plugIn = new LineFormatter();
    plugIn.setConvertTimeZone(true);
    plugIn.setSourceTimeZone("Pacific/Kiritimati"); // UTC+14
    plugIn.setTargetTimeZone("Pacific/Pago_Pago"); // UTC-11
    plugIn.init(conf, meta);

    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    plugIn.formatTx(txWithInsert("2020-01-01 05:00:00.000"), meta, out);
    out.flush();

    // Kiritimati is 25 hours ahead of Pago Pago, so 2020-01-01 05:00 becomes 2019-12-31 04:00;
    // with no end-of-line set, the line ends in "\n".
    assertEquals("TX 1 2019-12-31 04:00:00.000\n", sw.toString());
  }

  @Test
  void commitTimestampConvertedToTargetFormat() {
    LineFormatter plugIn = new LineFormatter();
    plugIn.setConvertTimeZone(true);
    plugIn.setSourceTimeZone("Pacific/Kiritimati");
    plugIn.setTargetTimeZone("Pacific/Pago_Pago");
    // The pattern is applied after conversion, and its minute precision drops the seconds and
    // milliseconds.
    plugIn.setTargetDateFormat("dd.MM.yyyy HH:mm");
    plugIn.init(conf, meta);
    assertEquals("31.12.2019 04:00", plugIn.getCommitTS(txWithInsert("2020-01-01 05:00:00.000")));
  }

  @Test
  void proxyInTransactionModeFormatsWholeTransactions() {
    LineFormatter plugIn = new LineFormatter();
    // the strategy answers for whole transactions only
    FormatProxy proxy = new FormatProxy(TxOpMode.tx, new FormatSelectionStrategyAdapter() {
      @Override
      public DsFormatter getFormatter(DsTransaction tx, DsMetaData m) {
        return plugIn;
      }
    });
    proxy.init(conf, meta);
    DsTransaction tx = txWithInsert("2020-01-01 05:00:00.000");
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    // a handler formats per operation or per transaction as the formatter's mode says
    if (proxy.isOperationMode()) {
      tx.getOperations().forEach(op -> proxy.formatOp(tx, op, op.getTableMetaData(), out));
    } else {
      proxy.formatTx(tx, meta, out);
    }
    out.flush();
    assertEquals("TX 1 2020-01-01 05:00:00.000\n", sw.toString());
  }
}
