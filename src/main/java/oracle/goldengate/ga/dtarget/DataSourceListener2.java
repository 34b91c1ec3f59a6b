/*
 * Defines the callbacks a listener receives for setup and teardown, operation group boundaries,
 * transaction begin, end and restart, added operations, metadata changes and status queries.
 */
package oracle.goldengate.ga.dtarget;

import java.util.EventListener;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.Config;

public interface DataSourceListener2 extends EventListener {
  public void init(Config conf);
  public void close();
  /**
   * Group callbacks receive the current transaction and operation along with the group.
   */
  public void groupStart(OpGroup g, Tx t, Op op);
  public void groupEnd(OpGroup g, Tx t, Op op);
  public void txStarted(Tx t);
  public void txEnded(Tx t);
  public void txRestarted(Tx t);
  public void operationAdded(Tx t, Op op);
  public void metaDataChanged(TableMetaData tableMetaData, DsMetaData meta);
  public String reportStatus();
  public String getDescription();
}
