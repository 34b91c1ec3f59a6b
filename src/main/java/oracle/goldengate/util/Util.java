package oracle.goldengate.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers: reflective instantiation, stack traces, system properties,
 * resources and timestamp conversion.
 */
public final class Util {
  private static final Logger logger = LoggerFactory.getLogger(Util.class);

  /**
   * Julian day number of the day that begins at noon of 1970-01-01; Julian
   * days begin at noon, so the epoch is 12 hours earlier.
   */
  private static final long JULIAN_DAY_1970_01_01 = 2440588L;

  /** Microseconds from the start of the Julian day count to 1970-01-01T00:00Z. */
  private static final long JULIAN_EPOCH_MICROS =
      JULIAN_DAY_1970_01_01 * 86_400_000_000L - 12L * 3_600_000_000L;

  private Util() {
  }

  /**
   * Builds objects of one type from arguments, e.g. names from their text.
   *
   * @param <T> the type built
   */
  public static abstract class Factory<T> {
    /**
     * @param args the arguments the object is built from
     * @return the new object
     */
    public abstract T create(Object... args);
  }

  /**
   * Creates an instance of the named class with its public no-argument
   * constructor. The class is loaded through {@link ConfigClassPath}, so
   * classpath entries added at run time are visible.
   *
   * @param className fully qualified class name
   * @return the new instance
   * @throws ConfigException if the class cannot be loaded or instantiated
   */
  public static Object newInstance(String className) {
    // Empty arrays select the public no-argument constructor.
    return newInstance(className, new Object[0], new Class<?>[0]);
  }

  /**
   * Creates an instance of the named class with the public constructor taking
   * the given parameter types.
   *
   * @param className fully qualified class name
   * @param args the constructor arguments
   * @param types the constructor parameter types
   * @return the new instance
   * @throws ConfigException if the class cannot be loaded or instantiated
   */
  public static Object newInstance(String className, Object[] args, Class<?>[] types) {
    try {
      // Passing true runs the class's static initializers now, so their failures surface here as
      // ConfigException.
      final Class<?> c = Class.forName(className, true, ConfigClassPath.getClassLoader());
      // getConstructor finds only public constructors whose declared parameter types equal the
      // given types exactly.
      final Object o = c.getConstructor(types).newInstance(args);
      logger.debug("Created instance of class: {}", className);
      return o;
    } catch (InvocationTargetException e) {
      // The constructor's own exception is reported, not the reflective wrapper around it.
      throw new ConfigException("Unable to create instance of class: " + className + ": " + e.getCause(), e.getCause());
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      // LinkageError covers classes whose dependencies are missing or fail to initialize, so every
      // failure ends as ConfigException.
      throw new ConfigException("Unable to create instance of class: " + className + ": " + e, e);
    }
  }

  /**
   * @return the stack of the calling thread, one frame a line
   */
  public static String getStackTrace() {
    return getStackTrace(Integer.MAX_VALUE);
  }

  /**
   * @param depth the maximum number of frames
   * @return the innermost frames of the calling thread's stack, one a line
   */
  public static String getStackTrace(int depth) {
    // The Throwable records the stack at this point, so frame 0 is always this method.
    final StackTraceElement[] stack = new Throwable().getStackTrace();
    final StringBuilder sb = new StringBuilder();
    // frame 0 is this method, frame 1 may be getStackTrace()
    int i = (stack.length > 1 && stack[1].getClassName().equals(Util.class.getName())) ? 2 : 1;
    // A depth of 0 or less gives an empty string; otherwise the result starts with a newline.
    for (int n = 0; i < stack.length && n < depth; i++, n++) {
      sb.append("\n\tat ").append(stack[i]);
    }
    return sb.toString();
  }

  /**
   * @param key the system property name
   * @return the system property value, or null if unset
   */
  public static String getSystemProperty(String key) {
    return System.getProperty(key);
  }

  /**
   * @param key the system property name
   * @param def the value to use if the property is unset
   * @return the system property value, or def if unset
   */
  public static String getSystemProperty(String key, String def) {
    return System.getProperty(key, def);
  }

  /**
   * @param s properties in the properties-file format, e.g. "a=1\nb=2"
   * @return the properties
   */
  public static Properties getPropertiesFromString(String s) {
    final Properties p = new Properties();
    try {
      // A null string throws NullPointerException from StringReader.
      p.load(new StringReader(s));
    } catch (IOException e) {
      throw new GGException("Unable to read properties from string", e);
    }
    return p;
  }

  /**
   * Locates a file: a local (file system) file, else a packaged resource of
   * the classpath (with or without a leading '/').
   *
   * @param fname the file or resource name
   * @return the file
   * @throws GGException if neither a file nor a file-system resource is found
   */
  public static File loadFileResource(String fname) throws GGException {
    final File f = new File(fname);
    // An existing file wins over a resource of the same name; relative paths resolve against the
    // working directory.
    if (f.exists()) {
      return f;
    }
    // ClassLoader resource names take no leading '/', unlike Class.getResource, so it is stripped.
    final URL url = ConfigClassPath.getClassLoader().getResource(fname.startsWith("/") ? fname.substring(1) : fname);
    // Only file: URLs convert to a File; a resource inside a jar is found but rejected.
    if (url != null && "file".equals(url.getProtocol())) {
      try {
        return new File(url.toURI());
      } catch (URISyntaxException e) {
        throw new GGException("Unable to load resource: " + fname + " (" + url + ")", e);
      }
    }
    throw new GGException("Unable to load file or resource: " + fname + (url != null ? " (not a file: " + url + ")" : ""));
  }

  /**
   * Converts a Julian timestamp, in microseconds since the start of the Julian
   * day count, to an instant with microsecond precision.
   *
   * @param julianMicros the Julian timestamp
   * @return the instant
   */
  public static Instant fromJulianTimestamp(long julianMicros) {
    // A timestamp of 210866760000000000 gives 1970-01-01T00:00Z; adding 86400000000 gives the next
    // day.
    return Instant.EPOCH.plus(julianMicros - JULIAN_EPOCH_MICROS, ChronoUnit.MICROS);
  }
}
