package oracle.goldengate.datasource.factory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.conf.DsHandler;
import oracle.goldengate.datasource.conf.MetaDataSrc;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.meta.DbDataSourceMetaData;
import oracle.goldengate.datasource.meta.DefgenDataSourceMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.UserExitDataSourceMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for the creation of a particular {@link GGDataSource}, which
 * requires {@link DsMetaData}.
 * <p>
 * Subclass this to create a suitable factory for some data source.
 */
public abstract class DataSourceFactory {
  private static final Logger logger = LoggerFactory
      .getLogger(DataSourceFactory.class);

  /**
   * Counts the instances of this factory.
   */
  private static final InstanceCounter counter = new InstanceCounter(
      DataSourceFactory.class);
  private final int count;// this refers to this particular instance

  /*
   * Given configuration(s).
   */
  private final DataSourceConfig dataSourceConfig;
  private final DsMetaData dataSourceMetaData;

  /*
   * This is the DataSource used solely by this factory. If it is not
   * present, one will be created during a call to getDataSource().
   */
  private GGDataSource dataSource = null;
  private List<DataSourceListener> handlerList = null;

  /**
   * Keeps the {@link DataSourceConfig} and creates the metadata instance which
   * is assigned to any {@link GGDataSource} created by this factory.
   * <p>
   * The metadata is created only once, during the execution of this
   * constructor.
   */
  protected DataSourceFactory(DsConfiguration conf) throws ConfigException {
    // The shared counter is incremented before reading, so the first factory gets count 1;
    // shutdown() decrements it again.
    counter.increment();
    count = counter.getCount();
    if (logger.isDebugEnabled()) {
      logger.debug("creating base factory for "
          + this.getClass().getSimpleName() + ", instance #" + count
          + " from class: " + counter);
    }

    // The cast throws ClassCastException unless the configuration is a DataSourceConfig.
    dataSourceConfig = (DataSourceConfig) conf;
    // The metadata is made here exactly once, and every data source from this factory must share
    // this same instance.
    dataSourceMetaData = initMetaData(dataSourceConfig);
  }

  protected enum DsState {
    UNSET, CREATED, INITIALIZED, STARTED, SHUTDOWN
  }

  /**
   * Contains two possible outputs for the state checking method.
   */
  protected enum CheckStateAction {
    /**
     * Only log the error, but don't take further action.
     */
    WARN_ONLY,
    /**
     * Throw a {@link ConfigException}.
     */
    THROW_UP
  }

  /**
   * State of DataSource creation by factory.
   */
  private DsState dsState = DsState.UNSET;

  /**
   * If the datasource state is NOT as expected, this throws a
   * {@link ConfigException} via the overloaded method.
   * 
   * @param expected - The datasource state which must be true by call-time of
   *          this.
   * @see #checkState(DsState, CheckStateAction)
   */
  protected void checkState(DsState expected) {
    checkState(expected, CheckStateAction.THROW_UP);
  }

  /**
   * Logs an error if the datasource state is not as expected, and throws a
   * {@link ConfigException} if requested.
   * 
   * @param expected - The datasource state which should be true
   * @param action - The consequence for the datasource being NOT as expected
   *          (i.e. warn-only or send ConfigException).
   */
  protected void checkState(DsState expected, CheckStateAction action) {
    // The message shows the data source name only when one exists; otherwise it prints "null".
    if (dsState != expected) {
      final String msg = "DataSource not properly initialized, state is '"
          + dsState + "' (expected '" + expected
          + "'), datasource=" + ((dataSource == null) ? dataSource
          : dataSource.getName());
      logger.error(msg);
      if (action == CheckStateAction.THROW_UP) {
        throw new ConfigException(msg);
      }
    }
  }

  /**
   * Create <em>once per {@link DataSourceFactory}</em> the {@link GGDataSource}
   * .
   * <p>
   * The configured {@link DataSourceListener}s are added by this method and
   * the data source is then started.
   */
  public final GGDataSource getDataSource() {
    // need to know if already created to know if should be initialized.
    if (dataSource != null) {
      // A second call is only valid after a complete first call; if an earlier start failed, the
      // state is not STARTED and this throws.
      checkState(DsState.STARTED);
      // since already created, must double check...
      assert dataSourceMetaData == dataSource.getMetaData()
          : "Only one metaData instance should exist";
      return dataSource;
    }

    // so it must be uninitialized.
    checkState(DsState.UNSET);

    dataSource = createDataSource(); // (abstract)
    // The state becomes CREATED before the null check, so after a failed creation a retry fails
    // the UNSET check.
    dsState = DsState.CREATED;

    if (dataSource == null) {
      throw new ConfigException("Datasource unable to be created.");
    }
    assert dataSourceMetaData == dataSource.getMetaData()
        : "Only one metaData instance should exist";

    // add all listeners.
    int i = 0;

    /*
     * The handlers are added in the reverse of their configured order.
     */
    List<DataSourceListener> tmpList = getHandlers();
    // Reversal happens in place on the cached list from getHandlers(), so every call flips its
    // order again.
    Collections.reverse(tmpList);
    for (DataSourceListener lsnr : tmpList) {
      if (logger.isDebugEnabled()) {
        logger.debug("adding listener " + (++i) + " to "
            + dataSource.getName() + " (in factory #" + count + " of "
            + counter + "): " + lsnr.getName());
      }
      dataSource.addDataSourceListener(lsnr);
    }

    dsState = DsState.INITIALIZED;

    // The state must be INITIALIZED before start() so the following check can catch a start() that
    // changed it.
    dataSource.start();

    checkState(DsState.INITIALIZED);
    // STARTED is set only after start() returns; if start() throws, the state stays INITIALIZED.
    dsState = DsState.STARTED;

    return dataSource;
  }

  protected abstract GGDataSource createDataSource();

  /**
   * Accessor for the GG {@link DataSourceConfig}.
   * 
   * @return the {@link DataSourceConfig} used the data source configuration.
   */
  protected final DataSourceConfig getConfig() {
    return dataSourceConfig;
  }

  /**
   * Accessor for the GG {@link DsMetaData} of this factory.
   * 
   * @return the {@link DsMetaData} used by the data source.
   */
  public final DsMetaData getMetaData() {
    if (logger.isDebugEnabled()) {
      logger.debug("getting metadata from factory for "
          + this.getClass().getSimpleName() + ", instance #" + count
          + " from class: " + counter + ", meta: " + dataSourceMetaData);
    }
    return dataSourceMetaData;
  }

  /**
   * create the appropriate metadata instance based on the user-specified
   * {@link MetaDataSrc} property.
   * 
   * @param conf
   * @throws ConfigException
   */
  private final DsMetaData initMetaData(DataSourceConfig conf)
      throws ConfigException {
    DsMetaData dsMeta = null;

    try {

      final MetaDataSrc metaSrc = conf.getMetaDataSource();
      // A null metadata source throws a NullPointerException at this switch, and it is not caught
      // below.
      switch (metaSrc) {
      case sourcedefs:
        final File file = conf.getSourceDefsFile();
        logger.debug("Creating metadata from sourcedef's file. "
            + "Loading all sourcedef metadata from: " + file);
        try {
          dsMeta = new DefgenDataSourceMetaData(file);
        } catch (FileNotFoundException e) {
          String msg = "Sourcedef file not found: '"
              + file.getAbsolutePath() + "'"
              + e.getLocalizedMessage();
          logger.error(msg);
          throw (new ConfigException(msg, e));
        }
        break;
      case jdbc:
        logger.debug("Creating JDBC metadata. Metadata will be loaded"
            + " from the database as needed.");
        String url = conf.getProperty(PropertyOption.Prop.JDBC_URL);
        String user = conf.getProperty(PropertyOption.Prop.JDBC_USER);
        String pass = conf.getProperty(PropertyOption.Prop.JDBC_PASSWORD);
        dsMeta = new DbDataSourceMetaData(url, user, pass);
        break;
      case userexit:
        logger.debug("Creating userexit (empty) metadata. Metadata will be "
            + "dynamically added as it arrives.");
        dsMeta = new UserExitDataSourceMetaData();
        break;
      case dynamic:
        logger.debug("Creating dynamic (empty) metadata. Metadata will be "
            + "dynamically added as it arrives.");
        dsMeta = new DsMetaData();
        break;
      default:
        logger.warn("Unknown metadata source ( " + metaSrc
            + "), using default.");
        dsMeta = new DsMetaData();
        break;
      }
      return dsMeta;
    } catch (ConfigException ex) {
      logger.warn("Could not initialize factory, " + ex.getLocalizedMessage());
      throw ex;
    }
  }

  /**
   * Collect the {@link DataSourceListener} of each {@link DsHandler} in the
   * configuration. The list is built only once.
   * 
   * @return This factory's {@link List} of {@link DataSourceListener} from the
   *         DataSource configuration.
   * @throws ConfigException if a handler has no listener.
   */
  protected final List<DataSourceListener> getHandlers()
      throws ConfigException {

    // The list is cached, so later configuration changes are not picked up; callers receive the
    // same mutable list.
    if (handlerList != null) {
      return handlerList;
    }
    handlerList = new ArrayList<DataSourceListener>();

    final List<DsHandler> targets = dataSourceConfig.getHandlers();

    // One handler without a listener aborts the whole build, leaving a partly filled cached list
    // that later calls return as is.
    for (DsHandler h : targets) {
      DataSourceListener lsn = h.getDataSourceListener();
      if (lsn != null) {
        handlerList.add(h.getDataSourceListener());
      } else {
        String msg = "No handler created for '" + h
            + "'.";
        logger.warn(msg);
        throw new ConfigException(
            "Unable to create handler, " + h);
      }
    }
    return handlerList;
  }

  /**
   * Create an instance of the named {@link DataSourceListener} class.
   * 
   * @param className The name of the handler class to be loaded.
   * @throws ClassNotFoundException if the class is not in the CLASSPATH.
   */
  protected DataSourceListener loadListener(String className)
      throws ClassNotFoundException, InstantiationException,
      IllegalAccessException {
    // Needs a public no-argument constructor; a class that does not implement DataSourceListener
    // fails with ClassCastException.
    final DataSourceListener h = (DataSourceListener) Class
        .forName(className).newInstance();
    return h;
  }

  /**
   * Ensure that the {@link #dataSource} and {@link #dataSourceMetaData} close.
   * <p>
   * If subclasses have extra things to do, then in the overridden
   * {@link #shutdown()}, always remember to call <code>super</code>!
   */
  public void shutdown() {
    if (logger.isDebugEnabled()) {
      logger.debug("shutdown base factory for "
          + this.getClass().getSimpleName() + ", instance #" + count
          + " from class: " + counter);
    }
    // After a normal run the state is STARTED; any other state means getDataSource did not finish.
    if (dsState != DsState.STARTED) {
      logger.warn("Factory (" + this.getClass().getSimpleName() + ", instance #"
          + count + ") had not finished initialization before shutdown.");
    }
    // Set before closing, so a second call finds dataSource null and only logs; it still closes
    // the metadata and decrements the counter again.
    dsState = DsState.SHUTDOWN;

    if (dataSource != null) {
      assert dataSourceMetaData == dataSource.getMetaData()
          : "Only one metaData instance should exist";
      dataSource.close();
      dataSource = null;
    } else {
      logger.warn(counter.toString() + " (instance #" + count
          + ") dataSource can't be closed, was already null");
    }
    if (dataSourceMetaData != null) {
      dataSourceMetaData.close();
    }
    counter.decrement();
  }
}
