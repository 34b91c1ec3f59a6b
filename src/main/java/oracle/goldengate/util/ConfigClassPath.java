package oracle.goldengate.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The run-time classpath: directories and jars added while the process runs,
 * for example the install and parameter directories and the jars a handler
 * needs. The application class loader cannot be extended, so the entries go
 * to one class loader of their own, a child of the application class loader.
 * It becomes the context class loader of the thread that adds entries, and
 * {@link Util#newInstance(String)} and {@link Config} load through it.
 */
public final class ConfigClassPath {
  private static final Logger logger = LoggerFactory.getLogger(ConfigClassPath.class);

  private static final Pattern SEPARATORS = Pattern.compile("[" + Pattern.quote(File.pathSeparator) + ",]");

  /**
   * The parent is asked first, so a class also on the application classpath loads from there.
   */
  private static final Loader loader = new Loader(ConfigClassPath.class.getClassLoader());

  private ConfigClassPath() {
  }

  /** A URLClassLoader whose entries can be added after construction. */
  private static final class Loader extends URLClassLoader {
    static {
      // Registered in the subclass's static initializer so this loader can load classes in
      // parallel.
      ClassLoader.registerAsParallelCapable();
    }

    Loader(ClassLoader parent) {
      super(new URL[0], parent);
    }

    @Override
    protected void addURL(URL url) {
      super.addURL(url);
    }
  }

  /**
   * @return the class loader that sees the entries added to the classpath
   */
  public static ClassLoader getClassLoader() {
    return loader;
  }

  /**
   * Adds entries to the classpath. The argument may be a list separated by
   * the path separator or ','. A directory is added as it is; "dir/*" adds
   * the jar files in dir. Entries already present are skipped.
   *
   * @param entries the entries to add; null or blank adds nothing
   * @throws IOException if an entry cannot be resolved to a file path
   */
  public static synchronized void addToClassPath(String entries) throws IOException {
    // Null returns before the context class loader is set.
    if (entries == null) {
      return;
    }
    for (String entry : SEPARATORS.split(entries)) {
      final String e = entry.trim();
      if (e.isEmpty()) {
        continue;
      }
      if (e.equals("*") || e.endsWith(File.separator + "*") || e.endsWith("/*")) {
        // Keeps the trailing separator. A bare "*" leaves an empty name, which means the current
        // directory.
        final String d = e.substring(0, e.length() - 1);
        final File dir = new File(d.isEmpty() ? "." : d);
        // The ".jar" suffix matches in any case. listFiles gives null when the path is not a
        // directory.
        final File[] jars = dir.listFiles((parent, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null) {
          logger.warn("Classpath entry not added, not a directory: " + e);
          continue;
        }
        // listFiles order is unspecified; sorting gives a repeatable load order.
        Arrays.sort(jars);
        for (File jar : jars) {
          add(jar);
        }
      } else {
        add(new File(e));
      }
    }
    // Only the calling thread gets the loader, and it gets it even when every entry was skipped.
    Thread.currentThread().setContextClassLoader(loader);
  }

  private static void add(File f) throws IOException {
    // The canonical path makes different spellings of one file compare equal. Resolving it may
    // throw IOException.
    final URL url = f.getCanonicalFile().toURI().toURL();
    if (Arrays.asList(loader.getURLs()).contains(url)) {
      logger.debug("Already in classpath: {}", url);
      return;
    }
    // Missing entries are still added, so they are found if they appear later.
    if (!f.exists()) {
      logger.debug("Adding classpath entry that does not exist (yet): {}", f);
    }
    loader.addURL(url);
    logger.debug("Added to classpath: {}", url);
  }

  /**
   * Logs the application classpath and the entries added at run time, at
   * debug level.
   */
  public static void logClasspath() {
    if (logger.isDebugEnabled()) {
      logger.debug("java.class.path=" + System.getProperty("java.class.path"));
      logger.debug("added classpath entries: " + Convert.arrayToString(loader.getURLs()));
    }
  }
}
