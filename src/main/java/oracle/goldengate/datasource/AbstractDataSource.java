package oracle.goldengate.datasource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.format.DateFormatAdapter;
import oracle.goldengate.format.GGDateFormat;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.Units;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the core behavior and status reporting for building a data source.
 * It converts captured transactions and operations into data source events which are
 * delivered to the registered DataSourceListeners (handlers).
 */
public abstract class AbstractDataSource implements GGDataSource {

    /**
     * A logging mechanism to record information about  
     * all transaction and interaction with the capture and 
     * data source listeners.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractDataSource.class);
    /**
     * Cached once at class load, so log level changes at runtime do not affect these checks.
     */
    private static final boolean isTraceEnabled = logger.isTraceEnabled();
    private static final boolean isDebugEnabled = logger.isDebugEnabled();
    private static final InstanceCounter counter = new InstanceCounter(AbstractDataSource.class);
    
    private final static String MSG_PROPERTY_CHANGE_BUFFER_ALMOST_FULL_1d_2d = 
  		"Number of configuration changes approaching maximum queue capacity (%d). When queue capacity is reached, " +
  		"new updates will block until changes are applied (remaining capacity = %d).";
       
    
    public static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final FastDateFormat DEFAULT_DATE_FORMATTER = FastDateFormat.getInstance(DEFAULT_DATE_FORMAT_PATTERN);
    
    /**
     * Provides a default name based on the instance name of the
     * datasource.
     */
    private final String defaultDataSourceName = Convert.toCamelCase(getClass().getSimpleName(), 9);

    /**
     * This provides a common definition of the metadata. It is used to store all
     * metadata related to the data including the structure, the data types and how
     * the records should be processed.
     * @see DsMetaData
     */
    private final DsMetaData metaData;

    /**
     * This provides a collection of configuration properties which can 
     * be used to initialize the metadata, listeners, etc.
     * @see DsConfiguration
     */
    private final DataSourceConfig dataSourceConfig;
    
    /**
     * This is one of the two core components of data source. By interacting
     * with this component additional functionality can be added to the evaluation
     * of and the processing of the data source events.
     * @see DataSourceListener
     */
    private final DsEventManager eventMgr;
        
    /**
     * Recomputed in start() from the handlers' checkpoint settings.
     */
    private boolean targetControlledCheckpointMode = false;

    /**
     * Controls how many operations are buffered within a single transaction.<br>
     * 
     * Sematic:<br>
     * -1: Buffer all operations in transaction, no operations are removed from a transaction.<br>
     * 0: Operation mode, the default behavior<br>
     * &gt; 0: Maximum number of operations to buffer
     * 
     * @see {@link #pruneTxBuffer()}
     */
    private int opBufferSz = 0;

    private final boolean blockingEnabled;
    
    /**
     * Stats data 
     * 
     * @see DataSourceStats
     */
    protected final DataSourceStats stats;
    
	/**
	 * Keep track of the current active transactions
	 */
    private final ActiveTxns activeTxns = new ActiveTxns();
	
	/**
	 * Keeps track of whether all handlers are set in operation mode. Set when adding handlers to data source.
	 */
    protected boolean allHandlersInOperationMode = true;
    
    /**
     * Tracks whether the warning about handlers not in operation mode has already been logged.
     */
    private boolean opModeWarningDelivered = false;

    /**
     * Whether date columns are reformatted; read lazily from the configuration.
     */
    private Boolean reformatDateColumn = null;

    /** Date/time formatter **/
    private Format timestampFormat = DEFAULT_DATE_FORMATTER;

    private String dateParserFormatString = DEFAULT_DATE_FORMAT_PATTERN;
    private Format dateParser = DateFormatAdapter.getInstance(dateParserFormatString);
    private final GGDateFormat dateColumnFormatter;
    
    private final BlockingQueue<PropertyChangeEvent> configQueue;
    private final boolean autoPropertyUpdateEnabled;

    protected final Reporter reporter;
    
    private final int initialMaxPropertyUpdateBufferSize;
    
    /**
     * Defines a datasource instance with requisite metadata and 
     * configuration properties.
     * 
     * @param conf     Configuration properties 
     * @param meta     Overall metadata of the captured datasource
     */
    public AbstractDataSource(DataSourceConfig conf, DsMetaData meta) {
    	counter.increment();

        this.eventMgr = new DsEventManager(this);
        stats = new DataSourceStats(conf, this);

        this.metaData = meta;
        dataSourceConfig = conf;

        // -1 buffers all operations, 0 keeps none, and a positive value keeps that many; see
        // pruneTxBuffer.
        opBufferSz = conf.getBufferOps();
        if (conf.isBufferTxEnabled())
            logger.info("Buffer all operations within the transaction? " + conf.isBufferTxEnabled() + " (operations to buffer: " + (opBufferSz == -1 ? "(all)" : opBufferSz) + ")");

        dateColumnFormatter = conf.getDateFormatter();

        // Set from fetchPropertiesAtStartup, this decides whether getPropertyChanges may block.
        blockingEnabled = conf.fetchPropertiesAtStartup();
        initialMaxPropertyUpdateBufferSize = conf.getMaxPropertyUpdateBufferSize();
        // Bounded at the configured maximum, so unapplied property updates cannot grow without
        // limit.
        configQueue = new LinkedBlockingQueue<PropertyChangeEvent>(initialMaxPropertyUpdateBufferSize);
        logger.debug("adding PropertyChangeListener to Config instance: hash=" + conf.hashCode());
        // Registered in the constructor so changes fired during start()'s refresh are queued
        // before handlers read them.
        conf.addPropertyChangeListener(new ConfigChangeListener(configQueue, initialMaxPropertyUpdateBufferSize));

        autoPropertyUpdateEnabled = conf.isPropertyUpdateEnabled();

        // True runs one status report at once when reporting starts.
        reporter = new Reporter(conf.getReportSchedule(), true);
    }

    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#start()
     */
    public void start() {
        logger.debug("Starting datasource: " + getName());
        
        // Upon start, ask configuration to refresh properties. If obtained, events to change property values will populate queue (consumed below).                                                             
        logger.debug("===> Request to refresh properties......");
        getConfig().refreshProperties();
        logger.debug("===> Done requesting to refresh properties");
        
        List<DataSourceListener> handlers = getDataSourceListeners();
        logger.info("Ready to process data from data-source, using (" + handlers.size() + ") handlers : " + Convert.listToString(handlers));
        
        targetControlledCheckpointMode = false;
        for (DataSourceListener lsn : handlers){
        	// This local shadows the field of the same name. The field is set to true if any
        	// handler asks for target-controlled checkpointing, and is reset above so a restart
        	// starts from false.
        	boolean targetControlledCheckpointMode = lsn.isTargetCheckpointMode();
        	if (targetControlledCheckpointMode)
        		this.targetControlledCheckpointMode = true;
            logger.info("  handler: " + lsn.getDescription() + ", checkpoint mode: " + (targetControlledCheckpointMode ? "target-controlled" : "default"));
        }
        
        // Must come after the loop, because the mode is only known once every handler has been
        // checked.
        if (this.targetControlledCheckpointMode && handlers.size() > 1)
       		throw new ConfigException("Target-controlled checkpoint mode cannot be selected when there are multiple configured handlers.");
        
        // Tell the event manager which checkpoint mode is in effect.
        eventMgr.setTargetCheckpointMode(this.targetControlledCheckpointMode);
        
        eventMgr.initializeOperationAggregator();
        
        logger.debug("Apply any queued configuration changes, as necessary...");
        // Runs after refreshProperties and handler setup, so values fetched at startup reach
        // handlers that are already registered. This call never blocks.
        applyQueuedConfigurationChanges();
        
        stats.start();
        reporter.startReporting(this);

        logger.info("Starting: " + getName());
    }

    /**
     * The name of the data source is by default the class name in camelcase.
     * @return Returns the name of the instance. A descriptor of the instance.
     */
    public String getName() {
        return defaultDataSourceName;
    }

    /**
     * Provides access to the configuration properties of the instance.
     * @return An instance of the DataSourceConfig which contains the
     * properties.
     */
    public DsConfiguration getConfig() {
        return dataSourceConfig;
    }

    /**
     * Defines the DateFormat instance which is used to parse dates from the capture system or
     * from the command line.
     * 
     * @param fmt The routine to be used to process date/time values.
     */
    public void setDateParser(String fmt) {

        if (isDebugEnabled)
            logger.debug("Setting date parser for UserExitDataSource:  " + fmt + " (default=" + DEFAULT_DATE_FORMAT_PATTERN + ")");

        // A null pattern keeps the current parser; the logged value may still be null.
        if (fmt != null) {
            dateParserFormatString = fmt;
            dateParser = DateFormatAdapter.getInstance(dateParserFormatString);
        }
    }

    /**
     * Defines the DateFormat instance which is used for formatting date/time values.
     * 
     * @param fmt the pattern to be used for the operation
     */
    public void setTimestampFormat(String fmt) {

        if (isDebugEnabled)
            logger.debug("Setting date format for UserExitDataSource:  " + fmt + " (default=" + DEFAULT_DATE_FORMAT_PATTERN + ")");

        if (fmt != null)
            timestampFormat = FastDateFormat.getInstance(fmt);
    }

    /**
     * This will convert the date into a value which can be included as part of the data stream. 
     * 
     * @param d The date/time element to be formatted which is associated with the data stream. 
     */
    public String formatTimestamp(Date d) {
        return timestampFormat.format(d);
    }

    /**
     * Parses the data source originating date/time string as Date object, or
     * throws IllegalStateException on non-date strings.
     * @param dateString Input string to convert to data type, date/time.
     * @return a parsed date.
     */
    public Date parseTimestamp(String dateString)
    {
        Date date = null;
        try {
            if (isDebugEnabled)
                logger.debug("parsing date/time='" + dateString + "', assuming format='" + dateParserFormatString + "'");

            // Throws IllegalStateException, not ParseException, so callers do not handle a checked
            // exception.
            date = (Date) dateParser.parseObject(dateString);
        }
        catch (ParseException e) {
            logger.warn("Could not parse date '" + dateString + "':  " + e);
            throw new IllegalStateException("Could not parse date from string (date='" + dateString + "', parser='" + dateParserFormatString + "'). " + e.getLocalizedMessage(), e);
        }
        return date;
    }

    final protected boolean isFormattedDate() {
        // Read from the configuration on first use and cached, so later configuration changes do
        // not affect it.
        if (reformatDateColumn == null) {
            reformatDateColumn = getConfig().useFormattedDateColumn();
        }

        return reformatDateColumn;
    }

    protected GGDateFormat getColumnDateFormatter() {
        return dateColumnFormatter;
    }

    /**
     * Parses and then re-formats with the same column formatter, so the output has a consistent
     * form. A parse failure is rethrown as IllegalStateException.
     */
    protected String doReformatDate(String dateStr)
    {
        String retVal = null;
        try {
            Object obj = dateColumnFormatter.parseObject(dateStr);
            retVal = dateColumnFormatter.format(obj);
        }
        catch (ParseException ex) {
            logger.error("Unable to parse input string, " + ex + ". Original string=\"" + dateStr + "\"");
            throw new IllegalStateException("Could not parse date from string: (input='" + dateStr + "', parser='" + dateColumnFormatter + "'). " + ex.getLocalizedMessage(), ex);
        }

        return retVal;
    }
    
    

    /**
     * Drains all elements from the configuration property update queue, returning an empty
     * list if the queue has no current elements.
     * @param doBlock specifies whether to block and wait for any requested changed.
     */
    public List<PropertyChangeEvent> getPropertyChanges(boolean doBlock) {

        // Wait time when blocking
        int time = 5;
        TimeUnit unit = TimeUnit.SECONDS;

        List<PropertyChangeEvent> list = new ArrayList<PropertyChangeEvent>();
        try {
            // Drain any elements received in queue
            int num = configQueue.drainTo(list);
            if (isDebugEnabled) logger.debug("attempted to drain property update queue, elements=" + num + " (list=" + Convert.listToString(list) + ")");

            // Block and wait for notification up to timeout value
            if (blockingEnabled && doBlock && num <= 0) {
                logger.debug("Nothing in queue presently, block until message received: " + time + " " + unit);
                PropertyChangeEvent pe = configQueue.poll(time, unit);

                if (pe != null)
                    list.add(pe);
                else
                    logger.warn("Did not receive property update within " + time + " " + unit + ", aborting.");
            }
        }
        catch (InterruptedException ex) {
            logger.warn("Did not receive property update within " + time + " " + unit + ", aborting. " + ex.getMessage(), ex);
            Thread.currentThread().interrupt();
        }

        return list;
    }

    /**
     * Applies any queued configuration changes to the registered handlers, without blocking,
     * if automatic property updates are enabled.
     */
    protected void applyQueuedConfigurationChanges()
    {
        if (autoPropertyUpdateEnabled)
            applyQueuedConfigurationChanges(false);
    }

    private void applyQueuedConfigurationChanges(boolean block)
    {
        if (isTraceEnabled) logger.trace("begin applyQueuedConfigurationChanges(block={})", block);

        Properties newProps = null;
        List<PropertyChangeEvent> list = getPropertyChanges(block); // will block if enabled and nothing available

        if (list == null) {
            logger.warn("Unable to apply configuration changes.  Unable to get list of changes.");
            if (isTraceEnabled) logger.trace("end applyQueuedConfigurationChanges(block={})", block);
            return;
        }

        if (isTraceEnabled) logger.trace("applyQueuedConfigurationChanges: {} property update changes pending", list.size());

        int i = 0;
        for (PropertyChangeEvent e : list) {
            String key = e.getPropertyName();
            Object valObj = e.getNewValue();
            Object oldObj = e.getOldValue();

            String val = (valObj == null ? "" : valObj.toString());
            String old = (oldObj == null ? "" : oldObj.toString());

            // Updates whose new value equals the old are skipped. A null value on either side
            // compares as the empty string, so null to "" counts as no change.
            boolean ignore = val.equals(old);

            i++;
            logger.info("Received property update ({} of {}), key={}, value='{}  (was: '{}'){}",
                i, list.size(), key, val, old, (ignore ? " [Ignoring]" : ""));

            if (!ignore) {
                // The Properties object is created lazily, so when every update is ignored no
                // handler gets a call.
                if (newProps == null) {
                    newProps = new Properties();
                }

                newProps.setProperty(key, val);
            }
        }

        if (newProps != null) {
            List<DataSourceListener> handlers = eventMgr.getDataSourceListeners();

            for (DataSourceListener h : handlers) {
                // Each handler receives the same changed keys, read under its own
                // "gg.handler.<name>" prefix.
                String propPrefix = "gg.handler." + h.getName();

                logger.info("Property update for handler: " + propPrefix + ", properties: " + newProps);

                // STRICT type checking applies, so a value that cannot be converted to the handler
                // property's type is rejected by PropertyWrapper.
                PropertyWrapper apply = new PropertyWrapper(h, PropertyWrapper.TypeCheck.STRICT);
                apply.setProperties(newProps, propPrefix);
            }
        }

        if (isTraceEnabled) logger.debug("end applyQueuedConfigurationChanges(block=" + block + ")");
    }
    
    /**
     * This provides the functionality of converting a transaction object into an event which is 
     * communicated to the data source listeners. It will be generated from a source and delivered to the listeners.
     * @param tx This is the representation of a transaction and all of its operations.
     * @return Returns the status of the event processing. If any of the handlers request an action then the status will be 
     * different than OK.
     */
    final public GGDataSource.Status fireTransactionBegin(DsTransaction tx) {
        if (isTraceEnabled) logger.trace("fireTransactionBegin: tx=" + tx.getTranID());
        
        // Throws IllegalStateException if a transaction is already open; begins and commits or
        // rollbacks must alternate strictly.
        activeTxns.addLast(tx);

        return eventMgr.fireTransactionBegin(tx, getMetaData());
    }

    /**
     * Delivers a flush event to all of the listeners.
     * @return Returns the status of the event being processed. A status of other than ok will indicate
     * that one of the handlers requested a special processing status.
     */
    final public GGDataSource.Status fireFlush() {
        return eventMgr.fireFlush();
    }
    
    /**
     * This provides the functionality of adding an operation from a transaction to an 
     * individual event system. In this context, operation 
     * is synonymous with a row change in a transaction.
     * @param tx The transaction the operation belongs to
     * @param op This is the operation which is to be converted into an event
     * @return Returns the status of the add operation.
     */
    final public GGDataSource.Status fireOperationAdded(DsTransaction tx, DsOperation op) {
        if (isTraceEnabled) logger.trace("fireOperationAdded(tx=" + tx.getTranID() + "): op=" + op.getTranID());

        DsMetaData dbMeta = getMetaData();
        GGDataSource.Status status = eventMgr.fireOperationAdded(tx, op, dbMeta);

        pruneTxBuffer();
        
        return status;
    }

    /**
     * Marks the transaction as committed and delivers the commit event to the handlers.
     * @param tx This is the transaction which contains all of the operational
     * records.
     * @return A status which indicates the processing status of the transaction.
     */
    final public GGDataSource.Status fireTransactionCommit(DsTransaction tx) {
        // ActiveTxns holds one transaction at most, so this throws IllegalStateException when no
        // transaction is open. A different instance here is only logged, and the open slot is
        // still cleared.
        DsTransaction oldestTx = activeTxns.removeFirst(); 
        if (oldestTx != tx)
            logger.warn("Multiple concurrent transactions found; transactions committed out of order");

        if (isTraceEnabled) logger.trace("fireTransactionCommit: tx=" + tx.getTranID());

        tx.setCommitted();
        return eventMgr.fireTransactionCommit(tx, getMetaData());
    }
    
    /**
     * Rolls back the current transaction. The event Manager sends the rollback event to the listeners.
     * @param tx Contains the transaction which is being rolled back.
     * @return The status of the rollback. It can provide a status message which indicates that the listener requests
     * some action for the data source.
     */
    final public GGDataSource.Status fireRollback(DsTransaction tx) {
        // Same rule as commit: the single active slot is cleared even if the rolled-back
        // transaction is not the one that was begun.
        DsTransaction oldestTx = activeTxns.removeFirst(); 
        if (oldestTx != tx)
            logger.warn("Multiple concurrent transactions found; transactions committed out of order");

        if (isTraceEnabled) logger.trace("fireRollback: txn=" + tx.getTranID());
        return eventMgr.fireRollback(tx, getMetaData());
    }

    /**
     * This call is triggered in case of any change to the metadata of the capture system. If a different
     * metadata instance is received, its table definitions are copied into the current metadata; the change
     * is then delivered to the registered listeners.
     * @param newTableMetaData The table definition which has changed.
     * @param allMetaData The complete metadata containing the change.
     * @return Returns the status of the update as a consequence of the meta data change.
     */
    
    final public GGDataSource.Status fireMetaDataChanged(TableMetaData newTableMetaData, DsMetaData allMetaData) {
    	
        // The same reference means the change was made in place, so no copy is needed.
        if(this.metaData == allMetaData)
        {
        	if (isTraceEnabled)
        		logger.trace("Metadata updated (reference unchanged)");
        }
        else{

        	logger.error("Completely new Metadata received, ====== old metadata: " + this.metaData.getSchemaNames() 
        	+ "====== new metadata: " + allMetaData.getSchemaNames());

        	//copy meta data
        	for( Map.Entry<TableName, TableMetaData> t : allMetaData.getTableMetaData()){
        		if (isDebugEnabled && this.metaData.getTableMetaData(t.getKey()) != null)
        			logger.debug("overwriting metadata for table: " + t.getKey());

    			this.metaData.setTableMetaData(t.getValue());
        	}
        	

        }
        
        return eventMgr.fireMetaDataChanged(allMetaData, newTableMetaData);
    }
    

    // Delivers a DDL operation to the handlers.
    public final GGDataSource.Status fireDDLOperation(DsOperation.OpType opType, ObjectType objectType, 
    		String objectName, String ddlText, GGTranID nextPos){
    	return eventMgr.fireDDLOperation(opType, objectType, objectName, ddlText, nextPos);
    }

  
    
    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#addDataSourceListener(oracle.goldengate.datasource.DataSourceListener)
     */
    public void addDataSourceListener(DataSourceListener lsnr) {
        assert metaData != null: "Metadata can not be null";

        DataSourceListener lType = eventMgr.addDataSourceListener(lsnr);

        // A handler that is already ready is not initialised again, only warned about. Its
        // operation mode is still merged below.
        if (!lType.getState().isReady()) {
            if (isDebugEnabled) logger.debug("Initializing '" + lType.getClass().getSimpleName() + "' for dataSource: " + getName());
            lType.init(dataSourceConfig, metaData);
        }
        else {
           logger.warn("Re-initializing Handler  '" + lType.getName() + "'  (" + lType.getClass().getSimpleName() + ") for dataSource: " + getName());
        }
        
        boolean inOpMode = lType.isOperationMode();
        if(!inOpMode)
        	logger.warn("Handler '" + lType.getName() + "' is processing operations in 'transaction mode', requiring buffering of all operations in the transaction.  If there are large transactions, use 'operation mode', to avoid running out of memory.");
			
        // Once any handler is in transaction mode this stays false, and removing that handler does
        // not reset it.
        allHandlersInOperationMode = allHandlersInOperationMode && inOpMode;
    }

    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#removeDataSourceListener(oracle.goldengate.datasource.DataSourceListener)
     */
    public void removeDataSourceListener(DataSourceListener lsnr) {
        if(lsnr.getState()!= DataSourceListener.State.DESTROYED){
        	logger.warn("Handler '" + lsnr.getName() + "' not properly destroyed, state set to: " + lsnr.getState());
        }
        eventMgr.removeDataSourceListener(lsnr);
    }

    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#getDataSourceListeners()
     */
    final public List<DataSourceListener> getDataSourceListeners() {
        return eventMgr.getDataSourceListeners();
    }

    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#getMetaData()
     */
    final public DsMetaData getMetaData() {
        return this.metaData;
    }

    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#close()
     */
    public void close() {
        if (isDebugEnabled) logger.debug("AbstractDataSource closing: " + counter);
        reporter.stopReporting();
        
        // Open transactions are dropped at close, without commit or rollback events.
        if(activeTxns.size() > 0)
        {
            logger.warn("closing datasource with " + activeTxns.size() + " open transactions: " + activeTxns.toString());
        	
        	activeTxns.reset(); // attempt to release memory
        }

        // eventMgr.destroy() runs once for each handler rather than once overall, and with no
        // handlers it is never called.
        for (DataSourceListener lsn : getDataSourceListeners()) {
        	eventMgr.destroy();
        	lsn.destroy();
        }
        // The target metadata provider comes from a process-wide instance, so closing destroys it
        // for all users of that store.
        if(TargetMetaDataStore.getInstance().getMetaDataProvider()!= null )TargetMetaDataStore.getInstance().getMetaDataProvider().destroy();

        counter.decrement();
        logger.info("Status report at shutdown: \n" + getStatusReport());
        
        // Requests a collection before the memory figures are logged, so the shutdown figure
        // reflects garbage released during close.
        System.gc();
        getMemoryStatus("Shutdown");
    }

    public static InstanceCounter getCounter() {
        return counter;
    }
    
    /**
     * Called after every delivered operation. It relies on a current transaction being present;
     * fireOperationAdded outside a begin/commit pair leaves getCurrentTx null.
     */
    protected void pruneTxBuffer(){

    	// If any handler is in transaction mode, nothing is pruned, whatever opBufferSz says,
    	// because that handler needs every operation when the commit arrives. The warning is
    	// logged only once per data source instance.
    	if(!allHandlersInOperationMode){
    		if(opBufferSz != -1 && !opModeWarningDelivered){
    			logger.warn("Not pruning operations from tx after processing, buffering all operations. Not all handlers are in 'operation mode'.");
    			opModeWarningDelivered = true;
    		}
    		
    		if(isDebugEnabled){
    			DsTransaction currTx = getCurrentTx();
                logger.debug("unable to prune operation buffer, not all handlers are in 'operation mode': " + currTx.getSize() + " ops in tx=" + currTx.getTranID().getString());
    		}
    		
    		return;
    	}
    	
        // A value of -1 keeps every operation. The final else only runs for values below -1 and
        // then only asserts, so such values prune nothing.
        if(opBufferSz == -1){
            if(isTraceEnabled){
            	DsTransaction currTx = getCurrentTx();
            	logger.trace("Buffering operations in tx (not pruning): size={}, ops in tx={}", currTx.getSize(), currTx.getTranID().getString());
            }

        	return;
        }
        else if(opBufferSz == 0){
        	
            DsTransaction currTx = getCurrentTx();
            assert currTx != null : "current transaction can not be null.";
            
            int oldSz = 0;
        	if(isTraceEnabled) oldSz = currTx.size();
            
            List<DsOperation> list = currTx.getOperations();
            assert list != null : "current list of operations in transaction can not be null.";
            // Clears the operation list of the current transaction itself, so in operation mode
            // each operation is dropped right after it has been delivered, and the transaction
            // never holds more than one.
            list.clear();             // Clear the buffer of all consumed events

        	if(isTraceEnabled)
        		logger.trace("prune operation buffer: txSize was={}, new={}, buffer={}", oldSz, currTx.size(), opBufferSz); 
        }
        else if(opBufferSz > 0){

            DsTransaction currTx = getCurrentTx();
            List<DsOperation> list = currTx.getOperations();
            int numRm = list.size() - opBufferSz;

        	if(isTraceEnabled)
        		logger.trace("prune operation buffer: txSize={}, to buffer={}", list.size(), opBufferSz);

            // Removes the oldest operations first, walking indexes downward so earlier removals do
            // not shift the ones still to go. Example: 12 buffered ops with opBufferSz=5 gives
            // numRm=7, so indexes 6..0 go and the last 5 stay. When the list holds opBufferSz or
            // fewer, numRm is zero or negative and nothing is removed.
            for(int pos=numRm-1; pos >= 0; pos--){
            	if(isTraceEnabled) logger.trace(" remove op from tx as index={} (of {})", pos, list.size());

           		list.remove(pos);             // Clear the buffer of one event
            }
        }
        else assert opBufferSz == -1 : "buffering ops in tx, opBufferSz=-1";
    }    

    protected String getMemoryStatus(String when) {
        String info = stats.getMemoryStatus();
        String status = "Memory at " + when + " : " + info;
        logger.info(status);
        return info;
    }

    private static int getStatusReportCount_debug = 0;

    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#getStatusReport()
     */
    public String getStatusReport() {
        if (isDebugEnabled) logger.debug(" [" + (++getStatusReportCount_debug) + "] getStatusReport: " + new Date());

        // stats.start() is called on each report as well as at datasource start.
        stats.start();
        stats.update();

        String status = stats.getStatus();
        getMemoryStatus("Status");
        
        return status;
    }


    /* (non-Javadoc)
     * @see oracle.goldengate.datasource.GGDataSource#getVersion()
     */
    public String getVersion() {
        String tmp = getConfig().getVersionInfo().toString();
        if (isDebugEnabled) logger.debug(" getVersion => ===>[" + tmp + "]<===");

        return tmp;
    }

    @Override
    public String toString() {
        return getName();
    }

    protected final DsTransaction getCurrentTx() {
    	// Checks the logger directly, unlike the cached flags, so a level change at runtime takes
    	// effect here.
    	if(logger.isTraceEnabled()){
    		logger.trace("AbstractDataSource: getCurrentTx: activeTxns size is: " + activeTxns.size());
    	}
        return activeTxns.getLast();
    }

    public void suspend() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void resume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Datastructure for active transactions; holds at most one current transaction.
     */
	private static class ActiveTxns {
    	private DsTransaction current = null;
    	
        public ActiveTxns() {}
        
        public void addLast(DsTransaction transaction) {
        	if (current != null)
        		throw new IllegalStateException("Already have an active transaction: " + this);
        	current = transaction;
        }
		public DsTransaction getLast() {
			return current;
		}
		public DsTransaction removeFirst() {
        	if (current == null)
        		throw new IllegalStateException("No active transaction to remove.");
        	final DsTransaction transaction = current;
        	current = null;
			return transaction;
		}
		public void reset() {
        	current = null;
		}
		public int size() {
			return current == null ? 0 : 1;
		}
        @Override
        public String toString() {
        	if (current == null)
        		return "[]";
        	return "[" + current.getTranID() + " (begin: " + current.getTransactionBeginTime() + ")]";
        }
}


	/**
     * Listens for property change events and adds them to the configuration update queue.
     */
    private static class ConfigChangeListener implements PropertyChangeListener {

        private final BlockingQueue<PropertyChangeEvent> q;
        final int capacity;
        
        public ConfigChangeListener(BlockingQueue<PropertyChangeEvent> q, int capacity) {
            this.q = q;
            this.capacity = capacity;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

            // Synchronizing on the queue makes the capacity check, the warning and the insert one
            // step with respect to other listeners that lock the same queue.
            synchronized (q) {
                if (isDebugEnabled) logger.debug("propertyChange to add to queue (len=" + q.size() + "):  " + evt);

                int remainingCapacity = q.remainingCapacity();
                
                // Only warns as the queue nears full. Once capacity is reached, put blocks until
                // queued changes are applied.
                if (remainingCapacity <= 10) {
                	logger.warn(String.format(MSG_PROPERTY_CHANGE_BUFFER_ALMOST_FULL_1d_2d, capacity, remainingCapacity));
                }
                try {
                    q.put(evt);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                if (isDebugEnabled) logger.debug("(done!) propertyChange to add to queue (len=" + q.size() + "):  " + evt);
            }
        }
    }

    protected static class Reporter {

        private static final Logger logger = LoggerFactory.getLogger(Reporter.class);

        private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "DataSourceReporter");
            t.setDaemon(true);
            return t;
        });

        final long reportAt_secs;
        final boolean runReportAtStartup;
        private ScheduledFuture<?> reportHandle = null;

        public Reporter(String report_interval, boolean runAtStart)
        {
            runReportAtStartup = runAtStart;

            // Report interval in seconds, at least one second
            long interval_secs = (Convert.parseTime(report_interval, Units.TIME.second) / 1000L);
            reportAt_secs = (interval_secs < 1 ? 1 : interval_secs);

            if (logger.isDebugEnabled())
                logger.debug("Create reporter: schedule: " + reportAt_secs + " secs ( " + Convert.formatElapsedTime(reportAt_secs * 1000L) + ")");
        }

        @Override
        public String toString()
        {
            return "Reporter: schedule: " + reportAt_secs + " seconds (" + Convert.formatElapsedTime(reportAt_secs * 1000L) + ")"
                    + " runReportAtStartup=" + runReportAtStartup;
        }

        public synchronized void startReporting(final AbstractDataSource ds)
        {
            if (logger.isDebugEnabled()) logger.debug("Start reporting: " + toString());

            // Only the first call schedules a task; later calls just log.
            if (reportHandle != null) {
                logger.info("Start reporting (reporter was already started): " + toString());
                return;
            }

            if (DataSourceStats.disableStatusReport) {
                logger.warn("Status reporting has been disabled.");
                return;
            }

            if (runReportAtStartup) {
                String s = ds.getStatusReport();
                logger.info("Status report: " + (new Date()) + "\n" + s);
            }

            Runnable thisThread = new Runnable() {

                public void run() {
                    String s = ds.getStatusReport();
                    logger.info("Status report: " + (new Date()) + "\n" + s);
                }
            };

            // The first scheduled report comes one interval after start; the optional startup
            // report above fills that gap.
            reportHandle = scheduler.scheduleAtFixedRate(thisThread, reportAt_secs, reportAt_secs, TimeUnit.SECONDS);
        }

        public synchronized void stopReporting()
        {
            logger.debug("Stop reporting: " + toString());

            if (reportHandle != null) {
                // Cancelling may interrupt a report that is in progress. The scheduler thread
                // is shut down with it.
                reportHandle.cancel(true);
                reportHandle = null;
            }
            scheduler.shutdown();
        }
    }

    /**
     * @return true if the target checkpoint mode is currently set
     */
    public boolean isTargetCheckpointMode()
    {
    	return targetControlledCheckpointMode;
    }

	/**
     * Get event manager
	 * @return event manager
	 */
	protected DsEventManager getEventManager() {
		return eventMgr;
	}

	@Override
	public void setAsyncCheckpoint(GGTranID checkpoint, boolean updateNow) {
		
	}
}
