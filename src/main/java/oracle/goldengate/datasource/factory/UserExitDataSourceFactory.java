/*
 * Builds one UserExitDataSource per factory on the base factory's configuration and metadata, and
 * records it in a list shared by all instances until shutdown. A per-class counter tracks live
 * factories. The base getDataSource calls createDataSource, and shutdown lets the base close the
 * source before dropping it from the list.
 */
package oracle.goldengate.datasource.factory;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.UserExitDataSource;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserExitDataSourceFactory
    extends DataSourceFactory {

  private static final Logger logger =
      LoggerFactory.getLogger(UserExitDataSourceFactory.class);
  private UserExitDataSource dataSource;

  /**
   * Data sources created by all instances of this factory and not yet shut
   * down.
   */
  private static List<UserExitDataSource> dataSourceList = 
      new ArrayList<UserExitDataSource>();

  private static final InstanceCounter counter =
      new InstanceCounter(1, UserExitDataSourceFactory.class);

  public UserExitDataSourceFactory(DsConfiguration conf)
      throws ConfigException {
    super(conf);
    counter.increment();
    logger.debug("constructing: " + counter);
  }

  /**
   * Creates the {@link UserExitDataSource}; only one may be created per
   * factory.
   *
   * @return the new datasource.
   */
  @Override
  protected GGDataSource createDataSource() {
    // A second call on the same factory throws rather than replacing the recorded source.
    if (dataSource != null) {
      logger.warn("Instance already created (DataSource #" + counter + ")"
          + " => " + Util.getStackTrace());
      throw new ConfigException(
          "Instance already created (DataSource #" + counter + ")");
    }

    // The base state is still UNSET here, because getDataSource sets CREATED only after this
    // returns.
    checkState(DataSourceFactory.DsState.UNSET);

    DataSourceConfig config = getConfig();
    dataSource = new UserExitDataSource(config, getMetaData());
    dataSourceList.add(dataSource);
    return dataSource;
  }

  /**
   * Shut down the base factory and forget the created {@link #dataSource}.
   */
  @Override
  public void shutdown() {
    checkState(DataSourceFactory.DsState.STARTED, CheckStateAction.WARN_ONLY);
    logger.debug("shutting down: " + counter);
    super.shutdown();
    // Removal comes after the base shutdown has closed the source; if creation never ran,
    // dataSource is null and the list is left unchanged.
    dataSourceList.remove(dataSource);
    dataSource = null;

    counter.decrement();
  }
}
