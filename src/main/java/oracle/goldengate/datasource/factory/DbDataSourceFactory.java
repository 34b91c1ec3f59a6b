/*
 * Supplies the base factory with a DbDataSource built on the factory's own configuration and
 * metadata. It also keeps a per-class instance count, which rises in the constructor and falls
 * after the base shutdown has closed the source and its metadata.
 */
package oracle.goldengate.datasource.factory;

import oracle.goldengate.datasource.DbDataSource;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link DataSourceFactory} which creates a {@link DbDataSource}.
 */
public class DbDataSourceFactory extends DataSourceFactory {

  private static final Logger logger = LoggerFactory
      .getLogger(DbDataSourceFactory.class);

  private static final InstanceCounter counter = new InstanceCounter(1,
      DbDataSourceFactory.class);

  public DbDataSourceFactory(DsConfiguration conf) {
    super(conf);
    counter.increment();
    logger.debug("constructing: " + counter);
  }

  @Override
  protected GGDataSource createDataSource() {
    // Passing getMetaData() hands over the single metadata instance built by the base constructor,
    // which getDataSource asserts is the one the new source reports.
    DbDataSource dataSource = new DbDataSource(getConfig(), getMetaData());
    return dataSource;
  }

  /**
   * Shut down the base factory, then update the instance counter.
   */
  @Override
  public void shutdown() {
    super.shutdown();

    logger.debug("shutting down: " + counter);
    counter.decrement();
  }
}
