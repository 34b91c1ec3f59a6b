package oracle.goldengate.datasource.factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.XMLDataSource;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link DataSourceFactory} which creates a {@link XMLDataSource}.
 */
public class XMLDataSourceFactory extends DataSourceFactory {
  private static final Logger logger = 
      LoggerFactory.getLogger(XMLDataSourceFactory.class);

  private static final InstanceCounter counter =
      new InstanceCounter(1, XMLDataSourceFactory.class);

  private final Reader xmlInput;

  public XMLDataSourceFactory(DataSourceConfig conf) {
    super(conf);

    // The file is opened in the constructor, so a missing file fails construction after the
    // metadata is already built, and that metadata is never closed.
    xmlInput = getInputFileAsReader();
    counter.increment();
    logger.debug("constructing: " + counter);
  }

  /**
   * Open the input file named in the data source configuration.
   *
   * @return a {@link BufferedReader} on the {@link File} specified by
   *         the configuration.
   * @throws ConfigException if the file is not found.
   */
  private Reader getInputFileAsReader() {
    File f = new File(getConfig().getInputFilename());
    BufferedReader buf = null;
    logger.debug("get input filename: {}",  f.getAbsolutePath());
    try {
      // FileReader uses the platform default charset.
      buf = new BufferedReader(new FileReader(f));
    } catch (FileNotFoundException e) {
      logger.warn("Could not find file, \"{}\": {}", f, e);
      // The file is opened only once, so a data source can be created from this reader once; the
      // base class already ensures a single creation.
      throw new ConfigException("Input file not found, " + f + ": " + e);
    }
    return buf;
  }

  @Override
  protected GGDataSource createDataSource() {
    XMLDataSource dataSource =
        new XMLDataSource(xmlInput, getConfig(), getMetaData());
    return dataSource;
  }

  /**
   * Shut down the base factory, then update the instance counter.
   */
  @Override
  public void shutdown() {
    super.shutdown();
    try {
      // The data source may have closed it already; closing again does nothing.
      xmlInput.close();
    } catch (IOException e) {
      logger.warn("exception closing input file, " + e);
    }
    logger.debug("shutting down: " + counter);
    counter.decrement();
  }
}
