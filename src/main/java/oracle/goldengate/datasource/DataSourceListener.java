package oracle.goldengate.datasource;

import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Listener notified of transaction, operation, metadata and DDL events
 * from a data source.
 */
public interface DataSourceListener extends EventListener {
	
	
	/**
	 * Listener lifecycle. NEW before init, READY between transactions, TX_BEGIN, OPERATION and
	 * TX_COMMIT inside a transaction, DESTROYED after destroy.
	 */
	enum State {
		NEW,
		READY,
		TX_BEGIN,
		OPERATION,
		TX_COMMIT,
		DESTROYED;
		
		/**
		 * Only NEW and DESTROYED count as not ready; a listener in the middle of a transaction is
		 * still ready.
		 */
		public boolean isReady() {
			return this != NEW && this != DESTROYED;
		}
	}
	
	/**
	 * State is held by the implementation; the interface does not itself enforce any transition
	 * order.
	 */
	State getState();

	void setState(State s);
	
	/**
	 * @return the configuration of this listener
	 */
	DsConfiguration getConfig();
	
	/**
	 * Initialize the listener
	 * @param config configuration
	 * @param metaData table definition
	 */
	void init(DsConfiguration config, DsMetaData metaData);
	
	/** Shutdown the listener, release resources */
	void destroy();
	

	/**
	 * Return the set of filters for this listener.
	 */
	List<DsEventFilter> getFilters();
	
	/**
	 * Set the columns to exclude.
	 * @param excludeCols columns to exclude
	 */
	void setExcludeCols(String excludeCols);
	/**
	 * Maps each table to the sorted set of column names to leave out.
	 */
	void setExcludeCols(Map<TableName, TreeSet<ColumnName>> excludeCols);
	
	/**
	 * @return true if in operation mode, as opposed to transaction mode
	 */
	boolean isOperationMode();
	
	/**
	 * Chooses between operation mode and transaction mode as reported by isOperationMode.
	 */
	void setMode(String mode);

	/**
	 * Listeners are not in target checkpoint mode unless they override this.
	 */
	default boolean isTargetCheckpointMode() {return false;}

	/**
	 * Called on a flush event.
	 * @param e originating event
	 */
	default GGDataSource.Status flush( DsEvent e ) { return GGDataSource.Status.OK;}
	
	/**
	 * Set the target checkpoint.
	 * @param t target check point, null if none
	 */
	void setTargetCheckpoint( GGTranID t );
	
	/**
	 * Return the current target checkpoint.
	 * {@link #setTargetCheckpoint(GGTranID)}
	 * @return the target checkpoint, null if none
	 */
	GGTranID getTargetCheckpoint();

	/**
	 * Notification of start of transaction from data source.
	 * @param e originating event
	 * @param tx transaction begin indicator
	 */
	GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx );


	/**
	 * Operation was added to the transaction.
	 * @param e originating event
	 * @param tx current transaction
	 * @param op the added operation
	 */
	GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op );

	/** 
	 * Notification of transaction commit.
	 * @param tx description
	 * @param e originating event
	 */
	GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx );

	/**
	 * Notification of transaction rollback.
	 * @param tx description
	 * @param e originating event
	 */
	GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx );


	/**
	 * Notification of meta data change.
	 * @param m new meta data
	 * @param e originating event
	 */
	GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData m );


	/**
	 * Notification of DDL operations from the database.
	 * @param op operation type
	 * @param objType type of the affected object
	 * @param objName name of the affected object
	 * @param ddlText DDL statement
	 */
	GGDataSource.Status ddlOperation(DsOperation.OpType op, ObjectType objType, String objName, String ddlText );
	
	/**
	 * By default the operation is accepted and ignored, returning OK.
	 */
	default GGDataSource.Status processOp( Tx currentTx, Op op ) {
		return GGDataSource.Status.OK;
	}
	
	/**
	 * @return user friendly status report.
	 */
	String reportStatus();
	
	/**
	 * @return long user friendly description.
	 */
	String getDescription();

	
	
	/**
	 * Identifier that should uniquely identify this listener.
	 */
	void setName( String name );
	/**
	 * Returns the name given by setName, which is meant to tell listeners apart.
	 */
	String getName();
	
	/** Roll action hook; does nothing by default. */
	default void rollAction( Object[] params ) {}

	

}
