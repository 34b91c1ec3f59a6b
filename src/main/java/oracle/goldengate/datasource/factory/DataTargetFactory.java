package oracle.goldengate.datasource.factory;

import java.io.File;
import java.io.FileNotFoundException;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataTarget;
import oracle.goldengate.datasource.conf.MetaDataSrc;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.meta.DbDataSourceMetaData;
import oracle.goldengate.datasource.meta.DefgenDataSourceMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for the creation of a particular {@link GGDataTarget}, which
 * requires {@link DsMetaData}.
 * <p>
 * Subclass this to create a suitable factory for some data target.
 */
public abstract class DataTargetFactory {
  private static final Logger logger = LoggerFactory
      .getLogger(DataTargetFactory.class);

  /**
   * Unlike the source factory, this counter is built with an extra leading argument of 1.
   */
  private static final InstanceCounter counter = new InstanceCounter(1,
      DataTargetFactory.class);
  /*
   * Given configuration(s).
   */
  private DataSourceConfig dataSourceConfig;
  private DsMetaData dataSourceMetaData;

  /*
   * This is the DataTarget used solely by this factory. If it is not
   * present, one will be created during a call to getDataTarget().
   */
  private GGDataTarget dataTarget = null;

  /**
   * Keeps the {@link DataSourceConfig} and creates the metadata instance which
   * is assigned to any {@link GGDataTarget} created by this factory.
   * 
   * @param conf
   * @throws ConfigException
   */
  protected DataTargetFactory(DsConfiguration conf) throws ConfigException {
    counter.increment();
    dataSourceConfig = (DataSourceConfig) conf;
    // Only sourcedefs and jdbc are handled; userexit and dynamic fall through to a plain
    // DsMetaData with a warning.
    dataSourceMetaData = initMetaData(dataSourceConfig);
  }

  enum DsState {
    UNSET, CREATED, INITIALIZED, SHUTDOWN
  }

  enum CheckStateAction {
    WARN_ONLY, THROW_UP
  }

  /**
   * State of DataTarget creation by factory.
   */
  private DsState dsState = DsState.UNSET;

  private void checkState(DsState expected) {
    checkState(expected, CheckStateAction.THROW_UP);
  }

  private void checkState(DsState expected, CheckStateAction response) {
    if (dsState != expected) {
      final String msg = "DataTarget not properly initialized, state is '"
          + dsState + "' (expected '" + expected
          + "'), dataTarget=" + ((dataTarget == null) ? dataTarget
          : dataTarget.getName());
      logger.error(msg);
      if (response == CheckStateAction.THROW_UP) {
        throw new ConfigException(msg);
      }
    }
  }

  /**
   * Create <em>once per {@link DataTargetFactory}</em> the {@link GGDataTarget}
   * .
   * 
   * @see #createDataTarget()
   * @see #initDataTarget()
   */
  public final GGDataTarget getDataTarget() {
    // need to know if already created to know if should be initialized.
    if (dataTarget != null) {
      // Repeated calls are valid only once the first call has reached INITIALIZED.
      checkState(DsState.INITIALIZED);
    } else {
      // so it must be uninitialized.
      checkState(DsState.UNSET);
      dataTarget = createDataTarget(); // (abstract)
      // CREATED is set even if createDataTarget() returned null; initDataTarget() then throws.
      dsState = DsState.CREATED;
      initDataTarget();
    }
    return dataTarget;
  }

  protected abstract GGDataTarget createDataTarget();

  /**
   * This gets called after {@link #createDataTarget()} and marks the factory
   * as initialized.
   * 
   * @see #getDataTarget()
   */
  protected void initDataTarget() {
    // A non-null target in the wrong state only logs, while a null target always throws.
    checkState(DsState.CREATED,
        ((dataTarget == null) ? CheckStateAction.THROW_UP
            : CheckStateAction.WARN_ONLY));
    // Overriding subclasses must call this or set the state some other way, otherwise later calls
    // to getDataTarget() fail.
    dsState = DsState.INITIALIZED;
  }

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
   * @return the {@link DsMetaData} used by the data target.
   */
  public final DsMetaData getMetaData() {
    return dataSourceMetaData;
  }

  /**
   * create the appropriate metadata instance based on the user-specified
   * {@link MetaDataSrc} property.
   * 
   * @param conf
   * @throws ConfigException
   */
  private static DsMetaData initMetaData(DataSourceConfig conf)
      throws ConfigException {
    DsMetaData dsMeta = null;

    try {

      final MetaDataSrc metaSrc = conf.getMetaDataSource();
      switch (metaSrc) {
      case sourcedefs:
        final File file = conf.getSourceDefsFile();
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
        String url = conf.getProperty(PropertyOption.Prop.JDBC_URL);
        String user = conf.getProperty(PropertyOption.Prop.JDBC_USER);
        String pass = conf.getProperty(PropertyOption.Prop.JDBC_PASSWORD);
        dsMeta = new DbDataSourceMetaData(url, user, pass);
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
   * Ensure that the {@link #dataTarget} and {@link #dataSourceMetaData} close.
   */
  public void shutdown() {
    // The message shows the shared counter value, not a number for this instance.
    if (dsState != DsState.INITIALIZED) {
      logger.warn("DataTarget ("
          + this.getClass().getSimpleName() + " #" + counter.getCount()
          + ") was not initialized by factory before closed.");
    }
    dsState = DsState.SHUTDOWN;
    if (dataTarget != null) {
      assert dataSourceMetaData == dataTarget.getMetaData()
          : "Only one metaData instance should exist";
      // The target reference is kept after closing, so a second shutdown closes it again.
      dataTarget.close();
    }
    // The metadata is always closed, even when no target was ever created.
    dataSourceMetaData.close();
    counter.decrement();
  }
}
