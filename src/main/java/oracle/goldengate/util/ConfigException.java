package oracle.goldengate.util;

/**
 * Signals an invalid or missing configuration value. Unchecked, so it passes
 * through the configuration and start-up code without throws clauses.
 */
public class ConfigException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ConfigException(String msg) {
    super(msg);
  }

  public ConfigException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * @param config the configuration the problem was found in, named in the message
   * @param msg the problem
   */
  public ConfigException(Config config, String msg) {
    // The config is rendered with its toString() into the message; a null config shows as "null".
    super(msg + " (config: " + config + ")");
  }
}
