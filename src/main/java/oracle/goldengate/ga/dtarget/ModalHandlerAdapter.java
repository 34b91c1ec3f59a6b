/*
 * Forwards each listener callback to a wrapped AbstractHandler, turning Tx and Op arguments into
 * the handler's transaction, operation and metadata events. The handler and metadata given at
 * construction are held for the adapter's life. init builds a DataSourceConfig from the Config and
 * passes it with that metadata to the handler's init, and close calls the handler's destroy.
 */
package oracle.goldengate.ga.dtarget;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEventManager;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModalHandlerAdapter implements DataSourceListener2 {
  private final Logger logger = LoggerFactory.getLogger(ModalHandlerAdapter.class);
  private final AbstractHandler h;
  private final DsMetaData meta;

  public ModalHandlerAdapter(AbstractHandler handler, DsMetaData metaData) {
    logger.debug("create ModalHandlerAdapter for: {}", handler);
    h = handler;
    meta = metaData;
  }

  public void init(Config config) {
    logger.debug("init ModalHandlerAdapter for: {}", h);
    DsConfiguration conf = new DataSourceConfig(config);
    h.init(conf, meta);
  }

  public void close() {
    logger.debug("close/destroy ModalHandlerAdapter for: {}", h);
    h.destroy();
  }
  /**
   * Only the transaction ID reaches the handler, with 0 as the second argument; the group and
   * operation arguments are not used.
   */
  public void groupStart(OpGroup g, Tx currentTx, Op currentOp) {
    logger.debug("groupStart ModalHandlerAdapter for: {}", h);
    h.groupStart(currentTx.getTranID(), 0);
  }
  public void groupEnd(OpGroup g, Tx currentTx, Op currentOp) {
    logger.debug("groupEnd ModalHandlerAdapter for: {}", h);
    h.groupEnd(currentTx.getTranID(), 0);
  }

  /**
   * The begin event takes its metadata from the Tx, while the end, restart and operation events
   * below use the metadata stored at construction.
   */
  public void txStarted(Tx t) {
    logger.debug("txStart ModalHandlerAdapter for: {}", h);
    h.transactionBegin(new DsEventManager.TxEvent(t.getTransaction(), t.getMeta(), "Trail tx-begin"),
        t.getTransaction());
  }
  public void txEnded(Tx t) {
    logger.debug("txEnd ModalHandlerAdapter for: {}", h);
    h.transactionCommit(new DsEventManager.TxEvent(t.getTransaction(), meta, "Trail tx-end"),
        t.getTransaction());
  }
  public void txRestarted(Tx t) {
    logger.debug("txRestarted ModalHandlerAdapter for: {}", h);
    h.transactionRollback(new DsEventManager.TxEvent(t.getTransaction(), meta, "Trail tx-restart"),
        t.getTransaction());
  }
  public void operationAdded(Tx t, Op op) {
    logger.debug("operationAdded ModalHandlerAdapter for: {}", h);
    h.operationAdded(new DsEventManager.OpEvent(op.getOperation(), meta, "Trail operation"),
        t.getTransaction(), op.getOperation());
  }

  /**
   * The meta parameter hides the field of the same name, so the handler receives the metadata
   * passed in here, not the stored one.
   */
  public void metaDataChanged(TableMetaData tableMetaData, DsMetaData meta) {
    logger.debug("metaDataChanged ModalHandlerAdapter for: {}", h);
    h.metaDataChanged(new DsEventManager.MetaDataEvent(tableMetaData, meta, "Trail metadata"),
        meta);
  }

  @Override
  public String reportStatus() {
    logger.debug("reportStatus ModalHandlerAdapter for: {}", h);
    return h.reportStatus();
  }

  @Override
  public String getDescription() {
    logger.debug("getDescription ModalHandlerAdapter for: {}", h);
    return h.getDescription();
  }

}
