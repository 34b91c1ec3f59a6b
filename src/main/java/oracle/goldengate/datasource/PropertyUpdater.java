package oracle.goldengate.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a property change.
 * Receives key and value and returns the new value.
 */
public class PropertyUpdater {

  private static final Logger logger = LoggerFactory.getLogger(PropertyUpdater.class);

  private DsConfiguration dsConfig;
  private String key;

  public PropertyUpdater(DsConfiguration conf) {

    this.dsConfig = conf;
  }

  /**
   * save key (should be applied 1st):
   * @param key the property key to update
   */
  public  void setKey(String key) {
    // setKey must be called before reportChange. Otherwise the property is set under a null key.
    logger.info("set key: '" + key + "'" );
    this.key = key;
  }

  /**
   * receives the value and applies it to the properties:
   */

  public String reportChange(String value) {
    logger.info("========> received message (propertyUpdate): key='" + this.key + ", value='" + value +  "'");
 System.out.println("====>received message: key='" + this.key + ", value='" + value +  "'");

    // dsConfig is cast to DataSourceConfig, so any other DsConfiguration fails here with
    // ClassCastException.
    String old = ((DataSourceConfig) this.dsConfig).setProperty(this.key, value);
    logger.info("=======> updated (propertyUpdate): key=" + this.key + ", value=" + value + ", (was: " + old +  ")");

    // The value just applied is returned, not the previous one. The previous value is only logged.
    return value;
  }
}
