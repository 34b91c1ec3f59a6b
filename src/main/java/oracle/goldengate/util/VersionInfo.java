package oracle.goldengate.util;

/**
 * Version information of the framework, printed as a banner at start-up. The
 * version is the Implementation-Version of the jar manifest; outside a jar it
 * is unknown.
 */
public class VersionInfo {
  private static final String UNKNOWN = "(unknown: not running from a packaged jar)";

  private final String title;
  private final String version;

  /** Reads the version from the manifest of the jar holding this class. */
  public VersionInfo() {
    // The package, and its manifest attributes, can be null when the class does not come from a
    // jar with a manifest.
    final Package p = VersionInfo.class.getPackage();
    final String t = (p != null) ? p.getImplementationTitle() : null;
    final String v = (p != null) ? p.getImplementationVersion() : null;
    // The trailing space keeps "Title Version: ..." readable; without a title the banner starts
    // with "Version:".
    this.title = (t != null) ? t + " " : "";
    this.version = (v != null) ? v : UNKNOWN;
  }

  /**
   * @return the version information of the running framework
   */
  public static VersionInfo getVersion() {
    // A new instance is built on every call.
    return new VersionInfo();
  }

  /**
   * @return the version banner: version, Java runtime and operating system
   */
  @Override
  public String toString() {
    return title + "Version: " + version + "\n"
        + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
        + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch");
  }
}
