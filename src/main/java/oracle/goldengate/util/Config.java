package oracle.goldengate.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of configuration properties on top of optional default properties.
 * The defaults are not copied: they are the fallback for keys this config
 * does not set. Changes made through {@link #setProperty(String, String)} are
 * announced to the registered {@link PropertyChangeListener}s.
 */
public class Config implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(Config.class);

  /** The line separator of the platform. */
  public static final String EOL = System.lineSeparator();

  private final Properties props;
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private final String source;

  /**
   * @param defaults the fallback properties; may be null
   */
  public Config(Properties defaults) {
    // "defaults" is only the source label shown by toString.
    this(defaults, "defaults");
  }

  /**
   * Loads the properties from a reader, which is closed afterwards.
   *
   * @param reader the properties
   * @throws ConfigException if the reader cannot be read
   */
  public Config(Reader reader) {
    this(reader, null);
  }

  /**
   * Loads the properties from a reader, which is closed afterwards.
   *
   * @param reader the properties
   * @param defaults the fallback properties; may be null
   * @throws ConfigException if the reader cannot be read
   */
  public Config(Reader reader, Properties defaults) {
    this(defaults, "reader");
    // The caller's reader is closed here, even when loading fails.
    try (Reader r = reader) {
      props.load(r);
    } catch (IOException e) {
      throw new ConfigException("Unable to read properties: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Loads the properties from a file or, if there is no such file, from a
   * classpath resource of that name (with or without a leading '/'), looked
   * up through {@link ConfigClassPath#getClassLoader()}.
   *
   * @param name the file or resource name
   * @param defaults the fallback properties; may be null
   * @throws ConfigException if neither is found, or it cannot be read
   */
  public Config(String name, Properties defaults) {
    // locate runs before any field is set, so a missing name fails before properties exist. source
    // is then the URL text that gets opened.
    this(defaults, locate(name));
    try (InputStream in = new URL(source).openStream()) {
      props.load(in);
    } catch (IOException e) {
      throw new ConfigException("Unable to read properties from " + source + ": " + e.getLocalizedMessage(), e);
    }
    logger.debug("Loaded properties ({}) from {}", props.size(), source);
  }

  private Config(Properties defaults, String source) {
    // Defaults are consulted on lookup, not copied, so later changes to them show through. size()
    // counts only configured keys.
    this.props = new Properties(defaults);
    this.source = source;
  }

  /** @return the URL of the named file or classpath resource */
  private static String locate(String name) {
    // A null or blank name is rejected rather than resolved to the current directory.
    if (name == null || name.trim().isEmpty()) {
      throw new ConfigException("No properties file name given");
    }
    try {
      final File f = new File(name);
      // A file takes precedence over a classpath resource of the same name.
      if (f.isFile()) {
        return f.toURI().toURL().toString();
      }
    } catch (IOException e) {
      throw new ConfigException("Unable to locate properties file: " + name, e);
    }
    // ClassLoader resource names take no leading '/': "/app.properties" is looked up as
    // "app.properties".
    final URL url = ConfigClassPath.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
    if (url == null) {
      throw new ConfigException("Properties file not found as a file or classpath resource: " + name);
    }
    return url.toString();
  }

  /**
   * @return the configured properties; the defaults are their fallback
   */
  public Properties getProperties() {
    return props;
  }

  /**
   * @param key the property name
   * @return the configured value, else the default, else null
   */
  public String getProperty(String key) {
    return props.getProperty(key);
  }

  /**
   * Sets a property and notifies the listeners of the change.
   *
   * @param key the property name
   * @param value the new value; null removes the configured value
   * @return the previous value (configured or default), or null
   */
  public String setProperty(String key, String value) {
    final String old;
    // Reading the old value and writing the new one happen under one lock. Listeners are notified
    // after it is released.
    synchronized (props) {
      // The old value may come from the defaults. Removing a key set only in the defaults leaves
      // the default visible.
      old = props.getProperty(key);
      if (value == null) {
        props.remove(key);
      } else {
        props.setProperty(key, value);
      }
    }
    // PropertyChangeSupport sends no event when old and new are equal and non-null.
    changes.firePropertyChange(key, old, value);
    return old;
  }

  /**
   * Sets every property of p, overriding values already set.
   *
   * @param p the properties to set
   */
  public void loadFromProperties(Properties p) {
    // stringPropertyNames also includes p's defaults, but only keys and values that are Strings.
    for (String key : p.stringPropertyNames()) {
      setProperty(key, p.getProperty(key));
    }
  }

  /**
   * @param listener notified of each changed property
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }

  /**
   * @param listener a listener added before
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changes.removePropertyChangeListener(listener);
  }

  @Override
  public String toString() {
    return "Config(source=" + source + ", properties=" + props.size() + ")";
  }
}
