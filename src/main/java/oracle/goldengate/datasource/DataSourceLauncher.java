package oracle.goldengate.datasource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.goldengate.datasource.conf.DsSource;
import oracle.goldengate.datasource.test.DsTestUtils;
import oracle.goldengate.util.ConfigClassPath;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Util;
import oracle.goldengate.util.VersionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 *
 * Common Data Source Launcher.
 *
 */
public class DataSourceLauncher {
	private static final Logger logger = LoggerFactory.getLogger(DataSourceLauncher.class);
	
	static {
		logger.trace("Loading main program launcher");
		MDC.put("proc", "extract");
	}
	
	/**
	 * For internal unit tests: used to generating unit test data, by default 0.
	 */
	static final int testData ;
	/** Session property indicating test data mode, set to non-zero for sample */
	public static final String TEST_DATA_PROPERTY = "oracle.goldengate.testData";
	static {
		// Parsed once at class load, so the property must be set before this class is first
		// touched; later changes have no effect.
		String testDataProperty = System.getProperty(TEST_DATA_PROPERTY);
		int sampleSize = 0;
		try {
			sampleSize = testDataProperty == null ? 0 : Integer
						.parseInt(testDataProperty);
		} catch (Exception e) {
			logger.debug("sample test data size is not an integer [" + TEST_DATA_PROPERTY +
					"=" + testDataProperty + "], check to see if it is true/false");
			// Fallback for non-numeric values: "true" (any case, surrounding spaces ignored) means
			// one iteration, anything else means zero. Negative integers pass the parse and also
			// disable test data, since only values above zero are acted on.
			sampleSize = testDataProperty != null && "true".equalsIgnoreCase(testDataProperty.trim()) ? 1 : 0;
		}
		testData = sampleSize;
		if ( testData > 0 ) {
			String message = "==== Use sample test data, iterations=" + testData + " (" + TEST_DATA_PROPERTY + "=" + testDataProperty + ")  ====";
			System.out.println(message);
			logger.info(message);
		}
	}


	
	private final GenericApplicationContext context;
	private final String[] contextFiles;
	
	protected static final String[] DEFAULT_CONTEXTS = {
		"/oracle/goldengate/datasource/DataSource-context.xml"
	};
	protected static final List<String> DEFAULT_CONTEXT_LIST = Arrays.asList(DEFAULT_CONTEXTS);
	
	private DsConfiguration config = null;
	private GGDataSource dataSource = null;
	private DsSource.Sources srcType = null;

	public DataSourceLauncher(String[] args) {
		// Runs first so that files under gg.home are on the classpath before any context file is
		// resolved as a classpath resource.
		initGGInstallDir();
		
		// Default contexts plus any given as arguments
		this.contextFiles = getContextFiles(args);

		final String contextFilesAsStr = Convert.arrayToString(contextFiles);
		logger.debug("Application context: " + contextFilesAsStr);
		context = makeContext(contextFiles);
		logger.debug("===> Finished Loading context from: " + contextFilesAsStr);
        if ( logger.isDebugEnabled() ) {
        	ConfigClassPath.logClasspath();
        }
        VersionInfo versionInfo = null;
        try {
        	versionInfo = (VersionInfo) context.getBean("versionInfo");
        } catch ( Exception e ) {
        	logger.debug("Version info not defined in context:  " + e);
        }
        if ( versionInfo == null ) {
        	versionInfo = VersionInfo.getVersion();
        	logger.debug("Using default version info: " + versionInfo);
        }
        final String vInfo = new StringBuilder()
					.append("\n***********************************************************************\n")
					.append(versionInfo.toString()).append("\n")
					.append("***********************************************************************").toString()
			;
        logger.info(vInfo);
		// A failed lookup closes the refreshed context, as no caller gets a launcher to shut down.
		try {
			final DataSourceConfig dataSourceConfig = (DataSourceConfig) context.getBean("dataSourceConfig");
			logger.trace("===> Received DsConfiguration from *context*: " + dataSourceConfig.hashCode());
			List<DsSource.Sources> configSrcList = dataSourceConfig.getSources();
			logger.debug("sources defined: " + Convert.listToString(configSrcList));
			// With no sources configured, the userexit source is used; only the first entry of a
			// longer list is ever used.
			this.srcType = configSrcList.size() > 0 ? configSrcList.get(0) : DsSource.Sources.userexit;
			if ( configSrcList.size() > 1 ) {
				logger.warn("More than one source of input is not supported, only using first data source: " +
						 this.srcType + ". Given: " + Convert.listToString(configSrcList));
			}
			// The bean name comes from the source type, so the context must define a bean under that
			// instance name.
			this.dataSource = (GGDataSource) context.getBean(srcType.getInstanceName());
			if ( this.dataSource == null ) {
				String message = String.format("Could not get data source '%s' from context: %s", srcType, contextFilesAsStr);
				logger.warn(message);
				throw new ConfigException(message);
			}
			this.config = dataSource.getConfig();
			logger.trace("===> Received DsConfiguration from DataSource: " + config.hashCode());
			// The cast assumes the data source's configuration is a DataSourceConfig; any other
			// DsConfiguration type fails here with a ClassCastException.
			logger.info("\n" + ((DataSourceConfig) config).logActiveProperties(logger.isDebugEnabled()));
		} catch (RuntimeException e) {
			context.close();
			throw e;
		}
		
	}
	
	public AbstractApplicationContext getContext() {
		return context;
	}
	
	public String[] getContextFiles() {
		return contextFiles;
	}
	public static List<String> getDefaultContextFiles() {
		return DEFAULT_CONTEXT_LIST;
	}
	protected final static String[] getContextFiles(String[] args) {

		logger.debug("Launching application with arguments: " +  Convert.arrayToString(args));
		boolean override_default = false;
		List<String> ctx = new ArrayList<>();
		for (int i = 0; i < DEFAULT_CONTEXTS.length; i++) {
			ctx.add(DEFAULT_CONTEXTS[i]);
		}
		for ( String argLine : args ) {
			// Each argument may hold several tokens separated by spaces, e.g. "-o a.xml b.xml"
			// yields three tokens. Tokens are applied in order, so a "-o" drops the defaults and
			// every file listed before it.
			String[] parts = argLine.split("  *"); // Split on one or more spaces
			for ( String arg : parts ) {
				// After "-o" with no files following, the list is empty, and the context is built
				// from no definitions at all.
				if ( "-o".equals(arg) ) {
					logger.debug("parsing ctx arguments, option (-o) => ignoring all previous ctx files: " + Convert.listToString(ctx));
					override_default = true;
					ctx.clear();
				} else if ( "-a".equals(arg) ) {
					logger.debug("parsing ctx arguments, option (-a) => appending to default ctx files." );
					// Dummy case: already default file appending to it.
				} else {
					logger.debug("parsing ctx arguments, adding context to list => " + arg);
					ctx.add(arg);
				}
			}
		}
		logger.debug("Context list (override default context(s)? "+ override_default + "): " + Convert.listToString(ctx));
		// Validation runs after all tokens are gathered, so one error message names every file
		// that does not end in ".xml".
		String[] files = ctx.toArray(new String[0]);
		checkArgs(files);
		return files;
	}

	private final static GenericApplicationContext makeContext(final String[] args) {

		final GenericApplicationContext ctx = new GenericApplicationContext();
		final XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);

		logger.debug("Loading spring context: " + ctx);
		for (String xmlCtxFile : args) {
			logger.debug("...Loading context: " + xmlCtxFile);
			// Files are loaded in list order, so a bean defined in a later file can replace one of
			// the same name from an earlier file.
			xmlReader.loadBeanDefinitions(new ClassPathResource(xmlCtxFile));
		}

		// Beans are only created here; a failure in any bean definition surfaces from this call.
		ctx.refresh();
		ctx.registerShutdownHook(); // make sure we properly shutdown the
									// context and its beans
		return ctx;
	}

	private final static void checkArgs(String[] args) {
		String errMsg = null;
		for ( String f : args ) {
			// The check is on the suffix only and is case sensitive, so "ctx.XML" is rejected.
			if ( ! f.endsWith(".xml") ) {
				errMsg = errMsg == null ? ("Expected XML Context file required. Received: " + f) :
					errMsg + ", " + f;
			}
		}
		if (errMsg != null) {
			logger.error(errMsg);
			throw new ConfigException(errMsg);
		}
	}
	/**
	 * Return the data source of the indicated type
	 * @param key type of data source: userexit,generic etc.
	 * @return the given data source
	 */
	public GGDataSource getDataSource( DsSource.Sources key) {
		// Only the single source chosen at construction can be fetched; any other key throws even
		// if the context defines it.
		if ( this.srcType != key) {
			throw new ConfigException("Datasource type '" + key + "' does not exist; datasource is: " + dataSource);
		}
		return this.dataSource;
	}
	
	/** Return data source. */
	public GGDataSource getDataSource() {
		return this.dataSource;
	}
	
	public DsConfiguration getConfig() {
		return config;
	}
	
	/**
	 * Cleanly shutdown of datasource and its spring context.
	 */
	public void shutdown() {
		// Closing the context also destroys its beans, including the data source.
		context.close();
		logger.debug("Shutdown main program launcher");
	}
	/**
	 * Generate mock data
	 * @param sampleSize number of iterations to sample each event
	 */
	public void generateTestData( int sampleSize ) {
		
		// Sample data is supported only for the userexit source, whose bean is cast to
		// UserExitDataSource.
		if ( srcType == DsSource.Sources.userexit ) {
			DsTestUtils.generateSampleData((UserExitDataSource)this.dataSource, 0L, 0L, sampleSize);
		} else {
			logger.warn("===> mock data not supported for dataSource type: " + srcType + ", " + dataSource);
		}
	}

	/**
	 * Generate sample test data with a single iteration.
	 */
	public void generateTestData( ) {
		generateTestData( 1 );
	}

	/**
	 * @param args contexts
	 */
	public static void main(String[] args) {
		logger.trace("Starting main: " +DataSourceLauncher.class);
		DataSourceLauncher launcher = new DataSourceLauncher(args);
	   	// The launcher loads, checks and logs the configuration, feeds sample data when
	   	// oracle.goldengate.testData is set, and shuts down.
	   	if ( testData > 0 ) launcher.generateTestData(testData);
	   	launcher.shutdown();

	}
	
	/**
	 * Add the GoldenGate home directory (gg.home, default ".") to the classpath.
	 * Abort if that is not possible.
	 * @return the GoldenGate home directory as configured
	 */
	private final String initGGInstallDir() {
	    // Relative paths, including the default ".", resolve against the working directory of the
	    // process.
	    final String ggdir = Util.getSystemProperty("gg.home", ".");  // dot
	    logger.debug("GoldenGate 'home' directory set to: gg.home=" + ggdir);
	    try {
	    	File gg = new File(ggdir);
	    	// A home that is not a directory only warns; failing to add it to the classpath is the
	    	// only error that aborts.
	    	if ( ! gg.isDirectory() ) logger.warn("GoldenGate 'home' directory: gg.home='" + ggdir +
	    			"' is not a directory");
	    } catch (Exception e) {
	    	logger.warn("GoldenGate 'home' directory: gg.home='" + ggdir +
	    			"', " + e);
	    }

	    // make files in the home directory (e.g. properties files) available on the classpath
	    try {
			ConfigClassPath.addToClassPath(ggdir);
			return ggdir;
		} catch (IOException ioe) {
	    	final String msg = "Unable to add GoldenGate Directory to CLASSPATH: \"" + ggdir + "\", " + ioe;
	    	logger.warn(msg);
			throw new ConfigException(msg, ioe);
		}
	}

}
