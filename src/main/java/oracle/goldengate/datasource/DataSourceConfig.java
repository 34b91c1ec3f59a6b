package oracle.goldengate.datasource;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.goldengate.datasource.conf.CheckpointConfig;
import oracle.goldengate.datasource.conf.DsHandler;
import oracle.goldengate.datasource.conf.DsSource;
import oracle.goldengate.datasource.conf.MetaDataSrc;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.format.DateFormatAdapter;
import oracle.goldengate.format.GGDateFormat;
import oracle.goldengate.util.Config;
import oracle.goldengate.util.ConfigClassPath;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.Units;
import oracle.goldengate.util.Util;
import oracle.goldengate.util.VersionInfo;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class DataSourceConfig implements DsConfiguration, Serializable {

	private static final InstanceCounter counter = new InstanceCounter(DataSourceConfig.class);
	private static final Logger logger = LoggerFactory.getLogger(DataSourceConfig.class);

	/*
	 * Static Messages
	 */
	private static final String MSG_CONFIG_FILE_NOT_FOUND_1s = "Configuration file \"%s\" not found.";
	private static final String MSG_CONFIG_FILE_UNABLE_TO_READ_1s = "Configuration file \"%s\" unable to be read from file system.";
	private static final String MSG_ENV_VAR_IS_DEPRECATED_1s_2s = "Using the system environmental variable \"%1$s\" is deprecated. Ignoring the setting: %1$s=\"%2$s\"";
	private static final String MSG_UPDATE_GG_HOME_WITH_SYSTEM_PROPERTY_1s_2s_3s_4s = "Overriding GoldenGate 'home' directory from property file (%s=%s); using the System Property instead: %s=%s";
	private static final String MSG_OPTION_NOT_VALID_HANDLER = "Option is not valid handler: %s. Valid values are: { %s }";
	private static final String MSG_INCORRECT_CASE_FOR_KEY = "Invalid key '%1$s' (incorrect case) given for property '%2$s'.  Keys are case-sensitive. The correct syntax to use is: %2$s={value}";
	/*
	 * Static variables default variables
	 */
	private static String DEFAULT_STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static String DEFAULT_TRAIL_DATE_FORMAT_ORACLE = "yyyy-MM-dd:HH:mm:ss.SSS";
	public static final String DEFAULT_REPORT_FORMAT = "/oracle/goldengate/datasource/${datasource}_report.vm";
	private static final String DEFAULT_RETRY_EXCEPTION_POLICY = "{ java.lang.Exception, 0, 0ms, false }";
	/*
	 * Public static variables
	 */
	public static final String GG_HOME_PROPERTY = "gg.home";
	public static final String DEFAULT_VELOCITY_PROPERTIES = "/gg-velocity.properties";

	/**
	 * The default properties. This variable is used to set the default properties
	 * of the Config property. <br>
	 * <strong>Note:</strong> Keys may contain '%s' where the default name argument
	 * is to be inserted.
	 *
	 */
	public static final Object[][] defaultPropertyValues = {
			// by default set the source to the userexit interface
			{ PropertyOption.Prop.SOURCE, DsSource.Sources.userexit.name() },
			// default is the system property "gg.home", if set; otherwise the current
			// directory
			{ PropertyOption.Prop.GG_HOME, Util.getSystemProperty(GG_HOME_PROPERTY, ".") },
			// set the directory prefix for trail data
			{ PropertyOption.Prop.DIRDAT, "dirdat" },
			// set the directory prefix for source Definitions
			{ PropertyOption.Prop.DIRDEF, "dirdef" },
			// set the directory prefix for configuration files
			{ PropertyOption.Prop.DIRPRM, "dirprm" },
			// default formatter is the generic XML formatter
			{ PropertyOption.Prop.TARGET_FORMAT, "oracle.goldengate.datasource.format.GenericXmlFormatter" },
			// default properties for the formatters using velocity
			{ PropertyOption.Prop.VELOCITY_PROPERTIES, DEFAULT_VELOCITY_PROPERTIES },
			// by default the output file is output.xml
			{ PropertyOption.Prop.OUTFILE, "output.xml" },
			// default metadata source
			{ PropertyOption.Prop.METADATA_SRC, MetaDataSrc.userexit.name() },
			// default template for status report
			{ PropertyOption.Prop.REPORT_FORMAT, DEFAULT_REPORT_FORMAT },
			// default schedule for status report
			{ PropertyOption.Prop.REPORT_SCHEDULE, "1hr" },
			// Setting the format option (default: no formatting option)
			{ PropertyOption.Prop.DATE_FORMAT, PropertyOption.DateFormatOption.none },
			// Setting the parser option (default: no parser)
			{ PropertyOption.Prop.DATE_PARSER, PropertyOption.DateParserOption.none },
			// Broken trail by default is False
			{ PropertyOption.Prop.BROKEN_TRAIL, PropertyOption.BooleanOption.FALSE.name() },
			// By default the checkpoint mode is java2cuserexit (allow checkpoints
			// from both C and Java)
			{ PropertyOption.Prop.CHECKPOINT_MODE, PropertyOption.CheckPointOption.java2cuserexit.name() },
			{ PropertyOption.Prop.TOKEN_STORE_IMPL, PropertyOption.TokenStoreImpl.userexit.name() },
			{ PropertyOption.Prop.RETRY_EXCEPTION_POLICY, DEFAULT_RETRY_EXCEPTION_POLICY },
			// auto-commit is on by default
			{ PropertyOption.Prop.AUTO_COMMIT, PropertyOption.BooleanOption.TRUE.name() },
			{ PropertyOption.Prop.BUFFER_OPS, Integer.toString(0) }, /*
																 * do not buffer ops; attempt to flush ops to the
																 * handler as they become available
																 */
			{ PropertyOption.Prop.PROPERTY_UPDATE_MAX_BUFFER, Integer.toString(1073741823) }, /*
																							 * default max size to
																							 * not buffer indefinitely
																							 */
			// by default, the frequency with which to fetch configuration updates
			{ PropertyOption.Prop.PROPERTY_UPDATES_APPLY_INTERVAL, PropertyOption.ApplyPropertyUpdates.none },
			// Setting the JMS message ID default regardless of the target JMS API; default
			// creates a time-based msgID
			{ PropertyOption.Prop.JMS_MESSAGE_ID, PropertyOption.MsgIdType.time },
			// Setting the JMS Local Transaction default regardless of the target JMS API
			{ PropertyOption.Prop.JMS_LOCAL_TX, PropertyOption.BooleanOption.TRUE.name() },
			// Setting the JMS message receiver timeout
			{ PropertyOption.Prop.JMS_MESSAGE_RECEIVE_TIMEOUT, 3000 }

	};
	/*
	 * Configuration file names
	 */
	/**
	 * <p>
	 * Names of the environment variables / system properties that may point to the
	 * configuration file.
	 * </p>
	 */
	public static String GGS_USEREXIT_CONF = "GGS_USEREXIT_CONF";
	public static String GGS_JAVAUSEREXIT_CONF = "GGS_JAVAUSEREXIT_CONF";
	public static String GGS_CONF = "oracle.goldengate.conf";

	/**
	 * @deprecated Replaced by {@link #GGS_USEREXIT_CONF} or
	 *             {@link #GGS_JAVAUSEREXIT_CONF}
	 */
	public static @Deprecated String GGUE_PROPERTIES = "GGUE_PROPERTIES";

	/**
	 * Deprecated environment variable for the configuration file; its value is
	 * ignored and a warning is logged if set.
	 * 
	 */
	public static @Deprecated String GG_USEREXIT_PROPFILE = "GG_USEREXIT_PROPFILE";
	/*
	 * Member(s) for deprecation check
	 */

	/**
	 * Whether to warn about the deprecated {@link #GG_USEREXIT_PROPFILE} setting.
	 */
	private boolean deprecationCheck = true;
	/*
	 * Member variables
	 */
	private final Config config;
	/**
	 * Field initializers run before any constructor body, so the defaults exist before Config is
	 * built from them.
	 */
	private final Properties defaultProperties = getNewDefaultProperties();

	private ArrayList<DsHandler> handlers = null;
	/**
	 * The (potential) DateParser/formatter
	 */
	private DateFmt dateReformat;
	private PropertyOption.MsgIdType msgIdType = null;
	private String msgIdHeaderKey = null;
	/**
	 * The parent/caller to update properties
	 */
	private RequestPropertyUpdate updater;
	/**
	 * Fetch configuration updates at load time.
	 */
	private final boolean fetchPropertiesAtStartup;

	private CheckpointConfig checkpointImpl = null;

	private PropertyOption.ApplyPropertyUpdates applyPropertyUpdates = null; // How frequently to fetch configuration
																				// updates
																				// from the configuration file

	final boolean warnOnNoHandlers;

	/**
	 * Optional version info about the calling application
	 */
	private transient VersionInfo versionInfo;
	/**
	 * Strings for error message
	 */
	protected static final String CONST_ERR_MSG_NO_ACTIVE_HANDLER_DEFN = "More than one handler is configured and an active handler is not specified. Please use gg.activehandler=handlerName to configure whenever grouping properties are being used in any of the handlers."; //$NON-NLS-1$
	protected static final String CONST_ERR_MSG_INCORRECT_ACTIVE_HANDLER = "Incorrect active handler specified. gg.activehandler can be one of the handler entries from gg.handlerlist property only"; //$NON-NLS-1$

	/**
	 * A candidate source for the configuration file: the key that names it (null for the
	 * constructor argument), its value, and a description used only in logs.
	 */
	private static final class Tuple {
		final String key, value, desc;
		private static final int KEY = 0, VALUE = 1, DESC = 2;

		/**
		 * The array must hold key, value and description at indexes 0, 1 and 2.
		 */
		public Tuple(String[] p) {
			this(p[KEY], p[VALUE], p[DESC]);
		}

		public Tuple(String f, String d) {
			this(null, f, d);
		}

		public Tuple(String k, String f, String d) {
			key = k;
			value = f;
			desc = d;
		}

		/**
		 * A null key marks the constructor-argument entry, which is the fallback choice.
		 */
		public boolean isDefault() {
			return this.key == null;
		}

		/**
		 * A value of only whitespace counts as unset, so for example GGS_USEREXIT_CONF="  " does
		 * not override an earlier choice.
		 */
		public boolean isSet() {
			return this.value != null && this.value.trim().length() > 0;
		}

		@Override
		public String toString() {
			// Example output: GGS_CONF='my.properties' (Java system property (set to classpath
			// resource)).
			return (key != null ? key + "=" : "(default) ") + "'" + value + "' (" + desc + ")";
		}
	}

	/*
	 * Constructors ========================================================
	 */

	/**
	 * Create a default DataSourceConfig instance.
	 */
	public DataSourceConfig() {
		this(new Properties());
		// The no-argument constructor replaces two defaults: checkpoints become external and no
		// token store is used. The previous values are returned only for logging.
		String oldchk = setProperty(PropertyOption.Prop.CHECKPOINT_MODE, PropertyOption.CheckPointOption.external.name());
		String oldtkn = setProperty(PropertyOption.Prop.TOKEN_STORE_IMPL, PropertyOption.TokenStoreImpl.none.name());
		logger.debug(
				"Setting default checkpoint mode, " + PropertyOption.Prop.CHECKPOINT_MODE + "=" + PropertyOption.CheckPointOption.external.name() + " (was: " + oldchk + ")");
		logger.debug("Setting default token store, " + PropertyOption.Prop.TOKEN_STORE_IMPL + "=" + PropertyOption.TokenStoreImpl.none.name() + " (was: " + oldtkn + ")");
	}

	/**
	 * <p>
	 * Create a default DataSourceConfig instance, with default settings for any
	 * number of properties, each given as a { key, value } pair.
	 * </p>
	 * 
	 * @param args properties to set
	 */
	public DataSourceConfig(String[][] args) {
		// Defaults, including the two overrides of the no-argument constructor, are applied first,
		// so any pair in args overrides them. Each entry must have at least two elements.
		this();
		for (String[] s : args) {
			logger.debug("Setting default property: " + s[0] + "='" + s[1] + "'");
			// This goes through the case check, so a known key in the wrong case throws.
			setProperty(s[0], s[1]);
		}
	}

	/**
	 * <p>
	 * Create a config with a copy of the specified properties, on top of the
	 * default properties.
	 * </p>
	 * 
	 * @param prps properties to be copied
	 */
	public DataSourceConfig(Properties prps) {
		counter.increment();
		logger.trace("Construct DataSourceConfig (instance: " + counter + ") with properties (size=" + prps.size() + ")");
		// The defaults object is shared with Config as its fallback, so Config lookups resolve
		// unset keys from the defaults.
		this.config = new Config(this.defaultProperties);
		logger.info("Initializing with default properties: " + this.config);
		this.warnOnNoHandlers = false;
		Enumeration e = prps.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = prps.getProperty(key);
			// Only non-null values are copied. Every key goes through setProperty, so keys with
			// the wrong case throw here.
			if (value != null) {
				setProperty(key, value);
			}
		}
		// This is read after the copy so that a caller-supplied value is honoured.
		this.fetchPropertiesAtStartup = getBoolProperty(PropertyOption.Prop.PROPERTY_UPDATES_AT_STARTUP);
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
	}

	/**
	 * <p>
	 * Create a config with a copy of the specified properties.
	 * </p>
	 * 
	 * <p>
	 * This is a convenience method to use a Config instance directly, as a builder.
	 * </p>
	 * 
	 * @param c config with properties to be copied
	 */
	public DataSourceConfig(Config c) {
		this(c.getProperties());
	}

	/**
	 * <p>
	 * Create a config with the properties specified in the reader.
	 * </p>
	 * 
	 * @param props properties reader
	 */
	public DataSourceConfig(Reader props) {
		this(new Config(props).getProperties());
	}

	/**
	 * <p>
	 * Create a config with the properties read from the given properties file name.
	 * </p>
	 * 
	 * @param propertiesFileName property file name (will looks sequentially; see
	 *                           exception)
	 * @throws ConfigException if a configuration properties could not be found in
	 *                         any of the default locations, or will not be loaded
	 */
	public DataSourceConfig(String propertiesFileName) throws ConfigException {
		counter.increment();
		logger.debug("Constructing DataSourceConfig (" + counter + ") with properties file, \"" + propertiesFileName + "\"");
		this.warnOnNoHandlers = true;

		if (logger.isTraceEnabled()) {
			logger.trace("================ Environment ===============");
			for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
				logger.trace("  " + entry.getKey() + "=" + entry.getValue());
			}
			logger.trace("================ /Environment ===============");
		}
		final Tuple[] options = { //
				new Tuple(propertiesFileName, "Default properties file"), //
				new Tuple(GGS_USEREXIT_CONF, System.getenv(GGS_USEREXIT_CONF), "Environmental variable (set to file path)"), //
				new Tuple(GGS_USEREXIT_CONF, Util.getSystemProperty(GGS_USEREXIT_CONF), "Java system property (set to file path)"), //
				new Tuple(GGUE_PROPERTIES, System.getenv(GGUE_PROPERTIES), "Environmental variable [deprecated] (set to file path)"), //
				new Tuple("ggue.properties", Util.getSystemProperty("ggue.properties"), "Java system property [deprecated] (set to classpath resource)"), //
				new Tuple(GGS_JAVAUSEREXIT_CONF, System.getenv(GGS_JAVAUSEREXIT_CONF), "Environmental variable (set to classpath resource)"), //
				new Tuple(GGS_JAVAUSEREXIT_CONF, Util.getSystemProperty(GGS_JAVAUSEREXIT_CONF), "Java system property (set to classpath resource)"), //
				new Tuple(GGS_CONF, Util.getSystemProperty(GGS_CONF), "Java system property (set to classpath resource)"), //
		};

		// Each option that is set overrides the one chosen before it, so the last set entry in the
		// array wins. The constructor argument has the lowest priority and the
		// "oracle.goldengate.conf" system property the highest. If none are set, the constructor
		// argument is used even when it is null or blank.
		Tuple result = options[0];
		for (int x = 0; x < options.length; x++) {
			Tuple opt = options[x];
			// see if we have a property file to set
			if (opt.isSet()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Found property file " + opt + " => " + (result.isDefault() ? "Setting property file" : "Overriding previous setting: " + result));
				}
				result = opt;
			} else {
				logger.debug("Option not set: " + opt + " => " + result);
			}
		}

		// Only the GGS_USEREXIT_CONF entries are opened as a file on the file system, because that
		// file is shared with the C user exit. Every other source is handed to Config by name,
		// which the descriptions above call a classpath resource.
		if (GGS_USEREXIT_CONF.equals(result.key)) { // shared properties with c handler
			File file = new File(result.value);
			try {
				logger.debug("Loading shared properties (for Java & CUSEREXIT): " + file.getCanonicalPath());
            	// The reader is passed to Config and is not closed here.
            	FileReader freader = new FileReader(file);
				config = new Config(freader, defaultProperties);
				logger.debug("Loaded shared properties (for Java & CUSEREXIT): " + config);
			} catch (FileNotFoundException ex) {
				// A missing file becomes a ConfigException naming the resolved path, so
				// construction fails instead of running on defaults only.
				throw new ConfigException(String.format(MSG_CONFIG_FILE_NOT_FOUND_1s, file.getPath()) + " " + ex.getLocalizedMessage(), ex);
			} catch (IOException ioe) {
				throw new ConfigException(String.format(MSG_CONFIG_FILE_UNABLE_TO_READ_1s, file.getPath()) + " " + ioe.getLocalizedMessage(), ioe);
			}
		} else {
			// For the non-file sources, locating and loading the resource is left to Config,
			// together with the same default properties.
			config = new Config(result.value, defaultProperties);
		}
		logger.info("Loading configuration from properties file: " + result);

		// This must run after config is assigned, because it reads and writes properties and
		// passes this instance to the validators.
		autoConfigureGeneralParameters();

		// Only a warning is logged. The deprecated variable's value is never used to locate the
		// configuration.
		if (this.deprecationCheck) {
			final String s = System.getenv(GG_USEREXIT_PROPFILE); // warn if value set for deprecated option
			if (s != null) {
				logger.warn(String.format(MSG_ENV_VAR_IS_DEPRECATED_1s_2s, GG_USEREXIT_PROPFILE, s));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Default properties: " + Convert.mapToString(defaultProperties));
		}

		// add to the classpath, if the GG INSTALL/PARAM directories and any parameter is set.
		final Tuple[] cpEntries = { //
				new Tuple(PropertyOption.Prop.DIRPRM.getKey(), getPrmDirectory().getPath(), "GoldenGate Parameter Directory"), //
				new Tuple(PropertyOption.Prop.GG_HOME.getKey(), getInstallDir(), "GoldenGate Installation Directory"), //
				new Tuple(PropertyOption.Prop.CLASSPATH.getKey(), getProperty(PropertyOption.Prop.CLASSPATH), "Additional runtime classpath setting") //
		};
		for (Tuple cp : cpEntries) {
			try {
				if (cp.value != null) {
					logger.info("Adding to classpath, " + cp.key + "=" + cp.value + " (" + cp.desc + ")");
					ConfigClassPath.addToClassPath(cp.value);
				} else {
					logger.debug("Not adding to classpath, " + cp.key + "=[unset] (" + cp.desc + ")");
				}
			} catch (java.io.IOException ioe) {
				final String msg = "Unable to add to classpath, " + cp.key + "=" + cp.value + " (" + cp.desc + ") => " + ioe.getLocalizedMessage();
				logger.warn(msg);
				throw new ConfigException(msg, ioe);
			}
		}

		// These two are computed only after all properties are loaded. Later changes to the
		// startup-update flag are not reflected in fetchPropertiesAtStartup.
		this.fetchPropertiesAtStartup = getBoolProperty(PropertyOption.Prop.PROPERTY_UPDATES_AT_STARTUP);
		// This snapshot of the date options is rebuilt only by setDateParser and setDateFormat.
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
	}
	
	/**
	 * This runs only when "gg.target" is set. It fills "gg.handlerlist" from the target when no
	 * handler list is given. It then runs every ConfigurationValidator found under the
	 * "oracle.goldengate" package against this configuration.
	 */
	private void autoConfigureGeneralParameters() {
		String target = getPropertyUsingStringKey("gg.target");
		if (target != null) {
			String handlerlist = getPropertyUsingStringKey("gg.handlerlist");
			if (handlerlist == null) {
				// This writes through config directly, so the case check in setProperty(String,
				// String) is bypassed. An explicit handler list is never replaced.
				config.setProperty("gg.handlerlist", target);
				logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.handlerlist", target);
			}
			
			final String BASE_PACKAGE = "oracle.goldengate";
			BeanDefinitionRegistry registry = new SimpleBeanDefinitionRegistry(); 
		    ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry);
		    scanner.addIncludeFilter(new AssignableTypeFilter(ConfigurationValidator.class));
		    // The scan only registers bean definitions. No Spring context is created, and the
		    // classes are instantiated by hand below.
		    scanner.scan(BASE_PACKAGE);
		    
		    for (String beanName : registry.getBeanDefinitionNames()) {
		        String className = registry.getBeanDefinition(beanName).getBeanClassName();
		        // Only classes inside the base package are instantiated, even if the scanner
		        // returned others.
		        if (className.startsWith(BASE_PACKAGE)) {
		        	ConfigurationValidator configurationValidator = null;
		        	try {
		        		// This needs a public no-argument constructor. A class that fails to load
		        		// or instantiate is logged and skipped, not fatal.
		        		configurationValidator = (ConfigurationValidator) Class.forName(className).newInstance();
		        	} catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException exception) {
		        		logger.warn(exception.getMessage());		        		
		        	}
		        	
		        	if (configurationValidator != null) {
		        		// Exceptions thrown by a validator are not caught here and abort
		        		// construction.
		        		configurationValidator.validateGeneralConfiguration(this);
		        	}
		        }
		    }
		}
	}

	/*
	 * Properties setup =========================================================
	 */

	/**
	 * Utility method to get a new modifiable properties object filled with the
	 * default property values.
	 * 
	 * @return default properties
	 */
	private static Properties getNewDefaultProperties() {
		final Properties p = new Properties();
		// Keys with "%s" are stored with the handler name "default". For example,
		// "gg.handler.%s.x" becomes "gg.handler.default.x". Values are stored as strings via
		// toString(), so enum and Integer defaults become their names or digits.
		for (int i = 0; i < defaultPropertyValues.length; i++) {
			final Object[] s = defaultPropertyValues[i];
			final String key = getPropKey(s[0].toString());
			final String value = s[1].toString();
			p.setProperty(key, value);
		}
		return p;
	}

	/**
	 * <p>
	 * The version info (optional) defined by the calling application. Resetting an
	 * already set version info logs a warning.
	 * </p>
	 * 
	 * @param v version info about the handler
	 */
	public synchronized void setVersionInfo(VersionInfo v) {
		logger.debug("Setting version info: (was=" + this.versionInfo + "): " + v);
		if (this.versionInfo != null) {
			logger.warn("Resetting application version info, (old): '" + this.versionInfo + "', (new):" + v);
		}
		this.versionInfo = v;
	}

	@Override
	public synchronized VersionInfo getVersionInfo() {
		logger.debug("Get version info: " + this.versionInfo);
		if (this.versionInfo == null) {
			this.versionInfo = VersionInfo.getVersion();
			logger.debug("Version info (default): " + this.versionInfo);

			logger.debug("Version info not set at location: " + Util.getStackTrace());
		}
		return this.versionInfo;
	}
	
	@Override
	public boolean aggregateOperations() {
		// Unset gives false. Otherwise only a case-insensitive "true" gives true.
		return getProperty(PropertyOption.Prop.AGGREGATEOPERATIONS) == null ? false : Boolean.valueOf(getProperty(PropertyOption.Prop.AGGREGATEOPERATIONS));
	}
	
	@Override
	public long aggregateOperationsFlushInterval() {
		// Unset gives 10000. Otherwise the value is parsed as a long and a non-numeric value
		// throws NumberFormatException.
		return getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSFLUSHINTERVAL) == null ? 10000 : Long.valueOf(getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSFLUSHINTERVAL));
	}
	
	@Override
	public long aggregateOperationsFlushCount() {
		// Unset gives -1. Otherwise the value is parsed as a long.
		return getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSFLUSHCOUNT) == null ? -1 : Long.valueOf(getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSFLUSHCOUNT));
	}
	
	@Override
	public long aggregateOperationsLRUCacheLimit() {
		// Unset gives 300000.
		return getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSLRUCACHELIMIT) == null ? 300000 : Long.valueOf(getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSLRUCACHELIMIT));
	}
	
	@Override
	public boolean aggregateOperationsReportThroughput() {
		return getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSREPORTTHROUGHPUT) == null ? false : Boolean.valueOf(getProperty(PropertyOption.Prop.AGGREGATEOPERATIONSREPORTTHROUGHPUT));
	}

	/**
	 * <p>
	 * API method for setting a property using the API.
	 * 
	 * <p>
	 * The method returns the old value for this property.
	 * </p>
	 * 
	 * @param p     the property to set
	 * @param value value to set
	 * @return previous property value (may be null)
	 * @throws ConfigException if the property is not found or the value is invalid
	 */
	protected final String setProperty(PropertyOption.Prop p, String value) {
		String old = null;
		try {
			final String key = getPropKey(p.getKey());
			old = this.config.setProperty(key, value);
		} catch (ConfigException ex) {
			// The exception is logged with the allowed options and rethrown unchanged.
			logger.warn("" + ex.getLocalizedMessage() + " (Valid options for property '" + p.getKey() + "' are: " + (p.getOptions() == null ? "<unconstrained>" : p.getOptions()) + ")", ex);
			throw ex;
		}

		return old;
	}

	/**
	 * <p>
	 * API method for setting a property using the API.
	 * </p>
	 * 
	 * @param key   property key to set (may be another key)
	 * @param value value to set
	 * @return previous property value (may be null)
	 * @throws ConfigException
	 */
	@Override
	public final String setProperty(String key, String value) throws ConfigException {
		String oldValue;
		PropertyOption.Prop knownProperty = null;

		// verify that the key being set has the correct case.
		for (PropertyOption.Prop p : PropertyOption.Prop.values()) {
			if (key.equals(p.getKey())) {
				knownProperty = p;
			} else if (key.equalsIgnoreCase(p.getKey())) { // known key given with the wrong case
				knownProperty = p;
				final String msg = String.format(MSG_INCORRECT_CASE_FOR_KEY, key, p.getKey()) + (p.getOptions() == null ? "" : "  " + "(Valid options for property '" + p.getKey() + "' are: " + p.getOptions() + ")");
				logger.error(msg);
				throw new ConfigException(msg);
			}
		}
		// A known property goes through the typed setter, whose failure is logged with the
		// property's valid options. Unknown keys are stored as given after "%s" resolution.
		if (knownProperty != null) {
			oldValue = setProperty(knownProperty, value);
		} else {
			final String newKey = getPropKey(key);
			oldValue = this.config.setProperty(newKey, value);
		}
		return oldValue;
	}

	/**
	 * Helper method for translating a key where the handler name takes the place of
	 * '%s'; such keys are resolved with the handler name "default".
	 * 
	 * @param key property key
	 * @return resolved key
	 */
	private static String getPropKey(String key) {
		String newKey = key;
		if (key.contains("%s")) {
			newKey = String.format(key, "default");
		}
		return newKey;
	}

	/**
	 * Retrieve a property using the key for the specified property.
	 * 
	 * @param p
	 * @return property value
	 */
	public final String getProperty(PropertyOption.Prop p) {
		return this.config.getProperty(getPropKey(p.getKey()));
	}

	/**
	 * Retrieve a property using the key as provided by the string.
	 * 
	 * @param key
	 * @return property value
	 */
	public final String getPropertyUsingStringKey(String key) {
		return this.config.getProperty(key);
	}

	/**
	 * Retrieve the value for a property for the given name. If no value is set for
	 * that name, the value set for the name "default" is returned.
	 * 
	 * @param p    property to get
	 * @param name name for setting specific property for handler context
	 * @return property value
	 */
	public final String getProperty(PropertyOption.Prop p, String name) {
		final String key = p.getKey();
		String keyStr = String.format(key, name);
		String val = this.config.getProperty(keyStr);
		if (val == null) { // try default if handler key not found
			keyStr = String.format(key, "default");
			val = this.config.getProperty(keyStr);
		}
		return val;
	}

	/**
	 * Retrieve the properties set for this data source config.
	 * 
	 * @return configured properties (not default properties)
	 */
	@Override
	public Properties getProperties() {
		return this.config.getProperties();
	}

	/**
	 * Retrieve the default properties.
	 * 
	 * @return default properties (not set properties)
	 */
	public final Properties getDefaultProperties() {
		return this.defaultProperties;
	}

	/**
	 * Get the default property (if set).
	 * 
	 * @param p
	 * @return default property value
	 */
	protected final String getDefaultProperty(PropertyOption.Prop p) {
		return this.defaultProperties.getProperty(getPropKey(p.getKey()));
	}

	/**
	 * <p>
	 * Get the token store to execute. The token store is retrieved based on the
	 * {@link oracle.goldengate.datasource.conf.PropertyOption.Prop#TOKEN_STORE_IMPL}.
	 * </p>
	 * 
	 * @return TokenStore
	 */
	public synchronized TokenStore getTokenStore() {
		final String store = getProperty(PropertyOption.Prop.TOKEN_STORE_IMPL);
		final PropertyOption.TokenStoreImpl t = PropertyOption.TokenStoreImpl.getOption(store);

		return t.getTokenStore();
	}

	@Override
	public synchronized GGConfig getGGConfigMgr() {
		// The checkpoint configuration is created lazily on first use and reused afterwards.
		return getCheckpointConfig().getGGConfigMgr();
	}

	@Override
	public synchronized boolean isAutoCommit() {
		final String autoCommit = getProperty(PropertyOption.Prop.AUTO_COMMIT);

		// Any value other than a case-insensitive "true" reads as false, including null.
		return Boolean.parseBoolean(autoCommit);
	}

	public synchronized void setAutoCommit(boolean b) {
		final String old = setProperty(PropertyOption.Prop.AUTO_COMMIT, Boolean.toString(b));
		logger.debug("set autocommit: '" + b + "' (was:'" + old + "')");
	}

	/**
	 * Set the checkpoint mode.
	 * 
	 * @param c
	 */
	public synchronized void setCheckPointMode(PropertyOption.CheckPointOption c) {
		final String old = setProperty(PropertyOption.Prop.CHECKPOINT_MODE, c.name());
		logger.debug("set checkpointmode: '" + c + "' (was:'" + old + "')");
	}

	public synchronized void setBufferOps(boolean doBuffer) {
		// True maps to -1 (buffer the whole transaction). False maps to 0 (pass each operation on
		// as it arrives).
		final int numOpsToBuffer = (doBuffer) ? -1 : 0;

		logger.debug("enable operations buffering in tx: '" + doBuffer + " (num ops to buffer: " + numOpsToBuffer + ")");
		setBufferOps(numOpsToBuffer);
	}

	@Override
	public synchronized void setBufferOps(int numOpsToBuffer) {
		// Any negative count is stored as -1, so -5 and -1 both mean unlimited buffering. Zero or
		// more is stored as given.
		numOpsToBuffer = (numOpsToBuffer >= 0) ? numOpsToBuffer : -1; // always default to unlimited, if any negative
		// number is set
		final String old = setProperty(PropertyOption.Prop.BUFFER_OPS, Integer.toString(numOpsToBuffer));
		logger.debug("set num operations to buffer: '" + numOpsToBuffer + "' (was:'" + old + "')");
	}

	@Override
	public synchronized int getBufferOps() {
		return getIntProperty(PropertyOption.Prop.BUFFER_OPS);
	}

	@Override
	public synchronized boolean isBufferTxEnabled() {
		// Only a negative count, which the setter stores as -1, means transaction buffering. A
		// positive count is a bounded buffer.
		return getIntProperty(PropertyOption.Prop.BUFFER_OPS) < 0;
	}

	public synchronized int getMaxPropertyUpdateBufferSize() {
		return getIntProperty(PropertyOption.Prop.PROPERTY_UPDATE_MAX_BUFFER);
	}

	public synchronized boolean isPropertyUpdateOnTx() {
		// The policy is resolved on the first query and then cached, so later changes to the
		// apply-interval property are not picked up.
		setApplyPropertyUpdatesPolicy();
		return this.applyPropertyUpdates == PropertyOption.ApplyPropertyUpdates.tx;
	}

	public synchronized boolean isPropertyUpdateOnOp() {
		setApplyPropertyUpdatesPolicy();
		return this.applyPropertyUpdates == PropertyOption.ApplyPropertyUpdates.op;
	}

	public synchronized boolean isPropertyUpdateEnabled() {
		return !isPropertyUpdateDisabled();
	}

	public synchronized boolean isPropertyUpdateDisabled() {
		setApplyPropertyUpdatesPolicy();
		// An unresolved policy is treated the same as the explicit "none".
		return this.applyPropertyUpdates == null || this.applyPropertyUpdates == PropertyOption.ApplyPropertyUpdates.none;
	}

	/**
	 * <p>
	 * Lazily resolves the policy for applying property updates from the current
	 * property value.
	 * </p>
	 */
	private final void setApplyPropertyUpdatesPolicy() {
		if (this.applyPropertyUpdates == null) {
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// for a null one, so the ConfigException below is reached only if it returns null.
			final String s = getProperty(PropertyOption.Prop.PROPERTY_UPDATES_APPLY_INTERVAL);
			this.applyPropertyUpdates = PropertyOption.ApplyPropertyUpdates.valueOf(s);
			logger.debug("Setting frequency of configuration updates on handlers: " + this.applyPropertyUpdates);

			if (this.applyPropertyUpdates == null) {
				throw new ConfigException("Invalid value for setting frequency for applying configuration changes to handlers. Valid values are: " + PropertyOption.Prop.PROPERTY_UPDATES_APPLY_INTERVAL.getOptions());
			}
		}
	}

	/*
	 * ======================================================
	 */

	/**
	 * Retrieve the specified property as an int value.
	 * 
	 * If the property is unset or empty, 0 is returned. If the value cannot be
	 * parsed, an error is logged and a ConfigException is thrown.
	 * 
	 * @param p
	 * @return int value of the property
	 */
	public int getIntProperty(PropertyOption.Prop p) {
		int i;
		// Unset keys fall back to the defaults. For example, BUFFER_OPS yields 0 unless it is
		// overridden.
		final String num = getProperty(p); // in case the default property is not set, this picks it up
		// Null and "" both give 0, while a value such as " 5" with spaces fails to parse and
		// throws.
		if (num == null || num.equals("")) { // not set in the properties file
			i = 0;
		} else {
			try {
				i = Integer.parseInt(num);
			} catch (NumberFormatException e) {
				logger.error("Unable to parse string for " + p.getName() + ", " + p.getKey() + "=\"" + num + "\".");
				throw new ConfigException("Could not parse integer from string: input='" + num + "', " + e.getLocalizedMessage(), e);
			}
		}
		return i;
	}

	/**
	 * Helper method to retrieve a boolean value. The valid boolean values are
	 * defined in the {@link PropertyOption.BooleanOption}. An unset or empty value
	 * returns false.
	 * 
	 * @param p
	 * @return boolean value of the property
	 */
	public final boolean getBoolProperty(PropertyOption.Prop p) {
		String str = getProperty(p);

		// Null or empty returns false. Other strings are mapped through BooleanOption.find, so the
		// accepted spellings are those that BooleanOption.find accepts.
		if (str == null || str.equals("")) { // not set in the properties file
			return false;
		}
		PropertyOption.BooleanOption bool = PropertyOption.BooleanOption.find(str);
		return bool.getBoolean();
	}

	/**
	 * Get the checkpointConfig instance. If it has not been set then an instance
	 * will be initialized.
	 * 
	 * @return checkpoint config
	 */
	private synchronized CheckpointConfig getCheckpointConfig() {
		if (this.checkpointImpl == null) {
			this.checkpointImpl = new CheckpointConfig(this);
		}
		return this.checkpointImpl;
	}

	/**
	 * Get the prefix for the trail name.
	 *
	 * @return the prefix set for the trail name.
	 */
	@Override
	public String getTrailPrefix() {
		String prefix = getProperty(PropertyOption.Prop.TRAIL_PREFIX);
		logger.debug("get trail prefix, " + prefix);

		return prefix;
	}

	/**
	 * Set the prefix for the trail name. This method does not set the directory or
	 * modify the new value.
	 * 
	 * @param newVal
	 */
	@Override
	public void setTrailPrefix(String newVal) {
		String old = setProperty(PropertyOption.Prop.TRAIL_PREFIX, newVal);
		logger.debug("set trail prefix: '" + newVal + "' (was:'" + old + "')");
		return;
	}

	/**
	 * Get the default directory for the source definitions.
	 *
	 * @return the default directory set for the source definitions.
	 */
	@Override
	public final File getDefDirectory() {
		return getGGDirDirRelativeToInstallDir(PropertyOption.Prop.DIRDEF);
	}

	/**
	 * Get the directory for the parameter files.
	 *
	 * @return the directory set for the parameter files.
	 */
	@Override
	public final File getPrmDirectory() {
		return getGGDirDirRelativeToInstallDir(PropertyOption.Prop.DIRPRM);
	}

	/**
	 * Get the default directory for the trail files.
	 *
	 * @return the default directory set for the trail files.
	 */
	@Override
	public final File getDataDirectory() {
		return getGGDirDirRelativeToInstallDir(PropertyOption.Prop.DIRDAT);
	}

	/**
	 * Set the default directory for the trail files.
	 * 
	 * @param newDir The relative or absolute path to the root data directory.
	 */
	@Override
	public void setDataDirectory(File newDir) {
		String old = setProperty(PropertyOption.Prop.DIRDAT, newDir.getPath());
		logger.debug("set dataDirectory: '" + newDir + "' (was:'" + old + "')");
		return;
	}

	private File getGGDirDirRelativeToInstallDir(PropertyOption.Prop dirDIR) {
		String dirName = getProperty(dirDIR);
		// An unset or blank directory property yields null rather than the install directory
		// itself.
		File dir = (dirName == null || dirName.trim().length() == 0) ? null : new File(dirName);

		// Force dir to be absolute if it is relative
		if (dir != null && !dir.isAbsolute()) {
			String ggInstallDir = getInstallDir(); // retrieve the installation directory
			dir = new File(ggInstallDir, dirName);
		}

		return dir;
	}

	/**
	 * Retrieve the flag to determine whether the input trail may be broken or not,
	 * based on the broken trail option.
	 * 
	 * @return true, if trail may be broken, false otherwise
	 * @throws IllegalArgumentException for any unknown options
	 */
	public boolean isBrokenTrail() throws IllegalArgumentException {
		final String str = getProperty(PropertyOption.Prop.BROKEN_TRAIL);
		if (logger.isDebugEnabled()) {
			logger.debug("get property (as boolean): " + PropertyOption.Prop.BROKEN_TRAIL + "='" + str + "'");
		}

		final PropertyOption.BrokenTrailOption b = PropertyOption.BrokenTrailOption.parseOption(str);
		if (logger.isDebugEnabled()) {
			logger.debug("get property (as boolean): " + PropertyOption.Prop.BROKEN_TRAIL + "='" + b + "' (allowBrokenTrail? " + b.allowBrokenTrail() + ")");
		}

		return b.allowBrokenTrail();
	}

	/**
	 * Retrieve the option for handling a broken input trail.
	 * 
	 * @return broken trail handling option
	 * @throws IllegalArgumentException for any unknown options
	 */
	public PropertyOption.BrokenTrailOption getBrokenTrailOption() throws IllegalArgumentException {
		final String str = getProperty(PropertyOption.Prop.BROKEN_TRAIL);
		if (logger.isDebugEnabled()) {
			logger.debug("get property: " + PropertyOption.Prop.BROKEN_TRAIL + "='" + str + "'");
		}

		return PropertyOption.BrokenTrailOption.parseOption(str);
	}

	/**
	 * Set the formatter class name.
	 * 
	 * @param fmtClass Name of fully-qualified formatter class
	 */
	@Override
	public void setFormatterClass(String fmtClass) {
		final String old = setProperty(PropertyOption.Prop.TARGET_FORMAT, fmtClass);
		logger.debug("set formatter: '" + fmtClass + "' (was:'" + old + "')");
	}

	/**
	 * Get the formatter class name.
	 *
	 * @return formatter class name
	 */
	@Override
	public String getFormatterClass() {
		String fmt = getProperty(PropertyOption.Prop.TARGET_FORMAT);
		if (fmt == null) {
			String msg = "Target formatter unset ('" + PropertyOption.Prop.TARGET_FORMAT + "')";
			logger.warn(msg);
			throw new ConfigException(msg);
		}
		return fmt;
	}// getFormatterClass()

	/**
	 * Get the source definitions file, relative to the definitions directory if
	 * not absolute.
	 *
	 * @return the source definitions file.
	 */
	@Override
	public File getSourceDefsFile() {
		File defs = getFileFromStandardGGDir(PropertyOption.Prop.DIRDEF, PropertyOption.Prop.SOURCEDEFS);
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("getSourceDefsFile: %s (%s='%s' [installDir: '%s'], %s='%s', %s='%s')", defs, PropertyOption.Prop.GG_HOME, getProperty(PropertyOption.Prop.GG_HOME),
					getInstallDir(), PropertyOption.Prop.DIRDEF, getProperty(PropertyOption.Prop.DIRDEF), PropertyOption.Prop.SOURCEDEFS, getProperty(PropertyOption.Prop.SOURCEDEFS)));
		}
		return defs;
	}

	/**
	 * Set the source definitions path and filename that will be used by the
	 * formatters.
	 * 
	 * @param newVal
	 */
	@Override
	public void setSourceDefsFile(String newVal) {
		String old = setProperty(PropertyOption.Prop.SOURCEDEFS, newVal);
		File sFile = getSourceDefsFile();
		logger.debug("setSourceDefsFile: '" + newVal + "' (full: " + sFile + "), was: '" + old + "'");
		return;
	}

	/**
	 * Get the name and path for the report template. The default template name is
	 * resolved using the first configured data source.
	 *
	 * @return the name (string) of the report format
	 */
	public String getReportTemplate() {
		String reportTemplatefile = getProperty(PropertyOption.Prop.REPORT_FORMAT);
		String ret = reportTemplatefile;
		logger.debug("getReportTemplate: " + reportTemplatefile);

		// The placeholder is substituted only when the template is still exactly the default. For
		// example, with sources "userexit" the result is
		// /oracle/goldengate/datasource/userexit_report.vm. With no sources it is
		// default_report.vm.
		if (reportTemplatefile.equals(DEFAULT_REPORT_FORMAT)) { // use the default template for the report
			List<DsSource.Sources> list = getSources();
			logger.debug("getting default template for dataSource(s): " + Convert.listToString(list));
			// Only the first configured source names the template.
			final String n = list.size() > 0 ? list.get(0).name() : "default";
			ret = reportTemplatefile.replace("${datasource}", n);
		}

		if (logger.isDebugEnabled() && !reportTemplatefile.equals(ret)) {
			logger.debug("getReportTemplate: " + reportTemplatefile + " =>" + ret);
		}
		return ret;
	}

	public void setReportTemplate(String resource) {
		final String old = setProperty(PropertyOption.Prop.REPORT_FORMAT, resource);
		logger.debug("setReportTemplate: " + resource + " (was: " + old + ")");
		return;
	}

	@Override
	public String getReportSchedule() {
		String sched = getProperty(PropertyOption.Prop.REPORT_SCHEDULE);
		if (logger.isDebugEnabled()) {
			logger.debug("getting reporting frequency: '" + sched + "'");
		}
		return sched;
	}

	@Override
	public final String getInstallDir() {
		/**
		 * <p>
		 * A non-empty "gg.home" system property overrides what is set in the
		 * properties file
		 * </p>
		 */
		final String sysprop = Util.getSystemProperty(GG_HOME_PROPERTY);
		String fileprop = getProperty(PropertyOption.Prop.GG_HOME);

		String ggdir = fileprop;
		// A non-blank "gg.home" system property always wins over the property file. A warning is
		// logged only when the file sets a different non-blank value.
		if (sysprop != null && sysprop.trim().length() > 0) {
			logger.debug("Using the system property to set GG home directory: gg.home=" + sysprop);
			ggdir = sysprop;
			if (fileprop != null && fileprop.trim().length() > 0 && !fileprop.equals(sysprop)) {
				logger.warn(String.format(MSG_UPDATE_GG_HOME_WITH_SYSTEM_PROPERTY_1s_2s_3s_4s, PropertyOption.Prop.GG_HOME, fileprop, GG_HOME_PROPERTY, ggdir));
			}
		}
		logger.debug("GG 'home' dir: properties file (" + PropertyOption.Prop.GG_HOME + "='" + fileprop + "'), system property (" + GG_HOME_PROPERTY + "='" + sysprop + "'), using: " + ggdir);
		return ggdir;
	}

	@Override
	public void setGGInstallDir(String newVal) {
		String old = setProperty(PropertyOption.Prop.GG_HOME, newVal);
		logger.debug("set gg install dir : '" + newVal + "', was: '" + old + "'");
		return;
	}

	public File getFile(PropertyOption.Prop p) {
		final String fname = getProperty(p);
		if (fname == null) {
			throw new ConfigException(this.config, "Property not specified for path: " + p);
		}
		return new File(fname);
	}

	/**
	 * Check if the file set and make relative from GG Installation
	 * 
	 * @param fileprop Property set for the filename
	 * @return resolved file
	 */
	private File getFileFromStandardGGDir(PropertyOption.Prop dirXXX, PropertyOption.Prop fileprop) {

		String filename = getProperty(fileprop);
		// A missing file property throws. The directory may still be null, in which case
		// dir.getPath() below throws.
		if (filename == null) {
			throw new ConfigException(this.config, "Property not specified for file: " + fileprop);
		}

		// Relative file paths are resolved against the given directory, which is itself
		// relative to the installation directory
		File dir = getGGDirDirRelativeToInstallDir(dirXXX);
		File retFile = new File(filename);
		// A relative file name is placed under the resolved directory. For example, the file
		// "defs.def" with dirdef resolved to /u01/gg/dirdef gives /u01/gg/dirdef/defs.def. An
		// absolute name ignores the directory.
		if (!retFile.isAbsolute()) {
			retFile = new File(dir.getPath(), retFile.getPath());
		}

		return retFile;
	}

	@Override
	public void setMetaDataSource(String newVal) {

		// Check if valid value
		if (!PropertyOption.Prop.METADATA_SRC.isValid(newVal)) {
			throw new ConfigException("Invalid source for metadata: '" + newVal + "', valid values are: " + Arrays.toString(MetaDataSrc.values()));
		}
		String old = setProperty(PropertyOption.Prop.METADATA_SRC, MetaDataSrc.valueOf(newVal).toString());
		logger.debug("set metadata source: '" + newVal + "' (was:'" + old + "')");

	} // setMetaDataSource()

	public void setMetaDataSource(MetaDataSrc newVal) {
		String old = setProperty(PropertyOption.Prop.METADATA_SRC, newVal.toString());
		logger.debug("set metadata source: '" + newVal + "' (was:'" + old + "')");

	} // setMetaDataSource()

	@Override
	public MetaDataSrc getMetaDataSource() {
		String s = getProperty(PropertyOption.Prop.METADATA_SRC);
		// Returns the dynamic method if the metadata source is not set
		return s == null ? MetaDataSrc.dynamic : MetaDataSrc.valueOf(s);
	}

	@Override
	public boolean isMetaDataFrom(MetaDataSrc m) {
		return (m == getMetaDataSource());
	}

	@Override
	public boolean isMetaDataFromSourceDefs() {
		return isMetaDataFrom(MetaDataSrc.sourcedefs);
	}

	/**
	 * @see DsConfiguration#getSources()
	 * @return configured data sources
	 */
	@Override
	public List<DsSource.Sources> getSources() {

		List<DsSource.Sources> sources = new ArrayList<DsSource.Sources>();
		List<String> tmpList = Convert.stringToArray(getProperty(PropertyOption.Prop.SOURCE));

		// Store the values of the enums that match the strings
		for (String s : tmpList) {
			// Every listed name must match a Sources constant exactly, including case, or valueOf
			// throws IllegalArgumentException.
			DsSource.Sources enumVal = DsSource.Sources.valueOf(s);
			sources.add(enumVal);
		}
		if (sources.isEmpty()) {
			String msg = "No data sources defined ('" + PropertyOption.Prop.SOURCE + "')";
			logger.warn(msg);
		}

		return sources;
	}

	/**
	 * Get the list of handler names set in the handler list property.
	 * 
	 * @return handler names
	 */
	@Override
	public List<String> getHandlerList() {
		ArrayList<String> targets = Convert.stringToArray(getProperty(PropertyOption.Prop.HANDLER_LIST));
		if (targets.isEmpty()) {
			String msg = "No handlers set ('" + PropertyOption.Prop.HANDLER_LIST + "')";
			// Only the properties-file constructor warns. The other constructors log this at debug
			// level because an empty list is expected there.
			if (this.warnOnNoHandlers) {
				logger.warn(msg);
			} else {
				logger.debug("(Debug message only) " + msg);
			}
		}
		return targets;
	} // getHandlerList()

	/**
	 * Set the handlers
	 * 
	 * @param list comma separated list of target handlers
	 */
	public String setHandlers(String list) {

		String errMsg = "Option is not valid handler: ";

		final ArrayList<String> targs = Convert.stringToArray(list);

		// Confirm that the output type is valid
		boolean err = false;
		for (String t : targs) {
			// A name is accepted if it is a known handler option or a class name. All names are
			// checked before anything is stored, so one bad entry rejects the whole list.
			if (PropertyOption.Prop.HANDLER.isValid(t) || PropertyOption.isClass(t)) {
				continue;
			}
			err = true;
			errMsg += t + " ";
			// Check if there are options for this property and display them if there
			String options = (PropertyOption.Prop.HANDLER.getOptions() != null) ? PropertyOption.Prop.HANDLER.getOptions().toString() : "(any)";
			logger.warn(String.format(MSG_OPTION_NOT_VALID_HANDLER, t, options));
		}

		if (!err) {
			// Set the handler list
			return setProperty(PropertyOption.Prop.HANDLER_LIST, list);
		}

		errMsg += "; valid values are: " + PropertyOption.Prop.HANDLER.getOptions();
		throw new ConfigException(errMsg);
	} // setHandlers()

	/**
	 * a helper method to get the active handler.
	 * 
	 * @return active handler
	 */
	public DsHandler getActiveHandler() {
		final List<DsHandler> all = getHandlers();

		// This returns null whenever zero or several handlers are active. Callers must handle
		// null.
		return (all.size() == 1) ? all.get(0) : null;
	}

	/**
	 * Get the handlers from the handler list. If grouping properties are used and
	 * more than one handler is configured, only the active handler is returned.
	 * 
	 * @return list of handlers
	 */
	public List<DsHandler> getHandlers() {
		String activeHandler = null;
		// The handler objects are built once and cached until resetHandlerList clears them. Later
		// property changes do not rebuild them.
		if (this.handlers == null) {
			this.handlers = new ArrayList<DsHandler>();
			final List<String> targets = getHandlerList();
			activeHandler = getProperty(PropertyOption.Prop.ACTIVEHANDLER);
			if (!(activeHandler == null || activeHandler.length() == 0)) {
				// The active handler must appear in gg.handlerlist. The comparison ignores case.
				if (!Convert.stringToArray(getProperty(PropertyOption.Prop.HANDLER_LIST).toUpperCase()).contains(activeHandler.toUpperCase())) {
					logger.error(CONST_ERR_MSG_INCORRECT_ACTIVE_HANDLER);
					throw new ConfigException(CONST_ERR_MSG_INCORRECT_ACTIVE_HANDLER);
				}
			}
			for (String key : targets) {
				final DsHandler handler = new DsHandler(key, this);
				final String propString = handler.getPropertiesAsString().toLowerCase();
				// A handler is treated as grouping when any of its property text contains
				// "maxgroupsize" or "mingroupsize", in any case. Non-grouping handlers are always
				// kept.
				if (!(propString.contains("maxgroupsize") || propString.contains("mingroupsize"))) {

					this.handlers.add(handler);
				} else {
					// With several handlers and grouping in use, gg.activehandler is mandatory.
					// When the grouping handler is the active one, it replaces everything
					// collected so far and the loop stops, so later handlers are ignored. Grouping
					// handlers that are not active are dropped.
					if (targets.size() > 1) {
						if (activeHandler == null || activeHandler.length() == 0) {
							logger.error(CONST_ERR_MSG_NO_ACTIVE_HANDLER_DEFN);
							throw new ConfigException(CONST_ERR_MSG_NO_ACTIVE_HANDLER_DEFN);
						} else if (activeHandler.equalsIgnoreCase(key)) {
							this.handlers.clear();
							this.handlers.add(handler);
							break;
						}
					} else {
						// A single grouping handler is used even when no active handler is named.
						this.handlers.add(handler);
					}
				}
			}
		}
		return this.handlers;
	} // getHandlers()

	/**
	 * Remove the handlers current set so that getHandlers() do not return the
	 * deleted handlers. This method will re-initialize the handlers to null.
	 */
	@Override
	public String resetHandlerList() {
		// Clearing the property alone is not enough. The cache must be dropped so that getHandlers
		// re-reads the list.
		final String oldValue = setProperty(PropertyOption.Prop.HANDLER_LIST, null);
		this.handlers = null; // force re-parsing of handlers
		return oldValue;
	} // resetHandlers()

	/**
	 * Get the input filename.
	 * 
	 * @return name of the input file.
	 */
	@Override
	public String getInputFilename() {
		return getProperty(PropertyOption.Prop.INFILE);
	} // getInputFilename()

	/**
	 * Get the target outfile specified by the outputfile
	 * 
	 * @return outfile to be set as output stream for the handler
	 */
	@Override
	public String getOutputFilename() {
		final String file = getProperty(PropertyOption.Prop.OUTFILE);
		if (file == null) {
			String msg = "Target outputfile unset ('" + PropertyOption.Prop.OUTFILE + "')";
			logger.warn(msg);
			throw new ConfigException(msg);
		}
		return file;
	} // getOutputFilename()

	@Override
	public void setOutputFilename(String newFile) {
		String oldFile = setProperty(PropertyOption.Prop.OUTFILE, newFile);
		logger.debug("set outputfile: '" + newFile + "' (was:'" + oldFile + "')");
		return;
	} // setOutputFilename()

	/**
	 * Retrieves the date formatter of the current date parsing/formatting
	 * settings.
	 * 
	 * @return the date formatter
	 */
	@Override
	public synchronized GGDateFormat getDateFormatter() {
		if (logger.isDebugEnabled()) {
			logger.debug("retrieve dataReformatter (no further settings should be made): " + this.dateReformat);
		}
		// This returns the formatter built from the options at construction or by the last date
		// setter call.
		return this.dateReformat.dateFormatter;
	}

	@Override
	public boolean useFormattedDateColumn() {
		if (logger.isTraceEnabled()) {
			logger.debug("retrieve dataReformatter.doReformat option (no further settings should be made): " + this.dateReformat);
		}
		return this.dateReformat.doReformat();
	}

	@Override
	public void setDateParser(String opt) {
		setProperty(PropertyOption.Prop.DATE_PARSER, opt);
		// The helper is rebuilt from both properties, because the parser default depends on the
		// format option.
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
		if (logger.isDebugEnabled()) {
			logger.debug("setting dataReformatter property for parser: '" + opt + "' => " + this.dateReformat);
		}
	}

	@Override
	public void setDateFormat(String opt) {
		setProperty(PropertyOption.Prop.DATE_FORMAT, opt);
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
		if (logger.isDebugEnabled()) {
			logger.debug("setting dataReformatter property for format: '" + opt + "' => " + this.dateReformat);
		}
	}

	public void setParserOpt(PropertyOption.DateParserOption opt) {
		setDateParser(opt.name());

	}

	public void setFormatOpt(PropertyOption.DateFormatOption opt) {
		setDateFormat(opt.name());
	}

	/**
	 * Check if we are in test mode which means data that is read will not be sent
	 * to the target
	 * 
	 * @return boolean value
	 */
	@Override
	public boolean isNopMode() {
		String fakeIt = getProperty(PropertyOption.Prop.NOP);
		boolean b = Boolean.parseBoolean(fakeIt);
		// The banner is logged on every call that finds NOP mode enabled.
		if (b) {
			logger.info("================================================================================");
			logger.info("=== TEST MODE ENABLED (" + PropertyOption.Prop.NOP + "=" + b + "): no data will be sent to target ========");
			logger.info("================================================================================");
		}
		return b;
	} // fakeIt

	/**
	 * Generate a string listing the property settings (without the default
	 * properties).
	 * 
	 * @return formatted property listing
	 */
	public final String logActiveProperties() {
		final boolean verbose = false;
		return logActiveProperties(verbose);
	}

	/**
	 * Generate a string listing the property settings.
	 * 
	 * @param verbose true, if the default properties should be listed as well;
	 *                false, if only the property settings should be listed
	 * @return formatted property listing
	 */
	public final String logActiveProperties(boolean verbose) {
		final Map<?, ?> defaultProps = getDefaultProperties();
		final Map<?, ?> effectiveProps = getProperties();

		final StringBuilder out = new StringBuilder();
		final Formatter fmt = new Formatter(out);

		final String HR = "# ===================================================================";
		final Map<String, String> sorted_defaults = new TreeMap<String, String>();
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> sorted_props[] = (TreeMap<String, String>[]) new TreeMap[] { new TreeMap<String, String>(), new TreeMap<String, String>(), new TreeMap<String, String>(),
				new TreeMap<String, String>() };

		if (verbose) {
			fmt.format("%n%s%n", HR);
			fmt.format("# Default properties (properties that have been overridden are noted): %n");
			fmt.format("%s%n", HR);

			for (@SuppressWarnings("rawtypes")
			Map.Entry entry : defaultProps.entrySet()) {
				String key = entry.getKey().toString();
				String val = entry.getValue().toString();
				// A default is marked only when the configured value differs from it.
				String comment = ((effectiveProps.containsKey(key) && !val.equals(effectiveProps.get(key))) ? " # overridden by: " + effectiveProps.get(key) : "");
				// The value is left-justified to 15 characters and the note right-justified to 10.
				// Surrounding spaces are trimmed before sorting.
				final String str = String.format("%s=%-15s%10s", key, val, comment);
				sorted_defaults.put(key, str.trim());
			}
			for (Map.Entry entry : sorted_defaults.entrySet()) {
				fmt.format("%s%n", entry.getValue());
			}
		}

		fmt.format("%s%n", HR);
		fmt.format("# Property settings: %n");
		fmt.format("%s%n", HR);

		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : effectiveProps.entrySet()) {
			String key = entry.getKey().toString();
			String val = entry.getValue().toString();
			String comment = ((defaultProps.containsKey(key) && !val.equals(defaultProps.get(key))) ? " # overrides default: " + defaultProps.get(key) : "");
			final String str = String.format("%s=%-15s%10s", key, val, comment);

			// Groups are printed in this order: handler lists, handler settings, other "gg." keys,
			// then everything else. Each group is sorted by key and followed by a blank line.
			if (key.startsWith("gg.handlerlist")) {
				// note: this includes "gg.handlerlist.{handlername}" and NOT "gg.handler.{xxx}"
				sorted_props[0].put(key, str.trim());
			} else if (key.startsWith("gg.handler.")) {
				sorted_props[1].put(key, str.trim());
			} else if (key.startsWith("gg.")) {
				sorted_props[2].put(key, str.trim());
			} else {
				sorted_props[3].put(key, str.trim());
			}
		}
		// list should be sorted at this point (TreeMap is applied)
		for (TreeMap<String, String> map : sorted_props) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				fmt.format("%s%n", e.getValue());
			}
			fmt.format("%n");
		}

		fmt.format("%s%n", HR);

		return out.toString();
	}

	/**
	 * Debugging string method.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.config.toString();
	}

	/**
	 * The message ID type is resolved once and cached. For the header and custom types, the raw
	 * property value is kept as the header key or generator name. For other types the key stays
	 * null.
	 */
	private synchronized void inittMsgIdType() {
		if (this.msgIdType == null) {
			final String s = getProperty(PropertyOption.Prop.JMS_MESSAGE_ID);
			this.msgIdType = PropertyOption.MsgIdType.lookup(s);
			if (this.msgIdType == PropertyOption.MsgIdType.header) {
				this.msgIdHeaderKey = s;
			} else if (this.msgIdType == PropertyOption.MsgIdType.custom) {
				this.msgIdHeaderKey = s;
				logger.info("Using custom message ID generator: " + this.msgIdHeaderKey);
			}
			logger.debug("initializing: " + PropertyOption.Prop.JMS_MESSAGE_ID + ",  type=" + msgIdType + ", header=" + msgIdHeaderKey);
		}
	}

	/**
	 * Retrieve the JMS message ID type.
	 * 
	 * @return the JMS message ID type
	 */
	@Override
	public PropertyOption.MsgIdType getMsgIdType() {
		inittMsgIdType();
		return this.msgIdType;
	}

	/**
	 * If the {@link #getMsgIdType()} is set to "header" or "custom", the access
	 * header key should be used to retrieve the message ID.
	 * 
	 * @return the configured message ID setting in the case of "header" or
	 *         "custom", or null otherwise.
	 */
	@Override
	public String getMsgIdHeaderKey() {
		inittMsgIdType();
		return this.msgIdHeaderKey;
	}

	/**
	 * <p>
	 * Retrieve the JMS message receiver timeout interval, in milliseconds.
	 * </p>
	 * 
	 * @return receiver timeout interval, in milliseconds
	 */
	@Override
	public long getMsgReceiveTimeout() {
		String s = getProperty(PropertyOption.Prop.JMS_MESSAGE_RECEIVE_TIMEOUT);
		// A value without a unit is read as milliseconds, so the default 3000 means three seconds.
		return Convert.parseTime(s, Units.TIME.ms);
	}

	/**
	 * Set at construction only; marker for getting all configuration updates.
	 * 
	 * @return setting matching
	 *         {@link oracle.goldengate.datasource.conf.PropertyOption.Prop#PROPERTY_UPDATES_AT_STARTUP}
	 */
	public boolean fetchPropertiesAtStartup() {
		return this.fetchPropertiesAtStartup;
	}

	/**
	 * <p>
	 * Add a property change listener. This listener will be notified of any config
	 * change events. See {@link java.beans.PropertyChangeSupport} for details on
	 * this event model.
	 * </p>
	 * 
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.config.addPropertyChangeListener(listener);
	}

	/**
	 * <p>
	 * Remove a property change listener.
	 * 
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 * 
	 * @param listener the listener to remove
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.config.removePropertyChangeListener(listener);
	}

	/**
	 * Set a internal property refresh handle to trigger on update requests.
	 * 
	 * @param updater callback for refreshing properties
	 */
	public void setPropertyRefresh(RequestPropertyUpdate updater) { // also "injects" updater
		logger.debug("setting PropertyRefresh: " + updater);
		this.updater = updater;
	}

	/**
	 * <p>
	 * Request the (java) handler to refresh configuration properties, if a
	 * property updater is set.
	 * </p>
	 * 
	 * @see {@link #setPropertyRefresh(RequestPropertyUpdate)},
	 *      {@link #fetchPropertiesAtStartup()}
	 */
	@Override
	public void refreshProperties() {
		if (logger.isDebugEnabled()) {
			logger.debug("Request to refresh properties: " + new Date());
		}
		// Without an updater, a refresh request is a logged no-op.
		if (this.updater == null) {
			logger.debug("property updater is unset; live property update is disabled");
		} else {
			this.updater.requestUpdate("request update"); // pass info about this request
		}
	}

	/*
	 * ==================== Nested classes ==============================
	 */

	/**
	 * Helper class to retain date formatting and parsing options set with the
	 * current values.
	 */
	static class DateFmt implements Serializable {
		private final GGDateFormat dateFormatter;
		private final PropertyOption.DateParserOption parserOpt;
		private final PropertyOption.DateFormatOption formatOpt;
		private final boolean doReformat;

		public DateFmt(String parserOptStr, String formatOptStr) {
			logger.debug("Initializing the date parsing formatter");
			Format format = null, parser = null;
			this.formatOpt = PropertyOption.DateFormatOption.getOption(formatOptStr);
			// If no parser is given but a format other than "none" or "standard" is, the trail
			// parser is used so that dates can still be reformatted.
			this.parserOpt = getDefaultDateParserOption(PropertyOption.DateParserOption.getOption(parserOptStr), this.formatOpt);
			switch (this.parserOpt) {
			case none:
				parser = null;
				format = null;
				break;
			case custom: {
				// For the custom option, the option string itself is the class name to
				// instantiate. For the pattern option, it is the date pattern.
				parser = (Format) Util.newInstance(parserOptStr);
				break;
			}
			case pattern:
				parser = DateFormatAdapter.getInstance(parserOptStr);
				break;
			case trail:
				// With any format, trail dates ("yyyy-MM-dd:HH:mm:ss.ffffff" or with a space
				// between date and time) are read by the dedicated trail parser.
				parser = GGDateFormat.getInstanceTrailDateParser();
				break;
			default:
				logger.warn("Unknown option for date parser: " + this.parserOpt + ".");
				parser = null;
			}
			logger.debug("selected date parser: " + parser);

			switch (this.formatOpt) {
			case none:
				format = null;
				break;
			case custom: {
				format = (Format) Util.newInstance(formatOptStr);
				break;
			}
			case pattern:
				format = FastDateFormat.getInstance(formatOptStr);
				break;
			case standard:
				// A standard format with a trail parser leaves the formatter null. Any other
				// parser gets the standard pattern.
				format = (this.parserOpt == PropertyOption.DateParserOption.trail) ? null : FastDateFormat.getInstance(DEFAULT_STANDARD_DATE_FORMAT);
				break;
			default:
				logger.warn("Unknown option for Date Formatter set in configuration file: " + this.formatOpt + ".");
				format = null;
				break;
			}
			logger.debug("selected date formatter: " + format);

			this.dateFormatter = GGDateFormat.getInstance(parser, format);
			logger.debug("initialized date parser/formatter: " + this.dateFormatter);

			// Reformatting counts as configured if either side is not "none". Both are "none" only
			// when nothing is set.
			this.doReformat = (this.parserOpt != PropertyOption.DateParserOption.none || this.formatOpt != PropertyOption.DateFormatOption.none); /*
																																				 * some reformatting is
																																				 * configured
																																				 */
		}

		/**
		 * Set the default date parser. If there is no explicit parser set, and an
		 * explicit formatter is set, then the parser option is set to 'trail'
		 * 
		 * @param defaultP
		 * @param fmt
		 * @return parser option to use
		 */
		private static PropertyOption.DateParserOption getDefaultDateParserOption(PropertyOption.DateParserOption defaultP, PropertyOption.DateFormatOption fmt) {
			PropertyOption.DateParserOption tmpP = defaultP;

			// The parser is changed only when it is "none" and the format is neither "none" nor
			// "standard".
			if (tmpP == PropertyOption.DateParserOption.none && fmt != PropertyOption.DateFormatOption.none && fmt != PropertyOption.DateFormatOption.standard) {
				tmpP = PropertyOption.DateParserOption.trail;
				logger.debug("Using formatter: " + fmt + ", resetting parser from 'none', to basic parser '" + tmpP + "', to support reformatting of dates. ");
			}

			return tmpP;
		}

		public boolean doReformat() {
			return this.doReformat;
		}

		/**
		 * Reformat the date string.
		 * 
		 * @param dateStr date string to parse and format
		 * @return reformatted date string
		 */
		protected String doReformatDate(String dateStr) {
			return this.dateFormatter.parseAndFormat(dateStr);
		}

		/**
		 * A debugging string representation describing
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "ReformatDate (" + this.doReformat + ") { parserOpt=" + this.parserOpt + ", formatOpt=" + this.formatOpt + ", dateFormatter=" + this.dateFormatter + " }";
		}

	}

} // DataSourceConfig
