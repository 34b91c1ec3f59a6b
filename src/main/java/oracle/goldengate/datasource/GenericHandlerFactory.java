/*
 * Builds a listener by creating an instance of the class named through setListenerClassName. The
 * name is read only when instantiateHandler runs, so it must be set first. Any object that is not
 * a DataSourceListener is logged and rejected with a ConfigException.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiates a DataSourceListener from a configured class name.
 */
@SuppressWarnings("unused")
public class GenericHandlerFactory extends HandlerFactory {

  private static final Logger logger = LoggerFactory.getLogger(GenericHandlerFactory.class);

  private String listenerClassName;

  public void setListenerClassName(String className) {
    listenerClassName = className;
  }

  @Override
  public DataSourceListener instantiateHandler() {

    Object obj = Util.newInstance(listenerClassName);

    // If Util.newInstance returns null, this instanceof test fails too, so the caller gets the
    // ConfigException rather than a null listener.
    if (obj instanceof DataSourceListener) {
      return (DataSourceListener) obj;
    } else {
      ConfigException ce = new ConfigException("Unable to create instance of Handler ["
        + listenerClassName + "].");
      logger.error("Unable to create instance of Handler ["
        + listenerClassName + "].", ce);
      throw ce;
    }

  }

}
