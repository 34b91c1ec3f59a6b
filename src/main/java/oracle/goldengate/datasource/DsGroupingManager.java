/*
 * Wraps a handler listener and merges successive source transactions into one grouped transaction
 * that the handler sees as a single begin/operations/commit sequence. Limits come from the max and
 * min strings parsed in the constructor. Each source commit either closes the group, when a
 * maximum is reached or every configured minimum is met, or leaves it open and returns NO_CHKPT.
 * An operation that reaches a maximum forces a commit mid-transaction. handlerTx, lastTxBeginEvent
 * and handlerMetrics (shared with the handler through init) hold the open group, and resetMe
 * clears it; init or setMetrics must run before any evaluation.
 */
package oracle.goldengate.datasource;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DateString;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a grouping manager for a particular adapter
 */
public class DsGroupingManager implements GroupListener {

	private static final Logger        logger          = LoggerFactory.getLogger(DsGroupingManager.class);

	/**
	 * The grouped transaction handed to the wrapped handler; null means no group is open. It is
	 * created lazily by transactionBegin, operationAdded or ddlOperation and dropped by resetMe.
	 */
	private DsTransaction              handlerTx       = null;
	/**
	 * Each of the four limits stays -1 when not configured; the evaluate methods treat -1 as
	 * absent. The sizes are in bytes.
	 */
	private int                        maxOpCount      = -1;
	private int                        minOpCount      = -1;
	private long                       maxMessageSize  = -1;
	private long                       minMessageSize  = -1;
	private final DataSourceListener   origHandler;
	private GGDataSource.Status        evtStatus       = null;
	/**
	 * Most recent begin event; whenever handlerTx is non-null this is set too. groupEnd and
	 * ddlOperation reuse it, casting its event source to DsTransaction.
	 */
	private DsEvent                    lastTxBeginEvent = null;
	/**
	 * Same object the wrapped handler records into after init; its op count and data size drive
	 * every threshold check.
	 */
	private DsMetric                   handlerMetrics;
	/**
	 * Lowercase unit suffixes accepted by the two parsers; suffixes are lowercased before lookup.
	 */
	public static final Set<String>    sizeUnitsGrouping = createHashSet("b", "kb", "mb", "gb");
	public static final Set<String>    timeUnitsGrouping = createHashSet("ms", "s", "m", "h", "d");
	private AtomicBoolean             minTimeElapsed;
	private AtomicBoolean             maxTimeElapsed;

	/**
	 * @return the handlerMetrics
	 */
	public DsMetric getMetrics() {
		return handlerMetrics;
	}

	/**
	 * @param handlerMetrics
	 *            the handlerMetrics to set
	 */
	public void setMetrics(DsMetric handlerMetrics) {
		this.handlerMetrics = handlerMetrics;
	}

	/**
	 * Creates a grouping manager wrapping the given listener
	 * 
	 * @param listener
	 *            the referenced listener
	 */
	public DsGroupingManager(DataSourceListener listener, String maxGs, String minGs, TxOpMode mode) {
		logger.info("Grouping Properties are being used");
		this.origHandler = listener;
		// Both parsers must finish before validation, because the checks compare max against min.
		// maxGs and minGs must be non-null since split is called on them.
		parseMaxCriteria(maxGs);
		parseMinCriteria(minGs);
		validateCriteria();

	}

	private void validateCriteria() {
		// Rejects the case where no limit is at least 1 (for example two empty strings leave all
		// four at -1). It also rejects a configured max below its min: max "100" with min "200"
		// gives 100 < 200 and throws. An unset max (-1) skips that comparison.
		if (maxOpCount < 1 && minOpCount < 1 && minMessageSize < 1 && maxMessageSize < 1
				|| (maxOpCount != -1 && maxOpCount < minOpCount) || (maxMessageSize != -1 && maxMessageSize < minMessageSize)) {
			throw new ConfigException("Invalid values configured for minGroupSize: " + minOpCount + " or maxGroupSize: " + maxOpCount);
		}
	}

	@Override
	public GROUP_STATUS evaluateMaxTransOps() {

		// Either limit triggers, and reaching it exactly counts: with maxOpCount 500 and an op
		// count of 500 this returns MAX_TRANSOPS_TRUE.
		if ((maxOpCount != -1 && maxOpCount <= handlerMetrics.getOpCount()) || (maxMessageSize != -1 && maxMessageSize <= handlerMetrics.getDataSize())) {

			logger.debug("DsGroupingManager.evaluateMaxTransOps : MaxTransOps is true");
			return GROUP_STATUS.MAX_TRANSOPS_TRUE;
		}

		logger.debug("DsGroupingManager.evaluateMaxTransOps : MTO not true");
		return GROUP_STATUS.NONE_TRUE;
	}

	@Override
	public GROUP_STATUS evaluateGroupTransOps() {
		// With no minimums, every source commit closes the group. With both set, both must be met:
		// min "100, 1kb" with 150 ops but 800 bytes gives NONE_TRUE. With one set, only that one
		// is checked.
		if (minOpCount == -1 && minMessageSize == -1) {
			return GROUP_STATUS.GROUP_TRANSOPS_TRUE;
		} else if (minOpCount != -1 && minMessageSize != -1) {
			if ((handlerMetrics.getOpCount() >= minOpCount && handlerMetrics.getDataSize() >= minMessageSize)) {
				logger.debug("DsGroupingManager.evaluateGroupTransOps : Group Trans Ops is true");
				return GROUP_STATUS.GROUP_TRANSOPS_TRUE;
			} else {
				return GROUP_STATUS.NONE_TRUE;
			}
		} else if (minOpCount != -1 && handlerMetrics.getOpCount() >= minOpCount) {
			return GROUP_STATUS.GROUP_TRANSOPS_TRUE;
		} else if (minMessageSize != -1 && handlerMetrics.getDataSize() >= minMessageSize) {
			return GROUP_STATUS.GROUP_TRANSOPS_TRUE;
		} else {
			logger.debug("DsGroupingManager.evaluateGroupTransOps : GTO not true");
			return GROUP_STATUS.NONE_TRUE;
		}

	}

	/**
	 * The state, config, filter, exclusion, mode and naming calls below go straight to the wrapped
	 * handler without touching the group.
	 */
	@Override
	public State getState() {
		return origHandler.getState();
	}

	@Override
	public void setState(State state) {
		origHandler.setState(state);
	}

	@Override
	public DsConfiguration getConfig() {
		return origHandler.getConfig();
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		// The wrapped handler must be an AbstractHandler or this cast throws. Reusing its existing
		// metric, or installing a new one, makes the handler and these checks read one shared
		// counter.
		AbstractHandler ah = (AbstractHandler) origHandler;
		if (ah.getHandlerMetric() != null) {
			handlerMetrics = ah.getHandlerMetric();
		} else {
			handlerMetrics = new DsMetric();
			ah.setHandlerMetric(handlerMetrics);
		}
		// Set before the handler's own init runs, so the setting is in place during that init.
		ah.setFormatPerOp("true");
		origHandler.init(conf, metaData);
	}

	@Override
	public void destroy() {
		origHandler.destroy();
	}

	@Override
	public List<DsEventFilter> getFilters() {
		return origHandler.getFilters();
	}

	@Override
	public void setExcludeCols(String tableColumnMap) {
		origHandler.setExcludeCols(tableColumnMap);

	}

	@Override
	public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> tableColumnMap) {
		origHandler.setExcludeCols(tableColumnMap);

	}

	@Override
	public boolean isOperationMode() {
		return origHandler.isOperationMode();
	}

	@Override
	public void setMode(String op_OR_tx) {
		origHandler.setMode(op_OR_tx);

	}

	@Override
	public void groupStart(GGTranID id, int flags) {
		origHandler.groupStart(id, flags);

	}

	@Override
	public void groupEnd(GGTranID id, int flags) {
		logger.debug("GroupEnd: Flushing a non group on Close/2 heart beat checkpoints");
		// An open group is committed downstream before groupEnd is forwarded, so no grouped
		// operations are left pending past the group boundary.
		if (handlerTx != null) {
			handlerTx.setCommitted();
			evtStatus = origHandler.transactionCommit(new DsEventManager.TxEvent((DsTransaction) lastTxBeginEvent.getEventSource(),
					lastTxBeginEvent.getMetaData(), "Commit transaction"), handlerTx);
			resetMe();
		}
		origHandler.groupEnd(id, flags);
	}

	@Override
	public int groupPrepare(GGTranID id) {
		return origHandler.groupPrepare(id);
	}

	@Override
	public void groupCommit(GGTranID id, boolean onePhase) {
		origHandler.groupCommit(id, onePhase);
	}

	@Override
	public void groupRollback(GGTranID id) {
		origHandler.groupRollback(id);
	}

	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		logger.debug("DsGroupingManager.transactionBegin called!");
		// Recorded on every call, even when the group is already open, so later synthesized commit
		// events refer to the latest source transaction.
		this.lastTxBeginEvent = e;
		if (handlerTx == null) {
			logger.debug("Handler tx is null");
			// Only the first source transaction of a group opens handlerTx and forwards a begin.
			// Its id, begin time and timestamp label the whole group, and later begins just return
			// OK.
			handlerTx = new DsTransaction(tx.getTranID(), tx.getTransactionBeginTime(), new DateString(tx.getTimestampAsString()));
			return origHandler.transactionBegin(e, handlerTx);
		} else {
			return GGDataSource.Status.OK;
		}
	}

	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
		logger.debug("DsGroupingManager.operationAdded called!");
		// No group is open, for example right after a forced commit in the middle of a source
		// transaction. A begin is synthesized with a null timestamp so the handler still sees
		// begin before operations.
		if (handlerTx == null) {
			logger.debug("DsGroupingManager.operationAdded : Handlertx is null.. creating new handlertx");
			handlerTx = new DsTransaction(tx.getTranID(), tx.getTransactionBeginTime(), null);
			logger.debug("DsGroupingManager.operationAdded : Sending group's begin tx");
			lastTxBeginEvent = new DsEventManager.TxEvent(tx, e.getMetaData(), "Begin transaction");
			origHandler.transactionBegin(lastTxBeginEvent, handlerTx);
		} else {
			logger.debug("DsGroupingManager.operationAdded : handlerTx was not null");
		}

		handlerTx.addOperation(op);
		// The group's transaction state follows the latest operation.
		handlerTx.setTransactionState(op.getTxState());

		logger.debug("DsGroupingManager.operationAdded : Sending the op Added");

		evtStatus = origHandler.operationAdded(e, handlerTx, op);
		// Checked after the operation is forwarded, so the operation that reaches the limit is
		// included in the group it closes.
		GROUP_STATUS status = evaluateMaxTransOps();
		if (status == GROUP_STATUS.MAX_TRANSOPS_TRUE) {
			logger.debug("DsGroupingManager.operationAdded: MTO true. Will send a commit and request a checkpoint");
			handlerTx.setCommitted();
			GGDataSource.Status commitStatus = origHandler.transactionCommit(new DsEventManager.TxEvent(tx, e.getMetaData(), "Commit transaction"), handlerTx);
			resetMe();
			// A failed forced commit overrides the operation's own status; CHKPT is returned only
			// when both the operation and the commit reported OK.
			if (commitStatus != GGDataSource.Status.OK)
				evtStatus = commitStatus;
			// After a forced commit that succeeded a checkpoint is requested, unless the target
			// controls checkpoints itself; a failure status is returned instead.
			if (evtStatus == GGDataSource.Status.OK && !isTargetControlledCheckpoint())
				return GGDataSource.Status.CHKPT;
		} else {
			logger.debug("DsGroupingManager.operationAdded: MTO not true");
		}

		return evtStatus;
	}

	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
		GROUP_STATUS status;
		logger.debug("DsGroupingManager.transactionCommit called");
		// Cleared first so a status left from an earlier call cannot leak into this return.
		evtStatus = GGDataSource.Status.OK;
		status = evaluateMaxTransOps();
		if (status == GROUP_STATUS.MAX_TRANSOPS_TRUE) {
			logger.debug("DsGroupingManager.transactionCommit: MTO true. Send commit");
			handlerTx.setCommitted();
			evtStatus = origHandler.transactionCommit(e, handlerTx);
			resetMe();
		} else {
			status = evaluateGroupTransOps();
			// Minimums are not yet met, so the group stays open across this source commit and
			// keeps growing. With min "3", commits return NO_CHKPT until the metric's op count
			// reaches 3, then the group is committed.
			if (status != GROUP_STATUS.GROUP_TRANSOPS_TRUE) {
				logger.debug("DsGroupingManager.transactionCommit: None true. Request NO_CHKPT");
				return GGDataSource.Status.NO_CHKPT;
			} else {
				logger.debug("DsGroupingManager.transactionCommit: GTO true. Send commit");
				if (handlerTx != null) {
					handlerTx.setCommitted();
					evtStatus = origHandler.transactionCommit(e, handlerTx);
				}
				// Called even when no group was open, which also resets the shared metrics.
				resetMe();
			}
		}
		return evtStatus;
	}

	@Override
	public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
		// Passes the source transaction through unchanged; the open group and metrics are left as
		// they are.
		return origHandler.transactionRollback(e, tx);
	}

	@Override
	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
		return origHandler.metaDataChanged(e, meta);
	}

	@Override
	public GGDataSource.Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
		// Table DDL is isolated: the open group is flushed, then the DDL is sent inside its own
		// begin/commit pair built from the last source transaction, so it never shares a group
		// with DML. This needs lastTxBeginEvent to be set, meaning some transaction was seen
		// first. Other object types pass straight through.
		if (objectType.getValue() == ObjectType.TABLE.getValue()) {
			if (handlerTx != null) {
				handlerTx.setCommitted();

				evtStatus = origHandler.transactionCommit(this.lastTxBeginEvent, handlerTx);

			}
			this.resetMe();

			DsTransaction tx = (DsTransaction) lastTxBeginEvent.getEventSource();

			this.handlerTx = new DsTransaction(tx.getTranID(), tx.getTransactionBeginTime(), null);
			logger.debug("DsGroupingManager.ddlOperation : Sending psuedo begin tx");

			origHandler.transactionBegin(this.lastTxBeginEvent, handlerTx);
			evtStatus = origHandler.ddlOperation(opType, objectType, objectName, ddlText);
			handlerTx.setCommitted();

			// Overwrites the DDL call's status, so the returned status is the pseudo transaction's
			// commit result.
			evtStatus = origHandler.transactionCommit(this.lastTxBeginEvent, handlerTx);
			this.resetMe();
		} else {
			evtStatus = origHandler.ddlOperation(opType, objectType, objectName, ddlText);
		}

		return evtStatus;
	}

	@Override
	public String reportStatus() {
		return origHandler.reportStatus();
	}

	@Override
	public String getDescription() {
		return origHandler.getDescription();
	}

	@Override
	public void setName(String name) {
		origHandler.setName(name);

	}

	@Override
	public String getName() {
		return origHandler.getName();
	}

	@Override
	public DataSourceListener getDataSourceListener() {

		return origHandler;
	}

	/**
	 * Closes the current group: drops handlerTx and zeroes the shared metrics so the thresholds
	 * count from the start for the next group.
	 */
	public void resetMe() {
		logger.debug("DsGroupingManager.resetMe called");
		handlerTx = null;
		handlerMetrics.resetMe();
	}

	private void parseMaxCriteria(String maxGs) {
		// The value is comma-separated with at most three entries, each a number with an optional
		// unit. Empty entries are skipped, so an empty string sets nothing.
		String[] maxCriteria = maxGs.split(",");
		if (maxCriteria == null || maxCriteria.length == 0 || maxCriteria.length > 3) {
			String exString = "Incorrect number of arguments provided for max Group size property for the active handler";
			logger.error(exString);
			throw new ConfigException(exString);
		}

		for (String maxArg : maxCriteria) {
			maxArg = maxArg.trim();
			if (maxArg.length() == 0) {
				continue;
			}
			int i = 0;
			// The leading run of digits, '.' and '-' is the number and the rest is the unit. A run
			// such as "1-2" makes parseDouble throw NumberFormatException rather than
			// ConfigException.
			while (i < maxArg.length() && (Character.isDigit(maxArg.charAt(i)) || maxArg.charAt(i) == '.' || maxArg.charAt(i) == '-')){
				i++;
			}
			
			String numStr = maxArg.substring(0, i);
			if(numStr.isEmpty()) {
				String exString = "Invalid max Group Size property specified: " + maxArg;
				logger.error(exString);
				throw new ConfigException(exString);
			}
			
			Double numericPart = Double.parseDouble(numStr);
			// Only -1 (unset) or values of at least 1 are allowed; "0.5" is rejected.
			if (numericPart != -1 && numericPart < 1) {
				String exString = "Invalid Op count specified for max Group Size property: " +  numericPart + ". Number of operations in max group size property can only be >=1";
				logger.error(exString);
				throw new ConfigException(exString);
			}
			String unitStr = maxArg.substring(i, maxArg.length()).trim().toLowerCase();

			// Sizes are converted to bytes with binary multipliers: "2.5mb" gives 2.5*1024*1024 =
			// 2621440. A later entry of the same kind overwrites an earlier one.
			if (sizeUnitsGrouping.contains(unitStr)) {
				if (unitStr.equals("b")){
					maxMessageSize = numericPart.longValue();
				} else if (unitStr.equals("kb")){
					maxMessageSize = (long) (numericPart * 1024);
				} else if (unitStr.equals("mb")){
					maxMessageSize = (long) (numericPart * 1024 * 1024);
				} else if (unitStr.equals("gb")){
					maxMessageSize = (long) (numericPart * 1024 * 1024 * 1024);
				} else {
					String exString = "Unparseable value configured in max group size property: " + maxArg;
					logger.error(exString);
					throw new ConfigException(exString);
				}
			} else if (timeUnitsGrouping.contains(unitStr.toLowerCase())){
				// time units are accepted but not applied here
			}
			
			else if (!unitStr.isEmpty()){
				String exString = "Unparseable value configured in max group size property: " + maxArg;
				logger.error(exString);
				throw new ConfigException(exString);
			} else {
				// No unit means an operation count, truncated by intValue: "2.7" gives 2.
				maxOpCount = numericPart.intValue(); 
			}
		}
	}

	private void parseMinCriteria(String minGs) {
		// Same format and rules as parseMaxCriteria, filling minOpCount and minMessageSize
		// instead.
		String[] minCriteria = minGs.split(",");
		if (minCriteria == null || minCriteria.length == 0 || minCriteria.length > 3) {
			String exString = "Incorrect number of arguments provided for min Group size property for the active handler";
			logger.error(exString);
			throw new ConfigException(exString);
		}

		for (String minArg : minCriteria) {
			minArg = minArg.trim();
			if (minArg.length() == 0) {
				continue;
			}
			int i = 0;
			while (i < minArg.length() && (Character.isDigit(minArg.charAt(i)) || minArg.charAt(i) == '.' || minArg.charAt(i) == '-')){
				i++;
			}
			
			String numStr = minArg.substring(0, i);
			if(numStr.isEmpty()) {
				String exString = "Invalid min Group Size property specified: " + minArg;
				logger.error(exString);
				throw new ConfigException(exString);
			}
			
			Double numericPart = Double.parseDouble(numStr);
			if (numericPart != -1 && numericPart < 1) {
				String exString = "Invalid Op count specified for min Group Size property: " +  numericPart + ". Number of operations in min group size property can only be >=1";
				logger.error(exString);
				throw new ConfigException(exString);
			}
			String unitStr = minArg.substring(i, minArg.length()).trim().toLowerCase();

			if (sizeUnitsGrouping.contains(unitStr)) {
				if (unitStr.equals("b")){
					minMessageSize = numericPart.longValue();
				} else if (unitStr.equals("kb")){
					minMessageSize = (long) (numericPart * 1024);
				} else if (unitStr.equals("mb")){
					minMessageSize = (long) (numericPart * 1024 * 1024);
				} else if (unitStr.equals("gb")){
					minMessageSize = (long) (numericPart * 1024 * 1024 * 1024);
				} else {
					String exString = "Unparseable value configured in min group size property: " + minArg;
					logger.error(exString);
					throw new ConfigException(exString);
				}
			} else if (timeUnitsGrouping.contains(unitStr.toLowerCase())){
				// time units are accepted but not applied here
			}
			
			else if (!unitStr.isEmpty()){
				String exString = "Unparseable value configured in min group size property: " + minArg;
				logger.error(exString);
				throw new ConfigException(exString);
			} else {
				minOpCount = numericPart.intValue(); 
			}
		}
	}

	private static Set<String> createHashSet(String... args) {
		HashSet<String> requiredSet = new HashSet<String>();
		for (String element : args) {
			requiredSet.add(element);
		}
		return requiredSet;
	}

	/**
	 * @return the maxOpCount
	 */
	public int getMaxOpCount() {
		return maxOpCount;
	}

	/**
	 * @param maxOpCount
	 *            the maxOpCount to set
	 */
	public void setMaxOpCount(int maxOpCount) {
		// This setter and the other limit setters assign directly without rerunning
		// validateCriteria, so max-not-below-min is not rechecked.
		this.maxOpCount = maxOpCount;
	}

	/**
	 * @return the minOpCount
	 */
	public int getMinOpCount() {
		return minOpCount;
	}

	/**
	 * @param minOpCount
	 *            the minOpCount to set
	 */
	public void setMinOpCount(int minOpCount) {
		this.minOpCount = minOpCount;
	}

	/**
	 * @return the maxMessageSize
	 */
	public long getMaxMessageSize() {
		return maxMessageSize;
	}

	@Override
	public boolean readyToCommit() {

		// When no minimum is configured, evaluateGroupTransOps always passes, so this always
		// returns true. It is also true when no group is open.
		if (this.evaluateMaxTransOps() == GROUP_STATUS.MAX_TRANSOPS_TRUE || this.evaluateGroupTransOps() == GROUP_STATUS.GROUP_TRANSOPS_TRUE
				|| handlerTx == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param maxMessageSize
	 *            the maxMessageSize to set
	 */
	public void setMaxMessageSize(long maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	/**
	 * @return the minMessageSize
	 */
	public long getMinMessageSize() {
		return minMessageSize;
	}

	/**
	 * @param minMessageSize
	 *            the minMessageSize to set
	 */
	public void setMinMessageSize(long minMessageSize) {
		this.minMessageSize = minMessageSize;
	}

	public boolean isTargetControlledCheckpoint() {
		// Read from the shared metric; operationAdded consults it to decide whether a forced
		// commit returns CHKPT.
		return handlerMetrics.isTargetControlledCheckpoint();
	}

}
