package oracle.goldengate.datasource;

import java.io.Serializable;
import java.util.Map;

/**
 * A container for a description of the type of handler to be instantiated.
 *
 *
 */
public abstract class HandlerFactory implements Serializable {

  // Listener-specific properties
  protected Map<String, Object> handlerProps;
  // Formatter properties
  protected Map<String, Object> formatterProps;
  // free-form description, returned by toString()
  protected String description;

  /**
   * Arg is map of config properties to set for this handler.
   *
   * <p/>
   * A handler configuration map is a set of dynamic name-value pairs.
   *
   * @param props config property values
   */
  public void setHandlerProperties(Map<String, Object> props) {
    // The map is stored as given, not copied, so later changes to it are visible here. Serializing
    // this factory requires serializable values in the map.
    handlerProps = props;
  }

  /**
   * Arg is map of config properties to set for the formatter being added to this handler,
   * <p/>
   * A formatter configuration map is a set of dynamic name-value pairs.
   *
   * @param props config property values
   */
  public void setFormatterProperties(Map<String, Object> props) {
    // Stored as given, like the handler properties.
    formatterProps = props;
  }

  /**
   * Used when multiple DataSourceListeners being instantiated, differentiated by their
   * construction properties.
   *
   * @param desc free-form description of this object
   */
  public void setDescription(String desc) {
    description = desc;
  }

  /**
   * Instantiate a new listener.
   *
   * @return new handler instance
   */
  public abstract DataSourceListener instantiateHandler();


  @Override
  public String toString() {
    // Null when setDescription() was never called.
    return description;
  }

}
