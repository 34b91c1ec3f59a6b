package oracle.goldengate.datasource.conf;

import oracle.goldengate.datasource.DbDataSource;
import oracle.goldengate.datasource.UserExitDataSource;
import oracle.goldengate.datasource.XMLDataSource;
import oracle.goldengate.datasource.format.DsFormatter;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the {@link Sources} enum of known data source types.
 * <p>
 * Each type is described by its data source class (or class name). The
 * instance name of a type is the simple class name, without any package
 * prefix, converted by {@link Convert#toCamelCase(String, int, Object...)}.
 */
public class DsSource {
  private static final Logger logger = LoggerFactory
      .getLogger(DsSource.class);

  /**
   * Each data source type may optionally declare a default formatter, and
   * refers to its data source either by class or by class name.
   */
  public static enum Sources {

    /**
     * The instance name comes from the simple class name, so renaming the referenced class changes
     * the name of this constant as printed.
     */
    jdbc(DbDataSource.class),
    /**
     * Referred to by name only, so this type needs no compile-time dependency on its class;
     * getDataSourceClass() returns null for it.
     */
    jms(
        "oracle.goldengate.messaging.JMSDataSource"),
    userexit(UserExitDataSource.class),
    file(XMLDataSource.class);

    private DsFormatter format; // default formatter, may be null
    private String formatClassName;
    private Class dataSourceClass;
    private String dataSourceClassName;

    private Sources(Class dsClass) {
      // A class-based constant stores only the simple name, which is what findSourceType()
      // compares against.
      this(dsClass, dsClass.getSimpleName(), null);
    }

    private Sources(String clsName) {
      this(null, clsName, null);
    }

    /**
     * Declares a source by class name together with a default formatter.
     * 
     * @param dsClassName
     * @param fmt
     */
    private Sources(String dsClassName, DsFormatter fmt) {
      this(null, dsClassName, fmt);
    }

    private Sources(Class dsClass, DsFormatter fmt) {
      this(dsClass, dsClass.getSimpleName(), fmt);
    }

    /**
     * The formatClassName field is never assigned, so getFormatClassName() always returns null.
     */
    private Sources(Class dsClass, String className, DsFormatter format) {
      dataSourceClass = dsClass;
      dataSourceClassName = className;
      this.format = format;
    }

    @Override
    public String toString() {
      return getInstanceName();
    }

    /**
     * The name used for an instance of this data source type: the simple class
     * name, camel-cased.
     * 
     * @return the instance name
     */
    public String getInstanceName() {
      // use the simple class name, since its fully qualified name
      // probably contains extra parts.
      String s = (dataSourceClass != null) ? dataSourceClass
          .getSimpleName() : dataSourceClassName;

      // be sure to get the data source only part of the classname
      // (in case the fully qualified name was provided).
      int index = s.lastIndexOf(".") + 1;
      // For a name without a dot, lastIndexOf gives -1, the index becomes 0 and the whole name is
      // kept; "a.b.JMSDataSource" gives "JMSDataSource".
      final String clsName = s.substring(index > 0 ? index : 0);

      final String camelCased = Convert.toCamelCase(
          clsName, 9);
      return camelCased;
    }

    /**
     * The default formatter declared for this data source type, or null if
     * none was declared.
     */
    public DsFormatter getFormatter() {
      return format;
    }

    public Class getDataSourceClass() {
      return dataSourceClass;
    }

    public String getDataSourceClassName() {
      return dataSourceClassName;
    }

    public String getFormatClassName() {
      return formatClassName;
    }

    /**
     * Find the enum type which represents a given DataSource classname.
     * 
     * @param clsName - Either the simple name or fully-qualified name of some
     *          data source. If the name is fully qualified, e.g.
     *          'x.y.z.JmsDataSource', then only its simple name needs to be
     *          equal to the class name of a source.
     * @return the corresponding {@link Sources}, or null if no such class name
     *         exists.
     */
    public static Sources findSourceType(String clsName) {
      Sources ret = null;
      for (Sources s : values()) {
        // A null clsName throws a NullPointerException here, and an empty one matches nothing.
        if (s.getDataSourceClassName().equals(clsName)) {
          ret = s;
        } else {
          // Otherwise the last segments are compared, so "x.y.DbDataSource" finds jdbc and
          // "JMSDataSource" finds jms, whose stored name is fully qualified.
          String stored = s.getDataSourceClassName();
          String shortName = clsName.substring(clsName.lastIndexOf('.') + 1);
          if (shortName.equals(stored.substring(stored.lastIndexOf('.') + 1))) {
            ret = s;
          }
        }
        // The first constant in declaration order that matches wins.
        if (ret != null) {
          break;
        }
      }
      return ret;
    }
  }
}
