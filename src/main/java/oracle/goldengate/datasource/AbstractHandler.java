package oracle.goldengate.datasource;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.util.Config;
import oracle.goldengate.util.ConfigClassPath;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DsMetric;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.Util;
import oracle.goldengate.util.retry.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base, or utility class for all {@link DataSourceListener} handler
 * implementations.
 * 
 * <p>
 * Most of the methods of the {@link DataSourceListener} interface are required
 * for proper integration with the GoldenGate DataSource infrastructure. A few
 * methods, however, are utility methods provided for convenience.
 * 
 * <p>
 * The default implementations of these "utility" methods in this class provide
 * basic handler functionality. Many of these methods have been declared final.
 * The {@link #init(DsConfiguration, DsMetaData)} method is an exception, since
 * many custom handlers will want to override this method.
 * 
 * <p>
 * Custom handlers should (usually) extend this class.
 * 
 */
public class AbstractHandler implements DataSourceListener, Serializable
{
	private final Logger logger = LoggerFactory.getLogger(AbstractHandler.class);

	/** A counter for this class. */
	private final static InstanceCounter counter = new InstanceCounter(AbstractHandler.class);

	/** This instance's index among all instances. */
	final int count;

	/** Configuration information, set during initialization. */
	private DsConfiguration dataSourceConfig;

	/** Set up during source initialization */
	private DsMetaData dataSourceMetData;

	/**
	 * The filters are kept in insertion order, which is the order they are initialized and
	 * destroyed.
	 */
	private final ArrayList<DsEventFilter> filters = new ArrayList<DsEventFilter>();

	// A name has to be defined for the handler. By default it is set to the
	// empty string.
	public final static String NAME_UNSET = "";

	private String handlerName = NAME_UNSET;

	/**
	 * Additional properties.
	 * 
	 */
	private final CustomProperties customProperties;

	/**
	 * Handler's state
	 * 
	 * @see #setState(DataSourceListener.State)
	 */
	private State state;

	/**
	 * Handler's mode (op or Tx).
	 * 
	 * @see #setMode(String)
	 */
	private TxOpMode txMode;

	// Fields needed to control retry mechanism.

	private final RetryPolicy retryPolicy = new RetryPolicy(0);

	/**
	 * Both policies start from the same constructor argument, and each one is configured
	 * separately by its own setters.
	 */
	private final RetryPolicy startupRetryPolicy = new RetryPolicy(0);

	/**
	 * Date parser, applied to the configuration in the
	 * {@link #init(DsConfiguration, DsMetaData)} method.
	 */
	private String dateParserOpt = null;

	/**
	 * Date format string, applied to the configuration in the
	 * {@link #init(DsConfiguration, DsMetaData)} method.
	 */
	private String dateFormatOpt = null;

	/**
	 * Set to the time at which this handler is constructed.
	 */
	private final long startTime_ns = System.nanoTime();

	/**
	 * Set by public callback methods associated with operations. This variable
	 * is used to store the current operation so that identifying the operation
	 * associated with the current call-back is easier and less error prone.
	 * <p>
	 * This variable would otherwise have to be stored in each handler
	 * implementation.
	 */
	protected DsOperation currentOp = null;

	/**
	 * Set by public callback methods associated with transactions. This
	 * variable is used to store the current transaction so that identifying the
	 * transaction associated with the current call-back is easier and less
	 * error prone.
	 * <p>
	 * This variable would otherwise have to be stored in each handler
	 * implementation.
	 */
	protected DsTransaction currentTx = null;

	/**
	 * Mapping of table name to list of columns to exclude from processing.
	 */
	private HashMap<TableName, TreeSet<ColumnName>> excludeCols = null;

	protected String maxGroupSize = "-1";
	protected String minGroupSize = "-1";
	private boolean includeTokens = false;
	protected DsMetric handlerMetric = null;
	private boolean formatPerOp = false; 	// use op format instead of tx format
	private String charsetForMsgSize = null;

	private AuthType authType;
	private String kerberosKeytabFile;
	private String kerberosPrincipal;

    /** 
    *  Target checkpoint position.
    */
    private GGTranID targetCheckpoint = null; 

	/**
	 * Instantiates a new abstract handler. The mode defaults to "op"
	 * (operation) mode, as indicated by the call to the overloaded constructor
	 * passing the value {@link TxOpMode#op}.
	 */
	public AbstractHandler()
	{
		this(TxOpMode.op);
	}

	/**
	 * Instantiates a new abstract handler.
	 * 
	 * @param m
	 * 		The {@link TxOpMode} operation mode (op or tx) associated with
	 * 	 this handler.
	 * 
	 */
	public AbstractHandler(TxOpMode m)
	{
		this.txMode = m;
		counter.increment();
		// count is this instance's position among the live handlers. destroy decrements the shared
		// counter, so values can repeat across instances.
		count = counter.getCount();
		if (logger.isDebugEnabled())
		{
			// This is guarded by the debug level but written at trace level, so it appears only
			// when trace is enabled.
			logger.trace("Construct AbstractHandler (#" + count + " of " + counter + "), of type: " + getClass().getSimpleName());
		}
		state = State.NEW;
		customProperties = new CustomProperties(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The implementation available in this class gives the derived classes a
	 * reference to the data source configuration and metadata information.
	 * Derived classes that override this method must be sure to call the
	 * <code>super.init(conf, metaData)</code> method.
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData metaData)
	{
		logger.trace("init listener (#" + count + "of " + counter + "), handlerName='" + handlerName + "'");
		dataSourceConfig = conf;
		dataSourceMetData = metaData;
		if (dateFormatOpt != null)
		{
			dataSourceConfig.setDateFormat(dateFormatOpt);
		}
		if (dateParserOpt != null)
		{
			dataSourceConfig.setDateParser(dateParserOpt);
		}
		// This is the first read of the custom properties, which builds and caches the
		// configuration. It must come after dataSourceConfig is assigned above, because
		// getDefaultProperties throws while that field is null.
		Map<Object, Object> moreProps = this.getCustomProperties();
		if (logger.isTraceEnabled())
		{
			// getFilters() is never null.
			logger.trace("Loading custom properties to apply to filters (" + getFilters().size() + "): " + moreProps);
		}
		// Filters only receive init(conf) when at least one custom property exists. With an empty
		// property set, the registered filters are never initialized here.
		if (moreProps != null && moreProps.size() > 0 && getFilters() != null)
		{
			// Apply custom properties to each filter
			for (DsEventFilter f : getFilters())
			{
				// Filter properties are looked up under this handler's name, for example
				// "gg.handler.h1.filter." for the handler named h1. An unset name gives
				// "gg.handler..filter.".
				String propPrefix = "gg.handler." + this.getName() + ".filter.";
				logger.debug("Apply custom properties to filter: " + propPrefix + " = " + f);

				// STRICT type checking is passed to the wrapper, so a property value that does not
				// suit the filter's setter type is handled strictly rather than silently accepted.
				PropertyWrapper p = new PropertyWrapper(f, PropertyWrapper.TypeCheck.STRICT);
				p.setProperties(moreProps, propPrefix);

			}

			// Initialize filters
			for (DsEventFilter f : getFilters())
			{
				logger.debug("invoke init() on filter: " + f);
				f.init(conf);
			}
		}
		logger.info("Setting handler=" + getName() + ": retry policy defaults. Startup policy: " + startupRetryPolicy
				+ "; Runtime policy:" + retryPolicy);
		// Callbacks that call checkState reject events until this line runs. Derived classes that
		// skip super.init leave the state at NEW, and every event then throws.
		setState(State.READY);
	} // Ends init method

	/**
	 * Returns true if this handler is operation (op)-based. This method
	 * delegates to the {@link TxOpMode} field.
	 * 
	 * @return {@link TxOpMode#isOperationMode()}
	 */
	@Override
	public boolean isOperationMode()
	{
		return this.txMode.isOperationMode();
	}

	/**
	 * Sets the operation mode for this handler. This modes determines whether
	 * the handler will process individual operations or processes entire
	 * transactions at a time.
	 * 
	 * @param op_OR_tx
	 * 		The operation mode for the handler ("op" or "tx").
	 * 
	 */
	@Override
	public void setMode(String op_OR_tx)
	{
		txMode = TxOpMode.find(op_OR_tx);
	}

	/**
	 * Utility method for overriding handlers; allows differences between
	 * operation and transaction modes among derived handlers appear less
	 * confusing.
	 * 
	 */
	protected final TxOpMode getMode()
	{
		return txMode;
	}

	// / START: Section for exclude columns

	private static class ColumnNameFactory extends Util.Factory<ColumnName>
	{
		public static final ColumnNameFactory instance = new ColumnNameFactory();

		@Override
		public ColumnName create(Object... args)
		{
			// We only care about the first argument, which must be the
			// String representation of the column name.
			String s = (args != null && args.length > 0 ? args[0].toString() : null);
			ColumnName c = (s != null ? new ColumnName(s) : null);
			if (c == null)
			{
				throw new ConfigException("Unable to create column name from value: '" + s + "'");
			}
			return c;
		}// Ends create method

	} // Ends ColumnNameFactory

	private static class TableNameFactory extends Util.Factory<TableName>
	{
		public static final TableNameFactory instance = new TableNameFactory();

		@Override
		public TableName create(Object... args)
		{
			// We only care about the first argument, which must be the
			// String representation of the table name. Ignore whichever
			// remaining args are given.
			String s = (args != null && args.length > 0 ? args[0].toString() : null);
			TableName t = (s != null ? new TableName(s) : null);
			if (t == null)
			{
				throw new ConfigException("Unable to create table name from value: '" + s + "'");
			}
			return t;
		}// Ends create method

	} // Ends TableNameFactory

	/**
	 * Sets the map of tables -> columns that should be ignored (excluded) from
	 * processing.
	 * 
	 * @param tableColumnMap
	 * 		The property value being set to the excludeCols property.
	 * 
	 * @see #excludeCols
	 * @see #getExcludeCols()
	 */
	@Override
	public void setExcludeCols(String tableColumnMap)
	{
		// check if initialized
		if (excludeCols == null)
		{
			excludeCols = new HashMap<TableName, TreeSet<ColumnName>>();
		}

		// Parsed entries are added to whatever map is already present, so repeated calls
		// accumulate exclusions.
		Convert.stringToMap(tableColumnMap, excludeCols, TableNameFactory.instance, ColumnNameFactory.instance);
		if (logger.isDebugEnabled())
		{
			logger.debug("excludeCols: given string (" + tableColumnMap + "), created map: "
					+ Convert.mapToString(excludeCols));
		}
	}// Ends setExcludeCols method

	/**
	 * Sets the map of tables -> columns that should be ignored (excluded) from processing.
	 * This method is useful as an alternate to setting the list using a string in the
	 * configuration file (for example, when the object is manually constructed and run
	 * directly instead of loaded through a class name/properties in the framework).
	 * 
	 * @param tableColumnMap
	 * 		The property value being set to the excludeCols property.
	 * 
	 * @see #excludeCols
	 * @see #getExcludeCols()
	 */
	@Override
	public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> tableColumnMap)
	{
		if (excludeCols == null)
		{
			excludeCols = new HashMap<TableName, TreeSet<ColumnName>>();
		}

		// Each column set is copied, so later changes to the caller's sets do not affect the
		// exclusions. An existing entry for the same table is replaced, not merged.
		for (Map.Entry<TableName, TreeSet<ColumnName>> entry : tableColumnMap.entrySet())
		{
			TreeSet<ColumnName> list = new TreeSet<ColumnName>();
			for (ColumnName c : entry.getValue())
			{
				list.add(c);
			}
			excludeCols.put(entry.getKey(), list);
		}
		// This holds only while excludeCols was empty before the copy. Keys already present from
		// an earlier call make the map larger than the argument.
		assert (excludeCols.size() == tableColumnMap.size()) : "excludeCols column-list mapping size"
				+ " does not change when copying the map";
	}// Ends setExcludeCols(map) method

	/**
	 * 
	 * @see #excludeCols
	 * @see #setExcludeCols(String)
	 */
	protected Map<TableName, TreeSet<ColumnName>> getExcludeCols()
	{
		return excludeCols;
	}

	// / END: Section for exclude columns

	/**
	 * Returns a reference to the current transaction. The current transaction
	 * is updated whenever {@link #transactionBegin(DsEvent, DsTransaction)}
	 * <strong>AND</strong> {@link #operationAdded(DsEvent, DsTransaction,
	 * DsOperation)} are called. For this reason it is important, regardless of
	 * handler mode (op or tx), that the actual integration listener implementing
	 * this utility/abstract class call {@link #operationAdded(DsEvent,
	 * DsTransaction, DsOperation)} for all event types.
	 * <p>
	 * 
	 * @return
	 * 		The current transaction.
	 * 
	 * @see #currentTx
	 */
	public final DsTransaction getCurrentTx()
	{
		if (currentTx == null)
		{
			logger.warn("No current transaction set, unable to get current transaction. "
					+ "Custom handlers must call \"super.{event}\" when handling events (for "
					+ "methods operationAdded, beginTransaction, commitTransaction, etc.)");
		}
		return currentTx;
	}

	/**
	 * Returns a reference to the current operation. The current operation is
	 * updated whenever {@link #transactionBegin(DsEvent, DsTransaction)}
	 * <strong>AND</strong> {@link #operationAdded(DsEvent, DsTransaction,
	 * DsOperation)} are called. For this reason it is important, regardless of
	 * handler mode (op or tx), that the actual integration listener implementing
	 * this utility/abstract class call {@link #operationAdded(DsEvent,
	 * DsTransaction, DsOperation)} for all event types.
	 * 
	 * @return
	 * 		The current operation.
	 * 
	 * @see #currentOp
	 */
	public final DsOperation getCurrentOp()
	{
		if (currentOp == null)
		{
			logger.warn("No current operation set, unable to get current operation. "
					+ "Custom handlers must call \"super.{event}\" when handling events (for "
					+ "methods operationAdded, beginTransaction, commitTransaction, etc.)");
		}
		return currentOp;
	}

	@Override
	public final void setName(String n)
	{
		if (n == null)
		{
			throw new ConfigException("Handler name can not be set to null (" + getClass().getSimpleName() + ").");
		}
		// A name may be replaced, but replacing one that was already set is logged as a warning.
		if (!(handlerName.equals(NAME_UNSET)))
		{
			logger.warn("Resetting handler's name. Previous value: '" + handlerName + "', new value: '" + n + "'");
		}
		handlerName = n;
	}

	@Override
	public final String getName()
	{
		return handlerName;
	}

	/**
	 * Set the filters for the given handler. Instantiates each filter class
	 * name in the given list and calls {@link #addFilter(DsEventFilter)} for it.
	 * 
	 * @param filterClassName
	 * 		The list of filter class names assigned to this handler.
	 * 
	 */
	public void setFilter(String filterClassName)
	{
		List<String> filterList = Convert.stringToArray(filterClassName);
		logger.debug("Adding " + filterList.size() + " filters to handler: " + filterClassName);
		for (String f : filterList)
		{
			// Each name is instantiated reflectively and cast. A class that is not a DsEventFilter
			// fails here with ClassCastException.
			addFilter((DsEventFilter) Util.newInstance(f));
		}
	}

	/**
	 * Add a filter to the internal list of filters. Logs filter to info and
	 * attach it to the list within this handler.
	 * 
	 * @param filter
	 * 		The filter to add to the handler.
	 * 
	 */
	public void addFilter(DsEventFilter filter)
	{
		// Duplicates are detected with equals, so a filter equal to one already registered is
		// ignored.
		if (filters.contains(filter))
		{
			logger.warn("Attempt to add the same filter to the handler more than once (ignoring): " + filter);
		}
		else
		{
			logger.info("Adding filter #" + (getFilters().size() + 1) + " to handler: " + filter);
			filters.add(filter);
		}
	}

	/**
	 * Removes the given filter from the internal list of filters.
	 * 
	 * @param filter
	 * 		The filter to remove from the handler.
	 * 
	 * @return
	 * 		<code>true</code> if filter was successfully removed.
	 */
	public boolean removeFilter(DsEventFilter filter)
	{
		return filters.remove(filter);
	}

	/**
	 * Clears all filters attached to this handler. Utility method only; doesn't
	 * call destroy on the filter.
	 */
	public void clearFilters()
	{
		filters.clear();
	}

	/**
	 * Returns a list of all {@link DsEventFilter} objects registered with this
	 * specific handler (with this specific name). This list of filter is
	 * associated with a <em>single</em> handler.
	 * 
	 * @return
	 * 		A <strong>non-null</strong> list of filters associated with this
	 * 	handler.
	 */
	@Override
	public List<DsEventFilter> getFilters()
	{
		return filters;
	}

	/**
	 * Returns a description for this handler. This description includes the
	 * handler name and type, as well as the number of filters associated with
	 * this handler.
	 * 
	 * @return
	 * 		The handler's current descriptive string.
	 */
	@Override
	public String getDescription()
	{
		return getName() + "(" + getClass().getSimpleName() + ")"
				+ (filters.size() > 0 ? " (filters: " + filters.size() + ")" : "");
	}

	/**
	 * @return the dateFormat
	 */
	public String getDateFormat()
	{
		return dateFormatOpt;
	}

	/**
	 * @return the dateParser
	 */
	public String getDateParser()
	{
		return dateParserOpt;
	}

	/**
	 * Set the date format for this handler. The format is applied to the
	 * configuration in {@link #init(DsConfiguration, DsMetaData)}.
	 * 
	 * @param fmt
	 * 		The date format to set for this handler.
	 * 
	 */
	public void setDateFormat(String fmt)
	{
		dateFormatOpt = fmt;
	}

	/**
	 * Set the date parser for this handler. The parser is applied to the
	 * configuration in {@link #init(DsConfiguration, DsMetaData)}.
	 * 
	 * @param parser
	 * 		The date parser to set for this handler.
	 * 
	 */
	public void setDateParser(String parser)
	{
		dateParserOpt = parser;
	}

	/**
	 * Returns the configuration instance for a given handler. This method
	 * returns the configuration instance, which allows dynamic processing of
	 * handler properties once the handler has been initialized.
	 * <p>
	 * This configuration instance is defined <strong>AFTER</strong> the call to
	 * this handler's {@link #init(DsConfiguration, DsMetaData)} method.
	 */
	@Override
	public DsConfiguration getConfig()
	{
		return dataSourceConfig;
	}

	/**
	 * Returns the meta data instance for the data source.
	 */
	public final DsMetaData getMetaData()
	{
		return dataSourceMetData;
	}

	/**
	 * Verifies that this listener (handler) is in <em>READY</em> state.
	 * 
	 * This method should be called in each callback method provided by
	 * {@link DataSourceListener}.
	 * @throws ConfigException
	 * 		If the handler is not ready.
	 */
	protected void checkState()
	{
		// state is set in the constructor, so it is never null here.
		if (!state.isReady())
		{
			String msg = "Event handler in invalid state to receive events (" //
					+ "state=" + state + ", should be " + State.READY + "), " //
					+ "handler=" + getDescription();
			logger.warn(msg);
			throw new ConfigException(msg);
		}
	}

    
    @Override 
    public final void setTargetCheckpoint(GGTranID chkpt)
    {
        // UNSET is rejected as well as null, so a checkpoint that has been set is always a real
        // position. The getter still returns null until the first set.
        if (chkpt == null || GGTranID.UNSET.equals(chkpt))
        {
            throw new IllegalArgumentException("Cannot set target checkpoint to null or GGTranID.UNSET"); 
        }
        else 
        {
            this.targetCheckpoint = chkpt; 
        }
    }
    
    @Override 
    public final GGTranID getTargetCheckpoint()
    {
        return this.targetCheckpoint; 
    }
    
	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * The default implementation of this method sets the {@link #currentTx}
	 * field.
	 * 
	 * <p>
	 * The {@link #currentOp} field is set to <code>null</code>.
	 * 
	 */
	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx)
	{
		currentTx = tx;
		// A new transaction has no current operation until operationAdded runs.
		currentOp = null; // see method comments.
		if (logger.isDebugEnabled())
		{
			logger.debug("Event: handler=" + getName() + ", transactionBegin ( " + e + " ) " + tx);
		}
		checkState();

		return GGDataSource.Status.OK;
	}

	@Override
	public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName,
											String ddlText)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Received DDL Operation.  Operation Type " + opType + " Object Type " + objectType
					+ " Table Name " + objectName + " DDL String " + ddlText);
		}
		checkState();
		// Only TABLE DDL invalidates the cached target metadata. The object name is parsed as a
		// table name.
		if (objectType == ObjectType.TABLE)
		{
			// Invalidate target metadata for table
			TargetMetaDataStore.getInstance().invalidateMetaData(new TableName(objectName));
		}

		return GGDataSource.Status.OK;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * The default implementation of this method sets the {@link #currentTx} and
	 * {@link #currentOp} fields, and does very little else. Derived classes need
	 * to override this method.
	 * 
	 */
	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op)
	{
		currentTx = tx;
		currentOp = op;
		if (logger.isTraceEnabled())
		{
			logger.trace("Event: handler=" + getName() + ", operationAdded (xid='" + tx.getTranID() + "', ops="
					+ tx.size() + ", " + "event=("
					+ e	+ ") position=" + op.getPosition() + ")");
		}
		checkState();
		// The tokens are fetched before the include flag is set on the operation, and only when
		// tokens are included.
		if (getIncludeTokens()){
			op.getTokens();
		}
		op.setIncludeTokens(getIncludeTokens());
		// handlerMetric is only assigned through setHandlerMetric, so it must be set before the
		// first operation arrives. Otherwise this line throws a NullPointerException.
		handlerMetric.incrementOpCount();
		return GGDataSource.Status.OK;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * The default implementation of this method sets the {@link #currentTx}
	 * field and applies the include-tokens setting to the transaction.
	 * 
	 */
	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx)
	{
		currentTx = tx;
		if (logger.isDebugEnabled())
		{
			logger.debug("Event: handler=" + getName() + ", transactionCommit ( " + e + " ) " + tx);
		}
		checkState();
		tx.setIncludeTokens(getIncludeTokens());

		return GGDataSource.Status.OK;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * The implementation of this method does nothing other than set the
	 * {@link #currentTx} field.
	 */
	@Override
	public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx)
	{
		currentTx = tx;
		if (logger.isDebugEnabled())
		{
			logger.debug("Event: handler=" + getName() + ", transactionRollback ( " + e + " ) " + tx);
		}
		checkState();

		return GGDataSource.Status.OK;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * <p>
	 * The current implementation does not do anything with the new metadata.
	 * 
	 * @see DataSourceListener#metaDataChanged(DsEvent, DsMetaData)
	 */
	@Override
	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Handler '" + getName() + "' received metadata change-event (" + e
					+ ") on tables: " + Convert.listToString(meta.getTableNames()));
			if (logger.isTraceEnabled())
			{
				// This is guarded by the trace level but written at debug level.
				logger.debug("Full metadata for event (" + e + "): ======= " + meta + "\n=========");
			}
		}
		checkState();

		return GGDataSource.Status.OK;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * The default action is to sets the {@link #currentOp} and
	 * {@link #currentTx} fields to <code>null</code>, destroys any filter, and
	 * then changes the handler's state to
	 * {@link DataSourceListener.State#DESTROYED}.
	 */
	@Override
	public void destroy()
	{
		currentOp = null;
		currentTx = null;
		if (logger.isDebugEnabled())
		{
			logger.debug("Destroying handler (#" + count + " of " + counter + "), " + getDescription());
		}

		logger.debug("Destroying " + filters.size() + " + event filters");
		for (DsEventFilter f : filters)
		{
			logger.debug(" => Destroying event filter: " + f);
			// Filters are destroyed in the order they were added, but they stay in the list.
			f.destroy();
		}
		setState(State.DESTROYED);
		// The counter is decremented on every destroy call. Destroying the same handler twice
		// decrements it twice, while setState only warns.
		counter.decrement();
	}

	/**
	 * Reports information about this handler, returned as a concatenated
	 * string.
	 * 
	 * @throws UnsupportedOperationException
	 * 		Always, in this class; every derived class <strong>must</strong>
	 * 		override this method.
	 * 
	 * @return
	 * 		The string representation of this handler.
	 */
	@Override
	public String reportStatus()
	{
		logger.error("Method \"reportStatus\" not implemented for handler: " + this.getClass().getSimpleName());
		throw new UnsupportedOperationException("Method \"reportStatus\" not implemented in handler: "
				+ this.getClass().getSimpleName());
	}

	/**
	 * Returns the output of the {@link #reportStatus()} method for this class.
	 */
	public String toString()
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("invoked toString() on AbstractHandler, "
					+ "which calls reportStatus(): " + Util.getStackTrace());
		}

		// This calls reportStatus, so toString throws UnsupportedOperationException unless a
		// subclass overrides reportStatus. String concatenation or logging of this handler will
		// then fail.
		return reportStatus();
	}

	@Override
	public final State getState()
	{
		return state;
	}

	@Override
	public final void setState(State s)
	{
		// Setting the same state twice is logged and ignored rather than treated as an error.
		if (state == s)
		{
			logger.warn("Duplicate request to set handler state to:  " + s);
			return;
		}
		state = s;
	}

	///////////////////////////////////////////////////////////
	// BEGIN retry methods.
	///////////////////////////////////////////////////////////
	
	/**
	 * Enables or disables retrying for this handler's runtime retry policy.
	 *
	 * @param enabled
	 * 		Whether the runtime retry policy is enabled.
	 *
	 */
	public final void setRetryEnabled(boolean enabled)
	{
		logger.info("Setting handler='" + getName() + "', retry-enabled: " + enabled);
		retryPolicy.setRetryEnabled(enabled);
	}// Ends setRetryEnabled method

	public final boolean isRetryEnabled()
	{
		return retryPolicy.isRetryEnabled();
	}

	protected RetryPolicy getRetryPolicy()
	{
		return retryPolicy;
	}// Ends getRetryPolicy method

	protected RetryPolicy getStartupRetryPolicy()
	{
		return startupRetryPolicy;
	}// Ends getStartupRetryPolicy method

	/**
	 * Sets the time used to configure the retry-delay policy (delay the time the
	 * handler sleeps between retry attempts).
	 * 
	 * @param time
	 * 		The delay to wait before attempting to retry.
	 * 
	 */
	public final void setRetryDelay(String time)
	{
		retryPolicy.setRetryDelay(time);
		logger.info("Setting handler=" + this.getName() + ", retry-init-delay: " + time + " ("
				+ retryPolicy.getRetryDelayMS() + "ms)");
	}// Ends setRetryDelay method

	/**
	 * Returns the time in ms to wait before retrying an operation.
	 */
	public final long getRetryDelay()
	{
		return retryPolicy.getRetryDelayMS();
	}// Ends getRetryDelay method

	/**
	 * Sets the factor by which each successive retry delay is multiplied
	 * (exponential backoff).
	 * 
	 * @param expDelay
	 * 		The exponential backoff factor.
	 * 
	 */
	public final void setRetryExpDelay(String expDelay)
	{
		logger.info("Setting handler=" + getName() + ", retry-exp-delay: " + expDelay);
		this.retryPolicy.setExponentialDelay(expDelay);
	}// Ends setRetryExpDelay method

	/**
	 * Returns the exponential retry factor for this handler.
	 * 
	 * @return
	 * The exponential factor used to multiply the delay between retry
	 * attempts.
	 * 
	 * @see #setRetryExpDelay(String)
	 */
	public final int getRetryExpDelay()
	{
		return this.retryPolicy.getExponentialDelay();
	}

	/**
	 * Defines the policy on exceptions for the runtime retry logic.
	 * 
	 */
	public final void setRetryExceptionPolicy(String s)
	{
		this.retryPolicy.setExceptionPolicy(s);
	}// Ends method setRetryExceptionPolicy

	/**
	 * Defines the policy on exceptions for the startup retry logic.
	 * 
	 */
	public final void setStartupRetryExceptionPolicy(String s)
	{
		this.startupRetryPolicy.setExceptionPolicy(s);
	}// Ends method setStartupRetryExceptionPolicy

	/**
	 * Sets the maximum number of retries at startup.
	 * 
	 * @param count
	 * 		The maximum number of startup retries.
	 * 
	 */
	public final void setStartupMaxRetry(int count)
	{
		this.startupRetryPolicy.setMaxRetry(count);
	}// Ends setStartupMaxRetry method

	/**
	 * Sets the time used to configure the retry-delay policy (delay the time the
	 * handler sleeps between retry attempts) at startup.
	 * 
	 * @param s
	 * 		The delay to wait before attempting to retry.
	 * 
	 */
	public final void setStartupRetryDelay(String s)
	{
		this.startupRetryPolicy.setRetryDelay(s);
	}// Ends setStartupRetryDelay method

	/**
	 * Sets the total number of retries an event handler can perform at
	 * runtime.
	 * 
	 * @param retryTimes
	 * 		The maximum number of retries performed by this event handler.
	 * 
	 */
	public final void setMaxRetry(int retryTimes)
	{
		logger.info("Setting handler=" + getName() + ", max retry: " + retryTimes);
		this.retryPolicy.setMaxRetry(retryTimes);
	}

	public final int getMaxRetry()
	{
		return this.retryPolicy.getMaxRetry();
	}

	/**
	 * Enables or disables retrying at startup for this handler.
	 * 
	 * @param b
	 * 		Whether the startup retry policy is enabled.
	 * 
	 */
	public final void setRetryAtStartup(boolean b)
	{
		logger.info("Setting handler=" + getName() + ", retry-at-startup: " + b);
		this.startupRetryPolicy.setRetryEnabled(b);
	}

	public final boolean isRetryAtStartupEnabled()
	{
		return this.startupRetryPolicy.isRetryEnabled();
	}

	/**
	 * Returns the handler start time. This start time is expressed in
	 * nanoseconds (ns), as returned from {@link System#nanoTime()} when the
	 * handler was constructed.
	 * 
	 * @return
	 * 		the initial start time for this handler, in nanoseconds.
	 */
	public final long getStartTimeNS()
	{
		return startTime_ns;
	}

	/**
	 * Sets the file that defines additional properties for this handler.
	 * 
	 * @param filename
	 * 		The name of the properties file to load.
	 * 
	 */
	public final void setProperties(String filename)
	{
		setDefaultProperties(filename);
	}

	/**
	 * Sets the file from which this handler's custom properties are loaded.
	 * 
	 * @param filename
	 * 		The name of the properties file to load.
	 * 
	 */
	public final void setDefaultProperties(String filename)
	{
		logger.info("Setting handler=" + getName() + ", custom properties file: '" + filename + "'");
		customProperties.setFile(filename);
	}

	/**
	 * Sets additional custom properties for this handler; these take
	 * precedence over those loaded from the custom properties file.
	 */
	public final void setCustomProperties(Properties props)
	{
		customProperties.setProperties(props);
	}

	/**
	 * Returns the loaded custom properties defined for the given handler.
	 */
	public final Properties getCustomProperties()
	{
		return customProperties.getProperties();
	}

	/**
	 * @return the name/value pairs loaded from the data source configuration.
	 */
	private final Properties getDefaultProperties()
	{
		if (dataSourceConfig == null)
		{
			throw new ConfigException(
					"The default properties were not intialized before getting the custom properties.");
		}
		// Each call wraps the current data source properties in a new Config.
		return new Config(dataSourceConfig.getProperties()).getProperties();
	}

	/**
	 * Adds the given entries to the classpath, so that jars required by the
	 * handler can be loaded.
	 * 
	 * @param listOfThings
	 * 		The classpath entries to add.
	 * @throws IOException 
	 */
	public void setClasspath(String listOfThings) throws IOException
	{
		ConfigClassPath.addToClassPath(listOfThings);
	}

	public void groupStart(GGTranID id, int flags)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("call to groupStart(" + id + ", " + flags + ")");
		}
	}

	public void groupEnd(GGTranID id, int flags)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("call to groupEnd(" + id + ", " + flags + ")");
		}
	}

	public int groupPrepare(GGTranID id) 
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("call to groupPrepare(" + id + ")");
		}
		// 0 is always returned; no preparation work is done here.
		return 0; 
	}

	public void groupCommit(GGTranID id, boolean onePhase)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("call to groupCommit(" + id + ", " + onePhase + ")"
					+ ",  transaction: " + id + ", SeqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA());
		}
	}

	public void groupRollback(GGTranID id)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("call to groupRollback(" + id + ")");
		}
	}

	public void setIncludeTokens(String it){
		// Any value other than "true", ignoring case (including null), disables tokens.
		includeTokens = Boolean.parseBoolean(it);
		if (includeTokens){
			logger.info("The Handler " + handlerName + " has been configured to include User tokens.");
		}
		else {
			logger.info("The Handler " + handlerName + " has been configured to exclude user tokens.");
		}	
	}
	public Boolean getIncludeTokens(){
		return includeTokens;
	}
	
	public DsMetric getHandlerMetric() {
		return handlerMetric;
	}

	public void setHandlerMetric(DsMetric handlerMetric) {
		this.handlerMetric = handlerMetric;
		// Setting the metric applies the charset already configured at that moment. A later
		// setCharsetForMsgSize call does not update this metric, so the charset must be set first.
		handlerMetric.setMsgSizeGroupCharset((charsetForMsgSize != null) 
				? Charset.forName(charsetForMsgSize) : Charset.defaultCharset());
	}
	
	public boolean getFormatPerOp()
	{
		return formatPerOp;
	}
	public void setFormatPerOp(String formatPerOp)
	{
		// Any value other than "true", ignoring case, gives false.
		this.formatPerOp = Boolean.valueOf(formatPerOp);
	}
	/**
	 * Returns the charset used when measuring the size of a message.
	 *
	 * @return
	 * 		The configured charset, or {@link Charset#defaultCharset()} if
	 * 		none has been set.
	 */
	public Charset getCharsetForMsgSize()
	{
		// A new Charset is looked up on each call. When no name is configured, the platform
		// default is used.
		return ((charsetForMsgSize != null) ?	
				Charset.forName(charsetForMsgSize) : Charset.defaultCharset());
	}

	/**
	 * Defines the {@link Charset} to use when measuring the size of a message.
	 * 
	 * @param charsetForMsgSize
	 * 		The name of a charset; must be supported according to
	 * 		{@link Charset#isSupported(String)}.
	 * 
	 * @throws ConfigException
	 * 		If the charset is not supported.
	 */
	public void setCharsetForMsgSize(String charsetForMsgSize)
	{
		// An illegal charset name makes Charset.isSupported throw IllegalCharsetNameException
		// instead of reaching the ConfigException below, and a null name throws
		// IllegalArgumentException.
		if (Charset.isSupported(charsetForMsgSize))
		{
			this.charsetForMsgSize = charsetForMsgSize;
		}
		else 
		{
			throw new ConfigException("Unsupported character set "
					+ charsetForMsgSize + " configured in properties file");
		}
	}
	// START: custom properties
	/**
	 * The custom properties wrapper; loads the properties into a {@link Config}
	 * instance, based on the handler's default properties.
	 */
	private static class CustomProperties implements Serializable
	{
		private String fname = null;
		private Properties props = null;
		private Config customProps = null;

		private final AbstractHandler handler;

		CustomProperties(AbstractHandler h)
		{
			handler = h;
		}

		public void setProperties(Properties p)
		{
			props = p;
		}

		public void setFile(String f)
		{
			// A null, empty or blank file name means that no properties file is loaded.
			fname = (f != null && !(f.trim().equals("")) ? f : null);
		}

		/**
		 * Lazily creates the configuration from the default properties and,
		 * if set, the properties file; explicitly set properties are loaded on
		 * top of those.
		 */
		public Config getConfig()
		{
			if (customProps != null)
			{
				return customProps;
			}
			// The configuration is built once and cached, so later calls to setFile or
			// setProperties have no effect after the first getProperties call. It needs
			// dataSourceConfig, so calling it before init throws a ConfigException from
			// getDefaultProperties.
			customProps =
					(fname == null ? new Config(handler.getDefaultProperties()) : //
							new Config(fname, handler.getDefaultProperties()));
			// Properties given explicitly are loaded after the file, so a key present in both
			// takes the value from props.
			if (props != null)
			{
				// Load those extra (custom) properties. If both the file and
				// properties are provided, the individual properties take
				// precedence over those from the file.
				customProps.loadFromProperties(props);
			}
			return customProps;
		}

		public Properties getProperties()
		{
			return getConfig().getProperties();
		}
	} // Ends CustomProperties

	public AuthType getAuthType()
	{
		// An authentication type that was never set is reported as none.
		return (this.authType == null ? AuthType.none : authType);
	}

	public void setAuthType(String authType)
	{
		try
		{
			// valueOf is case sensitive and matches the lowercase constants exactly. Any other
			// value, or null, falls back to none with the error logged.
			this.authType = AuthType.valueOf(authType);
		}
		catch (IllegalArgumentException illegalArgumentException)
		{
			logger.error("Invalid authentication type configured " + authType + ". Setting authType to \"none\"", illegalArgumentException) ;
			this.authType = AuthType.none;
		}
	}

	public String getKerberosKeytabFile()
	{
		return kerberosKeytabFile;
	}

	public void setKerberosKeytabFile(String kerberosKeytabFile)
	{
		this.kerberosKeytabFile = kerberosKeytabFile;
	}

	public String getKerberosPrincipal()
	{
		return kerberosPrincipal;
	}

	public void setKerberosPrincipal(String kerberosPrincipal)
	{
		this.kerberosPrincipal = kerberosPrincipal;
	}
} // Ends AbstractHandler class
