package oracle.goldengate.datasource.test;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsColumnAfterValue;
import oracle.goldengate.datasource.DsColumnBeforeValue;
import oracle.goldengate.datasource.DsColumnComposite;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsRecord;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.UserExitDataSource;
import oracle.goldengate.datasource.conf.DsHandler;
import oracle.goldengate.datasource.conf.MetaDataSrc;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DateString;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.SettableClock;
import oracle.goldengate.util.Util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test utility methods.
 * <p/>
 * <b> Notes for expected usage:</b>
 * Constructors that do not provide a test class or name produce output file
 * names without a class-specific qualifier. Constructors that take a test
 * class (or name) will append it to generated output file names, which should
 * be desirable for clarity in debugging.
 */
public class DsTestUtils
{
	private static final Logger classLog = LoggerFactory.getLogger(DsTestUtils.class);
	private static final String thisClassName = DsTestUtils.class.getSimpleName();
	private final Logger instanceLog;

	/**
	 * Named values for the deleteOnExit parameter of getUniqueFilename.
	 */
	public static final boolean DELETE_ON_EXIT = true;
	public static final boolean NO_DELETE_ON_EXIT = false;
	public static final String PROPERTY_SAVE_TEMP_FILE = "oracle.goldengate.datasource.test.DsTestUtils.saveTempFile";

	/**
	 * System property to specify the build directory; defaults to the current
	 * directory.
	 */
	public static final String PROPERTY_BUILD_DIR = "buildDir";
	public static final String BUILD_DIR = System.getProperty(PROPERTY_BUILD_DIR, ".");


	/**
	 * Default for deleteOnExit; true unless the system property
	 * -D{@value #PROPERTY_SAVE_TEMP_FILE} is set.
	 */
	public static final boolean DELETE_ON_EXIT_DEFAULT = !Boolean.getBoolean(PROPERTY_SAVE_TEMP_FILE);

	/** Log all output to stdout */
	public static final String PROPERTY_LOG_STDOUT = "oracle.goldengate.datasource.test.DsTestUtils.stdout";
	private static final boolean SYSOUT = Boolean.getBoolean(PROPERTY_LOG_STDOUT);

	public final static String defaultConfigFile = "/oracle/goldengate/datasource/DsTestUtils.properties";
	
	public static final String defaultDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final DateTimeFormatter defaultDateParser = DateTimeFormatter
	        .ofPattern(defaultDateFormat);
	private static final FastDateFormat defaultDateFormatter = FastDateFormat
	        .getInstance(defaultDateFormat);

	/**
	 * The clock is settable, so generated data can carry predictable timestamps.
	 */
	private SettableClock clock = new SettableClock(SettableClock.NOW);

	private final static long startTime = System.nanoTime();
	private long sinceLastOutput_nano = System.nanoTime();

	private DataSourceConfig config;
	private final String className;

	private String[] charsetsToTest =
	{ "US-ASCII", "ISO-8859-1", "UTF-8" };
	private Map<String, Charset> charsets = new TreeMap<String, Charset>();

	/**
	 * Instance sequential counter for re/initialization (e.g. to generate
	 * unique filenames starting, possibly, at different values
	 */
	private int counter = 1;

	/**
	 * Static sequential class counter
	 */
	private static int clsCounter = 1;
	private boolean liveDates = false;


	/**
	 * Default constructor config filename: <code>'{@value DsTestUtils#defaultConfigFile}'</code>.
	 * 
	 * @see #DsTestUtils(String)
	 */
	public DsTestUtils()
	{
		this(new DataSourceConfig(defaultConfigFile), classLog, null);
	}


	/**
	 * Construct a DsTestUtils object based on a <b>config filename</b>.
	 * 
	 * @param configFileName
	 *            property file from which the {@link DataSourceConfig} is
	 *            built
	 */
	public DsTestUtils(String configFileName)
	{
		this(new DataSourceConfig(configFileName), classLog, null);
	}


	public DsTestUtils(Object testClass)
	{
		this(new DataSourceConfig(defaultConfigFile), classLog, testClass);
	}


	public DsTestUtils(Logger lgr, Object cls)
	{
		this(new DataSourceConfig(defaultConfigFile), lgr, cls);
	}


	public DsTestUtils(Logger lgr, Class cls)
	{
		this(new DataSourceConfig(defaultConfigFile), lgr, cls);
	}


	public DsTestUtils(DataSourceConfig c)
	{
		this(c, classLog, null);
	}


	public DsTestUtils(DataSourceConfig c, Logger l, Object cls)
	{
		instanceLog = l;
		// A Class contributes its simple name, a String is used as is, and any other object
		// contributes its runtime class's simple name. With null, output file names get no
		// qualifier.
		className = (cls == null)
			? null
			: (cls instanceof Class)
				? ((Class) cls).getSimpleName()
				: (cls instanceof String) ? (String) cls : cls.getClass().getSimpleName();

		config = c;
		instanceLog.trace("setup config: " + config.toString());

		/** take default outputFilename & insert the class name before the extension */
		String tmpOut = config.getOutputFilename();
		if (tmpOut != null)
		{
			int dot = tmpOut.lastIndexOf('.');
			if (dot <= Math.max(tmpOut.lastIndexOf('/'), tmpOut.lastIndexOf(File.separatorChar)))
				dot = tmpOut.length();
			String prefix = tmpOut.substring(0, dot);
			String suffix = tmpOut.substring(dot);
			String tmpNew = getOutputFilename(prefix, suffix);
			config.setOutputFilename(tmpNew);
		}

		// Only charsets this JVM supports are kept, in name order.
		for (String cname : charsetsToTest)
		{
			if (Charset.isSupported(cname))
			{
				Charset charset = Charset.forName(cname);
				charsets.put(cname, charset);
			}
		}

		// The test clock starts at construction time. Later calls to setTime or
		// createTestTransactions move it.
		clock.setTime(new Date());
	}


	public DataSourceListener getTestHandler()
	{
		DataSourceListener tmp = new AbstractHandler()
		{

			/** Event counters */
			private int txBegin = 0;
			private int txCommit = 0;
			private int txEnd = 0;
			private int txRollback = 0;
			private int opAdd = 0;
			private int metaEvt = 0;
			private int destroyEvt = 0;

			private int initEvt = 0;


			@Override
			public void init(DsConfiguration conf, DsMetaData metaData)
			{
				super.init(conf, metaData);
				initEvt++;
			}


			@Override
			public void destroy()
			{
				super.destroy();
				destroyEvt++;
			}


			@Override
			public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx)
			{
				txBegin++;
				return super.transactionBegin(e, tx);
			}


			@Override
			public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op)
			{
				opAdd++;
				return super.operationAdded(e, tx, op);
			}


			@Override
			public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx)
			{
				txCommit++;
				return super.transactionCommit(e, tx);
			}


			@Override
			public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx)
			{
				txRollback++;
				return super.transactionRollback(e, tx);
			}


			@Override
			public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta)
			{
				metaEvt++;
				return super.metaDataChanged(e, meta);
			}


			@Override
			public String reportStatus()
			{
				return "(txBegin=" + txBegin + ",  txCommit=" + txCommit + ",  txEnd=" + txEnd + ",  txRollback=" + txRollback
				        + ",  opAdd=" + opAdd + ",  metaEvt=" + metaEvt + ",  destroyEvt=" + destroyEvt + ",  initEvt=" + initEvt + ") ";
			}


			@Override
			public String getDescription()
			{
				return "Mock test handler: " + super.getDescription();
			}
		};
		return tmp;
	}


	public DataSourceConfig basicConfig()
	{

		String defaults[][] =
		{
		{ "gg.home", "../sample-data/basic-tcust/" },
		};

		DataSourceConfig c = new DataSourceConfig(defaults);
		c.setHandlers("stdout, log, file");

		/** take default outputFilename & append a unique identifying number */
		String fName = getOutputFilename("output-tcust-" + getUniqueFilename(".xml"));
		c.setOutputFilename(fName);
		c.setMetaDataSource(MetaDataSrc.sourcedefs);
		c.setSourceDefsFile("tcust.def");
		c.setTrailPrefix("tt");
		return c;
	}


	public DataSourceConfig petstoreConfig()
	{

		DataSourceConfig c = new DataSourceConfig();

		c.setGGInstallDir("../sample-data/petstore/");
		c.setHandlers(DsHandler.Handler.file.toString());
		/** take default outputFilename & append a unique identifying number */
		String fName = getOutputFilename("output-petstore-" + getUniqueFilename(".xml"));
		c.setOutputFilename(fName);
		c.setMetaDataSource(MetaDataSrc.sourcedefs);
		c.setSourceDefsFile("petstore.def");
		c.setTrailPrefix("pt");
		return c;
	}


	@Deprecated
	public static Properties getPropertiesFromString(String p)
	{
		// User convenience method
		return Util.getPropertiesFromString(p);
	}


	public static String getSummary(StringWriter result)
	{
		return getSummary(result.toString());
	}


	public static String getSummary(String result)
	{
		return getSummary(result, 200);
	}


	/**
	 * Create string summarizing (a.k.a truncating) specified string to at most
	 * maxLen characters; as a convenience, the string length is also prepended.
	 * 
	 * @param str
	 *            string to summarize
	 * @param maxLen
	 *            -- truncate resulting string to specified character count
	 * @return summary of str, along with string length.
	 */
	public static String getSummary(String str, int maxLen)
	{
		String s = "(len=" + str.length() + ")[" + Convert.getSummary(str, maxLen) + "]";
		return s;
	}


	public File getUniqueFilename(String suffix, boolean deleteOnExit)
	        throws IOException
	{
		return getUniqueFilename("output-", suffix, deleteOnExit);
	}


	public static File getUniqueFilename(String prefix, String suffix, boolean deleteOnExit)
	        throws IOException
	{
		return getUniqueFilename(prefix, suffix, new File(BUILD_DIR), deleteOnExit);
	}


	public static File getUniqueFilename(String prefix, String suffix, File parentDir, boolean deleteOnExit)
	        throws IOException
	{
		classLog.debug("Creating temp file (deleteOnExit={}): prefix: '{}', suffix: '{}' parentDir: '{}'",
		        new Object[] { Boolean.valueOf(deleteOnExit), prefix, suffix, parentDir });
		// The unique name is only the prefix for createTempFile. The JDK adds its own random part
		// before the suffix, so the actual file name differs from the generated one.
		File outfile = File.createTempFile(getUniqueFilename(prefix, "-"), suffix, parentDir);
		if (deleteOnExit)
			outfile.deleteOnExit();
		return outfile;
	}


	public static String getUniqueFilenamePath(String prefix, String suffix, boolean deleteOnExit)
	        throws IOException
	{
		return getPath(getUniqueFilename(prefix, suffix, deleteOnExit));
	}


	public static String getPath(File f)
	{
		String s = f.getPath();
		// Backslashes are turned into slashes on Windows, so paths compare the same on every
		// platform.
		if (File.separatorChar == '\\')
			s = s.replace('\\', '/');
		return s;
	}


	public static int getCountInc()
	{
		return clsCounter++;
	}


	public static String getUniqueFilename(String prefix, String suffix)
	{
		return getUniqueName(prefix) + suffix;
	}


	public static String getUniqueFilename(String suffix)
	{
		return getUniqueName("output-") + suffix;
	}


	/**
	 * Compare specified files, ignoring EOL differences, and return the
	 * difference between their contents. If the files cannot be read, a
	 * <code>GGException</code> will be thrown with pertinent information.
	 * 
	 * @param expectedFile
	 *            -- file expected to match <code>actual</code>; typically has
	 *            expected test output
	 * @param actualFile
	 *            -- actual output
	 * @return the diff string (which should be an empty string to indicate
	 *         file's are equal)
	 */
	public static String fileDiff(File expectedFile, File actualFile)
	{
		boolean equal;
		String diff = "";
		final String expectedFilename = expectedFile.getPath();
		final String actualFilename = actualFile.getPath();
		try
		{
			// EOL differences are ignored when comparing. When the files differ, the returned text
			// is the remainder of the actual content from the first differing character.
			equal = FileUtils.contentEqualsIgnoreEOL(expectedFile, actualFile, Charset.defaultCharset().name());
			if (!equal)
			{
				String s1 = FileUtils.readFileToString(expectedFile);
				String s2 = FileUtils.readFileToString(actualFile);
				diff = StringUtils.difference(s1, s2);
				if (classLog.isDebugEnabled())
					classLog.debug("files not equal, diff: " + diff);

			}
		}
		catch (IOException ioe)
		{
			String msg = "Unable to compare files for equality: expected=" + expectedFilename + ", actual="
			        + actualFilename + ". " + ioe.getLocalizedMessage();
			classLog.warn(msg);
			throw new GGException(msg, ioe);
		}
		return diff;
	}


	/**
	 * @param fname
	 *            file to read
	 * @return String content of the file
	 */
	public static String readFileToString(File fname) throws IOException
	{
		String s = FileUtils.readFileToString(fname);
		return s;
	}


	/**
	 * @param fname
	 *            filename of a local (file system) or packaged resource, located
	 *            via {@link #loadFileResource(String)}
	 * @return String representation of resource file
	 */
	public static String readFileToString(String fname) throws GGException
	{
		try
		{
			return FileUtils.readFileToString(loadFileResource(fname));
		}
		catch (IOException e)
		{
			throw new GGException("IOException reading a file into a string", e);
		}
	}


	/**
	 * Convenience method which will load the expected filename as a resource
	 * (see {@link #loadFileResource(String)}), <i>before</i> doing a diff on
	 * file content and returning the result.
	 * 
	 * @param expectedFilename
	 *            resource containing expected output
	 * @param actualFile
	 *            file containing (unverified) actual output
	 * @return diff of the 'expected' and 'actual' files (of course, empty string
	 *         means they are equal)
	 * 
	 * @see #fileDiff(File, File)
	 */
	public String fileDiff(String expectedFilename, File actualFile)
	{
		File expectedFile = loadFileResource(expectedFilename);
		return fileDiff(expectedFile, actualFile);
	}


	/**
	 * Convenience method which will load both filenames as resources (see
	 * {@link #loadFileResource(String)}), <i>before</i> doing a diff on file
	 * content and returning the result.
	 * 
	 * @param expectedFilename
	 *            resource containing expected output
	 * @param actualFilename
	 *            resource containing (unverified) actual output
	 * @return diff of the 'expected' and 'actual' files (of course, empty string
	 *         means they are equal)
	 * 
	 * @see #fileDiff(File, File)
	 */
	public String fileDiff(String expectedFilename, String actualFilename)
	{

		String diff = "";
		File expectedFile = loadFileResource(expectedFilename);
		File actualFile = loadFileResource(actualFilename);

		diff = fileDiff(expectedFile, actualFile);
		return diff;
	}


	/**
	 * Locate and load resource specified via <code>fname</code>.
	 * 
	 * @param fname
	 *            name of the file.
	 * @throws GGException if the specified file cannot be loaded
	 */
	public static File loadFileResource(String fname) throws GGException
	{
		return Util.loadFileResource(fname);
	}


	/**
	 * Set the instance counter to specified value; default starting value is 1.
	 * 
	 * @param c
	 *            starting value.
	 */
	public void setCounter(int c)
	{
		counter = c;
	}


	private static String getUniqueName(String prefix, String className)
	{
		// The class-wide counter is a plain static int with no synchronization. Parallel callers
		// may get the same number.
		String unique = Integer.toString(getCountInc());
		// The call stack is searched for the nearest method that looks like a test, meaning its
		// name starts with "test" or ends in "test"/"Test". That name becomes part of the file
		// name.
		StackTraceElement[] stack = new Exception().getStackTrace();
		String methodName = "test";
		String defaultM = null; // find first method not starting 'get[A-Z]..'
		// find nearest stack method name that start with 'test' or ends with
		// 'test'
		for (int i = 1; i < stack.length; i++)
		{
			methodName = stack[i].getMethodName();
			// This remembers the first frame that is not a getter-style method. It is the fallback
			// name when the search runs all the way out to main.
			if (defaultM == null && !methodName.matches("^get[A-Z].*$"))
				defaultM = methodName;
			if (methodName.matches("^test.*$") || methodName.matches("^.*[tT]est$"))
				break;
		}

		// When no test-like frame is found, the loop ends on the outermost frame, usually main.
		// The remembered non-getter name, or "test", is used in its place.
		if (methodName.equals("main"))
			methodName = (defaultM != null) ? defaultM : "test";

		if (className != null)
			methodName = className + "-" + methodName;

		// Example: prefix "output-", counter 7, class "FooTest" and method "testBar" give
		// "output-7-FooTest-testBar".
		return prefix + unique + "-" + methodName;
	}


	private static String getUniqueName(String prefix, Object cls)
	{
		String className = (cls == null)
			? null
			: (cls instanceof Class)
				? ((Class) cls).getSimpleName()
				: (cls instanceof String) ? (String) cls : cls.getClass().getSimpleName();

		return getUniqueName(prefix, className);
	}


	private static String getUniqueName(String prefix)
	{
		return getUniqueName(prefix, null);
	}


	public final String getOutputFilename(String fileExtension)
	{
		return getOutputFilename("output", fileExtension);
	}


	public final String getOutputFilename(String prefix, String fileExtension)
	{
		return prefix + getClassName("-", "") + fileExtension;
	}


	private String getClassName(String prefix, String suffix)
	{
		return (className != null)
			? (prefix + className + suffix)
			: "";
	}


	/**
	 * Output msg to slf4j logger. Log level is 'info'
	 * <p/>
	 * The message is also printed to System.out if the
	 * '{@value #PROPERTY_LOG_STDOUT}' property is set.
	 * 
	 * @param msg
	 */
	public void output(String msg)
	{
		msg = "====" + getClassName("", ": ") + msg + getElapsed();

		if (SYSOUT)
			System.out.println(msg);

		instanceLog.info(msg);
	}


	/**
	 * Output class+method name to slf4j logger. Log level is 'info'
	 * <p/>
	 */
	public void output()
	{
		String clsName = thisClassName;
		String methodName = "output";
		StackTraceElement[] stack = new Exception().getStackTrace();
		// find 1st stack element that does /not/ match className
		for (int i = 1; i < stack.length; i++)
		{
			String tmp = stack[i].getClassName();
			tmp = tmp.substring(tmp.lastIndexOf('.') + 1); // lose the pkg
															// path
			if (!tmp.equals(thisClassName))
			{
				clsName = tmp;
				methodName = stack[i].getMethodName();
				break;
			}
		}
		String msg = "====" + clsName + ": " + methodName + getElapsed();
		if (SYSOUT)
			System.out.println(msg);

		instanceLog.info(msg);
	}


	private String getElapsed()
	{
		long now_nano = System.nanoTime();
		// The split measures time since the previous output or output(msg) call on this instance.
		// The cumulative time counts from class loading, because startTime is static.
		long elapsed_ms = Convert.toMillis(now_nano - sinceLastOutput_nano);
		long totalElapsed_ms = Convert.toMillis(now_nano - startTime);
		sinceLastOutput_nano = now_nano;
		String elapsed = " (Split: " + Convert.formatElapsedTime(elapsed_ms)
		        + ", Cumulative: " + Convert.formatElapsedTime(totalElapsed_ms) + ")";
		return elapsed;
	}


	public Properties getProperties()
	{
		return config.getProperties();
	}


	public DataSourceConfig getDefaultConfig()
	{
		return config;
	}


	public static void logStackTrace(Logger mylog, Object msg)
	{
		mylog.warn(msg + "\n" + getStackTrace());
	}


	private static String getStackTrace()
	{
		StackTraceElement[] stack = new Exception().getStackTrace();
		StringBuilder s = new StringBuilder();
		for (StackTraceElement frame : stack)
		{
			String cName = frame.getClassName();
			// Only frames from oracle.goldengate classes are kept, and this utility's own frames
			// are dropped.
			if (cName.contains("oracle.goldengate") && !cName.contains("DsTestUtils"))
			{
				s.append("  ====>").append(frame.toString()).append("\n");
			}
		}
		return s.toString();
	}


	/**
	 * Set simple date format used to parse and display the clock time
	 * 
	 * @param fmt
	 *            simple date format: new SimpleDateFormat(fmt)
	 */
	public void setDateFormat(String fmt)
	{
		clock.setDateFormat(fmt);
	}


	/**
	 * Parse string as date using current clock setting
	 */
	public Date parseDate(String s)
	{
		return clock.parseDate(s);
	}


	public Date getTime()
	{
		return clock.getTime();
	}


	public String getTimeAsStr()
	{
		return format(getTime());
	}


	/**
	 * 
	 * @param b
	 *            set true if generated test transactions should use
	 *            hard-coded timestamps
	 */
	public void setHardCodedTimestamps(boolean b)
	{
		// The flag is stored inverted: hard-coded timestamps mean liveDates is false.
		liveDates = !b;
	}


	public void setTime(Date d)
	{
		clock.setTime(d);
	}


	public void setTime(String s)
	{
		clock.setTime(parseDate(s));
	}


	public Date setTime(int field, int amount)
	{
		return clock.setTime(field, amount);
	}


	public String format(Date d)
	{
		return clock.format(d);
	}


	public DsColumn getColumnWithBeforeValue()
	{
		return getColumnWithBeforeValue(null);
	}


	public DsColumn getColumnWithBeforeValue(String seedValue)
	{
		// The seed is appended after ": ", so seed "x" gives "Current Value: x" and "Before Value:
		// x". A null seed gives the plain strings.
		seedValue = (seedValue != null)
			? ": " + seedValue
			: "";
		String currentValStr = "Current Value" + seedValue;
		byte[] currentValBinary = currentValStr.getBytes();
		boolean hasCurrentValue = true;

		String beforeValStr = "Before Value" + seedValue;
		byte[] beforeValBinary = beforeValStr.getBytes();
		boolean hasBeforeValue = true;

		DsColumnAfterValue afterVal = new DsColumnAfterValue(currentValStr, currentValBinary);
		DsColumn beforeVal = new DsColumnBeforeValue(beforeValStr, beforeValBinary);

		DsColumn result = new DsColumnComposite(afterVal);
		result.add(beforeVal);
		// Both asserts take effect only when the JVM runs with assertions enabled.
		assert result.getBefore() != null : "composite was constructed with 'after', and 'before' was added";
		assert result.getAfter() != null : "composite was constructed with 'after', and 'before' was added";
		return result;
	}


	public DsColumn getColumnWithoutBeforeValue()
	{
		String currentValStr = "Current Value";
		byte[] currentValBinary = currentValStr.getBytes();
		boolean hasCurrentValue = true;

		DsColumnAfterValue colValue = new DsColumnAfterValue(currentValStr, currentValBinary);
		DsColumn result = new DsColumnComposite(colValue);
		return result;
	}


	public DsOperation getOperationWholeTX()
	{
		String tableName = "TestSchema.TestTable";
		String txTimeAsStr = format(getTime());
		long seqno_pos = 1234;
		long rba_pos = 1000;

		ColData cData = new ColData();
		DsColumn[] cols = new DsColumn[2];
		for (int i = 0; i < 2; i++)
		{
			// This builds two after-only columns. The first gets the default ColData values and
			// the second gets "TestCo01" from getNext.
			cols[i] = new DsColumnComposite(new DsColumnAfterValue(cData.valStr, cData.valBin));
			cData = cData.getNext();
		}

		DsRecord rec = new DsRecord(cols);

		TableName name = new TableName(tableName);
		DsOperation.OpType type = DsOperation.OpType.DO_INSERT;
		DateString dateStr = new DateString(txTimeAsStr);
		// The whole-transaction operation uses seqno 1234 and rba 1000. The post-increment has no
		// later effect.
		DsOperation result = new DsOperation(name, null, type, dateStr, seqno_pos, rba_pos++, rec, TxState.WHOLE);
		return result;
	}

	static class ColData
	{
		int index = 0;
		String name = "TestCol";
		String valStr = "after val";
		byte[] valBin = valStr.getBytes();
		ColData before = null;


		public ColData()
		{
		}


		public ColData(int i, String nm, String val)
		{
			this(i, nm, val, null);
		}


		public ColData(int i, String nm, String val, String beforeVal)
		{
			index = i;
			name = nm;
			valStr = val;
			valBin = valStr.getBytes();
			before = (beforeVal != null)
				? new ColData(i, nm, beforeVal)
				: null;
		}


		public boolean hasBefore()
		{
			return before != null;
		}


		public ColData getNext()
		{
			int tmpIndex = index + 1;
			String tmpIndexStr = (tmpIndex < 10)
				? "0" + tmpIndex
				: "" + tmpIndex;
			// The last character of the current name is dropped before the two-digit index is
			// appended. "TestCol" becomes "TestCo01", and "TestCo01" becomes "TestCo002"; the
			// names do not stay aligned past the first step.
			String tmpColName = name.substring(0, name.length() - 1) + tmpIndexStr;
			return new ColData(tmpIndex, tmpColName, "value for " + tmpColName);
		}
	}


	/**
	 * Populate dataSource with dummy/test data: one transaction of 3
	 * operations on table 'Schema.SomeTable', which has 2 columns.
	 * 
	 * @param dataSource
	 *            -- DS to populate (and commit)
	 */
	public static void generateSampleData(UserExitDataSource dataSource)
	{
		generateSampleData(dataSource, 2345L, 1111L, 1);
	}


	/**
	 * Populate dataSource with dummy/test data: per iteration, one transaction
	 * of 3 operations on table 'Schema.SomeTable', which has 2 columns.
	 * 
	 * @param dataSource
	 *            -- DS to populate (and commit)
	 * @param args
	 *            -- long array; optional arguments: starting seqno (default
	 *            1234), starting rba (default 1000), <em>iterations</em>
	 *            (default 1) repeat commit cycle specified number of times,
	 *            column data size (default: none appended).
	 * 
	 */
	public static void generateSampleData(UserExitDataSource dataSource, long... args)
	{
		String tableName = "Schema.SomeTable";

		long seqno_pos = (args.length > 0)
			? args[0]
			: 1234;
		long rba_pos = (args.length > 1)
			? args[1]
			: 1000;

		long iterations = (args.length > 2)
			? args[2]
			: 1;

		int genColsize = (args.length > 3)
			? (int) args[3]
			: -1;

		// Controlled data: MUST be ≥ 1
		seqno_pos = Math.max(seqno_pos, 1);
		rba_pos = Math.max(rba_pos, 1);

		SimpleDateFormat txTimeFormatter = new SimpleDateFormat(defaultDateFormat);
		Date txTime = new Date();

		int colSz = 20;
		if (genColsize > 0)
		{
			txTime = new Date();
			colSz = genColsize;
		}

		for (int i = 0; i < iterations; i++)
		{

			// The before value records the position just before this transaction's first
			// operation. With the defaults from the one-argument overload, seqno 2345 and rba
			// 1111, this is "2344:1110".
			long last_rba = rba_pos - 1;
			long last_seq = seqno_pos - 1;
			// The rba rolls over to 0 and the seqno advances once the rba passes 9999. The check
			// runs only at the start of each transaction, so the three operations inside one
			// transaction may carry the rba past this limit.
			if (rba_pos > 9999)
			{
				seqno_pos++;
				rba_pos = 0;
			}

			int colIndex = 0;

			String colNameA = "TestColA";
			String colNameB = "TestColB";
			
		    char[] tmpData = new char[colSz];
		    Arrays.fill(tmpData, 'a');
		    String bufData = new String(tmpData);

			// All columns are varchars on input
			/** Value for 'after' value */
			String currentValueStr = "after val " + seqno_pos + ":" + rba_pos;
			if (genColsize > 0)
			{
				currentValueStr += "... data: "+bufData;
			}
			byte[] currentValueBinary = currentValueStr.getBytes();

			/** Value for 'before' value: the tx position previous to this ops */
			String beforeValueStr = "before val " + last_seq + ":" + last_rba;

			if (genColsize > 0)
			{
				beforeValueStr += "... data: "+bufData;
			}

			byte[] beforeValueBinary = beforeValueStr.getBytes();

			boolean hasCurrentValue = true;
			boolean hasBeforeValue = true;

			ArrayList<DsColumn> columns = new ArrayList<DsColumn>();

			boolean usingPseudoKey = false;

			DsType t = DsType.getDsType(DsType.GGType.GG_ASCII_V, DsType.GGSubType.GG_SUBTYPE_DEFAULT, (short) 20, 20L);

			/**
			 * Build the table meta data; 2 columns.
			 */
			ArrayList<ColumnMetaData> allColMeta = new ArrayList<ColumnMetaData>();
			allColMeta.add(new ColumnMetaData(	colNameA,
												0,
												colNameA.length(),
												(short) t.getGGDataType().getValue(),
												(short) t.getGGDataType().getValue(),
												(short) t.getGGDataSubType().getValue(),
												(short) 1,
												(short) 1,
												(short) 0,
												colSz,
												colSz,
												colSz,
												(short) 0,
												(short) 0));

			allColMeta.add(new ColumnMetaData(	colNameB,
												0,
												colNameB.length(),
												(short) t.getGGDataType().getValue(),
												(short) t.getGGDataType().getValue(),
												(short) t.getGGDataSubType().getValue(),
												(short) 1,
												(short) 1,
												(short) 0,
												colSz,
												colSz,
												colSz,
												(short) 0,
												(short) 0));

			TableMetaData tableMetaData = dataSource.newTableMetaData(tableName, usingPseudoKey, allColMeta);
			// Both columns get identical after and before values.
			columns.add(dataSource.createColumnValue(currentValueStr, currentValueBinary, beforeValueStr, beforeValueBinary, true, true));
			columns.add(dataSource.createColumnValue(currentValueStr, currentValueBinary, beforeValueStr, beforeValueBinary, true, true));

			dataSource.beginTx();

			int io_type = 10; // type of operation
			short tx_start_0 = 0;
			short tx_middle_1 = 1;
			short tx_end_2 = 2;
			short tx_whole_3 = 3; // whole transaction operation (TxState.WHOLE)

			// The three operations carry the tx-state flags 0, 1 and 2 (start, middle, end), so
			// together they form one multi-operation transaction. Each call advances the rba by
			// one.
			dataSource.createOperation(tableMetaData,
										io_type,
										txTime.toInstant(),
										seqno_pos,
										rba_pos++,
										-1,
										-1,
										false,
										tx_start_0,
										null,
										null,
										columns);

			dataSource.createOperation(tableMetaData,
										io_type,
										txTime.toInstant(),
										seqno_pos,
										rba_pos++,
										-1,
										-1,
										false,
										tx_middle_1,
										null,
										null,
										columns);

			dataSource.createOperation(tableMetaData,
										io_type,
										txTime.toInstant(),
										seqno_pos,
										rba_pos++,
										-1,
										-1,
										false,
										tx_end_2,
										null,
										null,
										columns);
			
			dataSource.commitTx();
		}

		// The status report is logged. The handler listing appended to s afterwards is never
		// logged or returned.
		String s = dataSource.getStatusReport();
		classLog.info(new StringBuilder().append("========== report: \n").append(s).append("===========================").append("\n").toString());

		s += "Number of handlers: " + dataSource.getDataSourceListeners().size();
		for (DataSourceListener lsn : dataSource.getDataSourceListeners())
		{
			s += "=================================";
			s += lsn;
			s += "---------------------------------";
		}

	}


	public Map<DsMetaData, List<DsTransaction>> createTestTransactions()
	{
		return createTestTransactions(1, 4);
	}


	/**
	 * Create some synthetic test transactions data. The amount of data created
	 * is controlled by the optional integer 'tuning' arguments, in order:
	 * number of transactions (default 3), number of operations per
	 * transaction (default 5), number of columns (default 10) and size of the
	 * extra data appended to each column value (default: none appended).
	 * 
	 * @param args
	 *            optional tuning arguments
	 * @return map of the table meta data to the created transactions
	 * 
	 */
	public Map<DsMetaData, List<DsTransaction>> createTestTransactions(int... args)
	{
		instanceLog.debug("createTestTransactions");

		int numTxs = (args.length > 0)
			? args[0]
			: 3;
		int numOps = (args.length > 1)
			? args[1]
			: 5;
		int numCols = (args.length > 2)
			? args[2]
			: 10;
		int colBufSz = (args.length > 3)
			? args[3]
			: 20;

		// Extra column data is only appended to each column's value when a
		// fourth arg is provided.
		boolean useDefaultColBufSz = true;
		// Extra data is appended only when a fourth argument is given, even if it equals the
		// default of 20.
		if (args.length > 3)
			useDefaultColBufSz = false;

		instanceLog.debug("createTestTransactions: numTx=" + numTxs + ", nunOps=" + numOps + ", numCols=" + numCols + ", colSize=" + colBufSz);

	    char[] tmpData = new char[colBufSz];
	    Arrays.fill(tmpData, 'a');
	    String bufData = new String(tmpData);

	    long seqno = 9999L;
		long rba = 49999L;

		// A TreeMap keyed by DsMetaData relies on DsMetaData being comparable.
		Map<DsMetaData, List<DsTransaction>> map = new TreeMap<DsMetaData, List<DsTransaction>>();
		List<DsTransaction> txList = new ArrayList<DsTransaction>();

		ArrayList<ColumnMetaData> allColMeta = new ArrayList<ColumnMetaData>();
		for (int cmetacount = 0; cmetacount < numCols; cmetacount++)
		{
			allColMeta.add(cmetacount, new ColumnMetaData("column" + cmetacount, cmetacount));
		}

		TableName tNameA = new TableName("myschema.sampleTableAAA");
		TableName tNameB = new TableName("myschema.sampleTableBBB");

		TableMetaData tMetaA = new TableMetaData(tNameA, allColMeta);
		TableMetaData tMetaB = new TableMetaData(tNameB, allColMeta);
		DsMetaData meta = new DsMetaData();
		meta.setTableMetaData(tMetaA);
		meta.setTableMetaData(tMetaB);

		int count = 0;

		// Fixed start date, so output can be compared with stored expected files. It must match
		// the clock's current date format or parseDate will not accept it.
		Date startDate = (liveDates)
			? new Date()
			: parseDate("2007-04-10 15:23:28.387");
		setTime(startDate);

		GGTranID id = null;
		for (int t = 0; t < numTxs; t++)
		{

			// Each transaction starts on a fresh position: with the defaults the first transaction
			// gets seqno 10000 and rba 50000, since both are pre-incremented from 9999 and 49999.
			id = GGTranID.getID(++seqno, ++rba);
			DsTransaction tx = new DsTransaction(id, startDate.toInstant());

			/** record number within a transaction */
			for (int recNum = 0; recNum < numOps; recNum++)
			{
				instanceLog.debug(" creating record " + id);

				DsColumn[] cols = new DsColumn[numCols];
				for (int colIndex = 0; colIndex < numCols; colIndex++)
				{
					// The running count gives every column value in the call a unique prefix, for
					// example "000000: col 000/010 , rec (0000,0001)/0005".
					String dummyData = String.format("%06d: col %03d/%03d , rec (%04d,%04d)/%04d", count++, colIndex, numCols, recNum, recNum + 1, numOps);
					dummyData += (useDefaultColBufSz)
						? ""
						: "... etc: " + bufData;

					DsColumn col = getColumnWithBeforeValue(dummyData);
					cols[colIndex] = col;

					DsColumn afterCol = col.getAfter();
					DsColumn beforeCol = col.getBefore();

					int strLen = afterCol.getValue().length();

					ColumnMetaData cmeta = allColMeta.get(colIndex);
					// Column metadata starts with length taken from the two-argument
					// ColumnMetaData constructor. When a generated value is longer, the entry is
					// replaced with one sized to that value. Because allColMeta is shared by both
					// tables, the widened size applies to A and B alike.
					if (strLen > cmeta.getColumnLength())
					{
						DsType dsType = DsType.getDsType(	DsType.GGType.GG_ASCII_V,
															DsType.GGSubType.GG_SUBTYPE_DEFAULT,
															(short) 0,
															0L);

						String colName = "column" + colIndex;
						long max_name_length = colName.length();
						short native_data_type = (short) dsType.getJDBCType();
						short gg_data_type = (short) dsType.getGGDataType().getValue();
						short gg_sub_data_type = (short) dsType.getGGDataSubType().getValue();

						short is_nullable = 0;
						// Only the first column is marked as part of the key.
						short is_part_of_key = (short) ((colIndex == 0) ? 1 : 0);
						short key_column_index = 0; // always 0
						long length = strLen;
						long binary_length = strLen;
						long precision = 0; // 'n/a'
						short scale = 0;
						short source_or_target = 0;

						// correct the size for this column
						allColMeta.set(	colIndex,
										new ColumnMetaData(	colName,
																colIndex,
																max_name_length,
																native_data_type,
																gg_data_type,
																gg_sub_data_type,
																(short) 0,
																is_part_of_key,
																(short) 0,
																length,
																binary_length,
																0L,
																(short) 0,
																(short) 0));
					}

				}

				Date timeStamp = null;
				// With hard-coded dates, each record takes the current test clock time and then
				// moves the clock one second forward. Records therefore get timestamps spaced one
				// second apart from the fixed start date.
				if (!liveDates)
				{
					// increment all record timestamps by 1 second when
					// hard-coding dates
					timeStamp = getTime();
					setTime(Calendar.SECOND, 1);
				}
				else
					timeStamp = new Date();

				// The first record reuses the transaction's own id. Every later record advances
				// seqno and rba again, so every operation in the run has a distinct position.
				if (recNum > 0)
					id = GGTranID.getID(++seqno, ++rba);

				DsRecord recA = new DsRecord(cols);
				DsOperation opA = new DsOperation(	tNameA,
													tMetaA,
													DsOperation.OpType.DO_INSERT,
													new DateString(timeStamp.toInstant()),
													id.getSeqNo(),
													id.getRBA(),
													recA);
				tx.addOperation(opA);

				// add 2nd operation, for table B
				if (recNum < (numOps - 1))
				{
					recNum++;
					id = GGTranID.getID(++seqno, ++rba);

					// Tables A and B share the same column array. A change to one record's columns
					// shows up in the other.
					DsRecord recB = new DsRecord(cols);
					DsOperation opB = new DsOperation(	tNameB,
														tMetaB,
														DsOperation.OpType.DO_INSERT,
														new DateString(timeStamp.toInstant()),
														id.getSeqNo(),
														id.getRBA(),
														recB);
					tx.addOperation(opB);
				}
			}
			tx.setCommitted();
			txList.add(tx);
		}
		map.put(meta, txList);
		// The metadata is closed only after all transactions have been built against it.
		meta.close();

		return map;
	}


	public static void main(String[] args)
	{
		Date ts = new Date();
		classLog.info("now: : " + ts);

		DsTestUtils util = (args.length > 0)
			? new DsTestUtils(args[0])
			: new DsTestUtils();
		classLog.info("current test time: " + util.getTime());

		DsColumn col1 = util.getColumnWithBeforeValue();
		classLog.info("column w/ before value: " + col1);
		ts = util.setTime(Calendar.MINUTE, 2);
		classLog.info("current test time: " + util.format(ts));

		DsColumn col2 = util.getColumnWithoutBeforeValue();
		classLog.info("column w/ after value:  " + col2);
		ts = util.setTime(Calendar.MINUTE, 2);
		classLog.info("current test time: " + util.format(ts));

		DsOperation op1 = util.getOperationWholeTX();
		classLog.info("operation whole tx: " + op1);

	}
}
