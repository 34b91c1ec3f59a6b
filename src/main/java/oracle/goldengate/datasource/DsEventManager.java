/*
 * Distributes data-source events (transaction begin, commit and rollback, operations, flushes,
 * metadata changes and DDL) to registered listeners and turns their results into checkpoints. Each
 * fire method builds a typed DsEvent and an anonymous Sender that calls the matching listener
 * method, and distributeEvent runs that sender for every listener whose filters the event passes,
 * in registration order. The checkpoint mode flag decides where checkpoints come from. In target
 * mode a listener supplies one when it answers CHKPT; in source mode the event's own position is
 * used after a successful send. Either way the position is handed to the data source as an
 * asynchronous checkpoint. Once initializeOperationAggregator has created a shared
 * OperationAggregator, operations are merged into it and begin and commit no longer reach
 * listeners, and every fire method except the metadata one forwards the aggregator's checkpoint
 * and abend state after each call.
 */
package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsEventManager
  {
    private static final Logger logger = LoggerFactory.getLogger(DsEventManager.class);

    /** the list of data source listeners to propagate data change events to */
    private List<DataSourceListener> listeners = new ArrayList<DataSourceListener>();
    /** Whether source or target checkpoints are used. */
    private boolean targetCheckpointMode = false;
    /** Reference to the data source. */
    private final GGDataSource dataSource;
    /**
     * Stays null until initializeOperationAggregator finds a listener configured for aggregation.
     * One instance serves all listeners, so once it is set, begin, commit and operation events for
     * every listener go to it instead of to the listener's own methods.
     */
    private OperationAggregator  operationAggregator;


    /**
     * The data source is the source of flush events and the receiver of every checkpoint recorded
     * here.
     */
    public DsEventManager(GGDataSource dataSource)
      {
        this.dataSource = dataSource;
      }
      
    /**
     * Add a data source listener to listeners for data change
     * 
     * @param listener
     */
    public DataSourceListener addDataSourceListener(DataSourceListener listener)
    {
        // The cast throws ClassCastException for a listener that is not an AbstractHandler, before
        // the list is touched, so such a listener is never registered.
        AbstractHandler handler = (AbstractHandler) listener;
        
        listeners.add(listener);

        // A metric is created only when the handler has none, so one it already holds is kept.
        if (handler.getHandlerMetric() == null) {
            handler.setHandlerMetric(new DsMetric());
        }
    
        return listener;
    }
    
    /**
     * Removes data source listener from listeners
     * 
     * @param listener
     */
    public void removeDataSourceListener(DataSourceListener listener)
    {
        this.listeners.remove(listener);
    }

    /**
     * Provides current list of listeners
     * 
     * @return list of listeners
     */
    public List<DataSourceListener> getDataSourceListeners()
    {
        // Returns the live list, not a copy, so changes made through it change who receives
        // events.
        return listeners;
    }

    //-----------------------------
    //  EVENT DISTRIBUTION
    //-----------------------------

    private GGDataSource.Status distributeEvent(Sender sender, DsEvent event)
      {
        // Reassigned for each listener that passes the filter, so the result is the last such
        // listener's status, or OK when none passes. For example, if A returns ABEND and B then
        // returns OK, the caller gets OK.
        GGDataSource.Status status = GGDataSource.Status.OK;

        if( targetCheckpointMode )
          {
            for( DataSourceListener listener : this.listeners )
              {
                if( event.passes(listener.getFilters()) )
                  {
                    // In target mode only a CHKPT answer moves the checkpoint. The listener's own
                    // position is recorded at once, and CHKPT stays the status, so it is returned
                    // if this listener is the last one.
                    status = sender.send(listener, event);
                    switch( status )
                      {
                        case CHKPT:
                          {
                            GGTranID targetCheckpoint = listener.getTargetCheckpoint();
                            if( targetCheckpoint == null )
                              {
                                logger.warn("Listener " + listener.getName() + " asks to do checkpoint update, but there is no checkpoint position provided.");
                                // Downgraded so the caller never sees CHKPT when no checkpoint was
                                // actually recorded.
                                status = GGDataSource.Status.OK;
                              }
                            else
                              {
                                setTargetCheckpoint(targetCheckpoint, true);
                              }
                          }
                        break;
  
                        case ABEND:
                          logger.warn("Error sending event to listener " + listener.getName() + ", status: " + status + ", event: " + event);
                          //we don't stop distribution for Abend here, as otherwise 2 failing filters would lead to an
                          //overall Abend result, which is probably not really desired.
                          break;
  
                        case OK:
                        break;
                      }
                  }
              }
          }
        else
          {
            for( DataSourceListener listener : this.listeners )
              {
                if( event.passes(listener.getFilters()) )
                  {
                    // In source mode the CHKPT case has no break. After being rewritten to OK it
                    // falls into the OK branch, so both answers advance the checkpoint to the
                    // event's position.
                    status = sender.send(listener, event);
                    switch( status )
                      {
                        case CHKPT:
                        // no special action because source checkpoint mode is selected - we respond with OK.
                        status = GGDataSource.Status.OK;
                        case OK:
                        // update the source checkpoint. it may be null in cases where the event is not related to any concrete source position (generic events).
                        GGTranID sourceCheckpoint = event.getCheckpoint();
                        // For example, a begin event in source mode carries no checkpoint, so
                        // nothing is recorded; a commit carries the next transaction ID, which is
                        // recorded.
                        if (sourceCheckpoint != null) {
                            setTargetCheckpoint(sourceCheckpoint, true);
                        }
                      break;

                      case ABEND:
                        logger.warn("Error sending event to listener " + listener.getName() + ", status: " + status + ", event: " + event);
                        //we don't stop distribution for Abend here, as otherwise 2 failing filters would lead to an
                        //overall Abend result, which is probably not really desired.
                      break;
                    }
                  }
              }
          }
        return status;
      }

    //sender interface to encapsulate the call to the data source listener
    protected static abstract class Sender
      {
        /**
         * Implementations return either the listener's own status or one derived from the
         * aggregator's abend flag.
         */
        public abstract GGDataSource.Status send(DataSourceListener listener, DsEvent event);
      }

    //--------------------------------------
    //  Event classes
    //--------------------------------------

    /**
     * A generic event occurred on the data source (e.g. a flush).
     */
    public static class DataSourceEvent extends DsEvent
      {
        private static final long serialVersionUID = -6104775439720291247L;

        public DataSourceEvent(GGDataSource src, String desc)
          {
            super(src, desc);
          }

        @Override
        public boolean passes( DsEventFilter f )
          {
            // Accepting every filter means a flush reaches all listeners.
            return true;
          }
      }

    /**
     *  Event for a Transaction
     */
    public static class TxEvent extends DsEvent
      {
        private static final long serialVersionUID = -4868696065189155926L;

        public TxEvent(DsTransaction src, GGTranID checkpoint, DsMetaData meta, String desc)
          {
            // The checkpoint may be null (see the shorter constructor); it is the position
            // distributeEvent records in source mode.
            super(src, checkpoint, desc, meta, 0);
          }

        public TxEvent(DsTransaction src, DsMetaData meta, String desc)
          {
            this(src, null, meta, desc);
          }

        @Override
        public boolean passes( DsEventFilter f )
          {
            DsTransaction src = (DsTransaction)getEventSource();
            return f.doProcess(src, getMetaData());
          }
      }

    /**
     *  Event for an Operation
     */
    public static class OpEvent extends DsEvent
      {
        private static final long serialVersionUID = 635632974994636682L;

        public OpEvent(DsOperation src, GGTranID checkpoint, DsMetaData meta, String desc)
          {
            super(src, checkpoint, desc, meta, 0);
          }

        public OpEvent(DsOperation src, DsMetaData meta, String desc)
          {
            this(src, null, meta, desc);
          }

        @Override
        public boolean passes( final DsEventFilter f )
          {
            DsOperation src = (DsOperation) getEventSource();
            return f.doProcess(src, getMetaData());
          }
      }

    /**
     *  Event for a DDL Operation
     */
    public static class DDLEvent extends DsEvent
      {
        private static final long serialVersionUID = 935632974994783534L;
        private DsOperation.OpType opType;
        private ObjectType objectType;
        private String objectName;
        private String ddlText;

        public DDLEvent(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText, GGTranID checkpoint)
          {
            // The object name serves as the event source and no metadata is attached, so filtering
            // relies on the DDL fields held below.
            super(objectName, checkpoint, "DDL Operation", null, 0);
            this.opType = opType;
            this.objectType = objectType;
            this.objectName = objectName;
            this.ddlText = ddlText;
          }

        @Override
        public boolean passes( DsEventFilter f )
          {
            return f.doProcess(opType, objectType, objectName, ddlText);
          }
      }

    /**
     *   Meta-Data Change Event
     */
    public static class MetaDataEvent extends DsEvent
      {
        private static final long serialVersionUID = -3650610142624096491L;

        public MetaDataEvent(TableMetaData newTableMetaData, DsMetaData src, String desc)
          {
            super(newTableMetaData, desc, src);
          }

        @Override
        public boolean passes( DsEventFilter f )
          {
            TableMetaData src = (TableMetaData)getEventSource();
            DsMetaData meta = getMetaData();
            return f.doProcess(src, meta);
          }
      }

    //------------------------------------------
    //  Event Firing
    //------------------------------------------

    /**
     * Fire the transaction begin event to the configured handlers.
     * @param tx
     * @param meta
     */
    public GGDataSource.Status fireTransactionBegin(final DsTransaction tx, final DsMetaData meta)
      {
        // With an aggregator, listener.transactionBegin is never called. The sender only forwards
        // a checkpoint the aggregator requests and maps its abend flag to ABEND, otherwise OK.
        // Clearing the flag keeps the same checkpoint from being applied again for the next
        // listener.
        Sender sender = new Sender()
        {
            @Override
            public GGDataSource.Status send(DataSourceListener listener, DsEvent evt)
            {
            if( operationAggregator != null ) {
                if( operationAggregator.shouldCheckpoint()) {
                       setTargetCheckpoint( operationAggregator.getCheckpointTranId(),true);
                       operationAggregator.setShouldCheckpoint(false);
                    }

                    if( operationAggregator.shouldAbend()) {
                        return GGDataSource.Status.ABEND;
                    } else {
                        return GGDataSource.Status.OK;
                    }
                } else {
                    return listener.transactionBegin(evt, tx);
                }
            }

        };

        //set transaction ID if target checkpointing mode.
        GGTranID checkpoint = isTargetCheckpointMode() ? tx.getTranID() : null;
        // In source mode the event has no checkpoint, so a successful begin does not move the
        // source checkpoint; in target mode it carries the transaction's own ID.
        return distributeEvent(sender, new TxEvent(tx, checkpoint, meta, "Begin transaction"));
      }

    /**
     * Fire the transaction commit event to the configured handlers.
     *
     * @param tx
     * @param meta
     */
    public GGDataSource.Status fireTransactionCommit(final DsTransaction tx, final DsMetaData meta)
      {
        Sender sender = new Sender()
        {
            @Override
            public GGDataSource.Status send(DataSourceListener listener, DsEvent evt)
                {
                if( operationAggregator != null ) {
                    if( operationAggregator.shouldCheckpoint()) {
                        setTargetCheckpoint( operationAggregator.getCheckpointTranId(),true);
                        operationAggregator.setShouldCheckpoint(false);
                    }

                    if( operationAggregator.shouldAbend()) {
                        return GGDataSource.Status.ABEND;
                    } else {
                        return GGDataSource.Status.OK;
                    }
                } else {
                    return listener.transactionCommit(evt, tx);
                }

                }

        };
        // The commit event always carries the next transaction ID. In source mode an OK or CHKPT
        // answer records it as the checkpoint; in target mode distributeEvent does not read it.
        return distributeEvent(sender, new TxEvent(tx, tx.getNextTranID(), meta, "Commit transaction"));
      }
    
    public GGDataSource.Status fireFlush()
    {
        
        GGDataSource.Status result = GGDataSource.Status.OK;
        // In source mode a flush returns OK without calling any listener or the aggregator.
        if (isTargetCheckpointMode()) {
            Sender sender = new Sender()
            {
                @Override
                public GGDataSource.Status send(DataSourceListener listener, DsEvent evt)
                {
                    if(operationAggregator != null) {
                        // The sender runs once per listener, and a DataSourceEvent passes every
                        // filter, so the aggregator is flushed once for each listener. Unlike
                        // begin and commit, the listener's own flush is still called afterwards
                        // unless the aggregator abends.
                        operationAggregator.flushMergedOperations();

                        if( operationAggregator.shouldCheckpoint()) {
                            setTargetCheckpoint( operationAggregator.getCheckpointTranId(),true);
                            operationAggregator.setShouldCheckpoint(false);
                        }

                        if( operationAggregator.shouldAbend()) {
                            return GGDataSource.Status.ABEND;
                        }
                    }

                    return listener.flush(evt);
                }
            };

            result = distributeEvent(sender, new DataSourceEvent(dataSource, "Flush"));
        }

        return result;
    }


    public void destroy(){
        if( operationAggregator != null ){
            // Throughput is reported before the aggregator is stopped. Nothing happens when no
            // aggregator was created.
            operationAggregator.reportThroughput();
            operationAggregator.stop();
        }
    }

    public void initializeOperationAggregator(){
        // The first listener with aggregation enabled and both operation mode and target
        // checkpoint mode creates the aggregator. It is bound to that listener's processOp,
        // rollAction and configured limits, and the loop then stops. An aggregating listener
        // lacking either mode throws ConfigException, unless an earlier listener has already ended
        // the loop. If the aggregator exists from an earlier call, creation is skipped without a
        // break, so the remaining listeners are still checked.
        for( DataSourceListener listener : listeners ){

            if( listener.getConfig().aggregateOperations()) {
                if (listener.isOperationMode() && listener.isTargetCheckpointMode() ) {
                    if( operationAggregator == null ) {
                        operationAggregator = new OperationAggregator(listener.getConfig(),
                                listener::processOp,
                                listener::rollAction,
                                listener.getConfig().aggregateOperationsFlushInterval(),
                                listener.getConfig().aggregateOperationsFlushCount(),
                                listener.getConfig().aggregateOperationsLRUCacheLimit(),
                                listener.getConfig().aggregateOperationsReportThroughput());
                        break;
                    }
                } else {
                    throw new ConfigException("Configuration gg.aggregate.operations is set to true. This handler also needs to enable target-controlled checkpoint mode and operation mode.");
                }
            }
        }
    }

    /**
     * Fire the operation added event to the configured handlers.
     *
     * @param tx
     * @param op
     * @param meta
     */
    public GGDataSource.Status fireOperationAdded(final DsTransaction tx, final DsOperation op, final DsMetaData meta)
      {
        Sender sender = new Sender()
          {
            @Override
            public GGDataSource.Status send(DataSourceListener listener, DsEvent evt)
              {
                if(operationAggregator !=null)
                  {
                    // New Tx and Op wrappers are built with this listener's config on every call;
                    // listener.operationAdded is not called while the aggregator exists.
                    Tx varTx = new Tx(tx, meta,listener.getConfig());
                    TableMetaData tMeta = op.getTableMetaData();
                    Op varOp = new Op(op,tMeta,listener.getConfig());
                    GGDataSource.Status ret=GGDataSource.Status.OK;
                    operationAggregator.mergeOperation(varOp, varTx);
                    if (operationAggregator.shouldCheckpoint()) {
                      setTargetCheckpoint( operationAggregator.getCheckpointTranId(), true);
                      operationAggregator.setShouldCheckpoint(false);
                    }
                    if( operationAggregator.shouldAbend()){
                      ret=GGDataSource.Status.ABEND;
                    }
                    return ret;
                  }else{
                     return listener.operationAdded(evt, tx, op);
                  }
              }
          };

        // In target mode the event carries the next operation ID. In source mode it does so only
        // for a truncate, whose OK answer then records that position. Other source-mode operations
        // carry null, so the source checkpoint advances at commit instead.
        GGTranID checkpoint = (!isTargetCheckpointMode() && !op.getOperationType().isTruncate()) ? null : op.getNextOpTranID();
        return distributeEvent(sender, new OpEvent(op, checkpoint, meta, "Add operation"));
      }

    /**
     * Fire the rollback event to the configured handlers.
     *
     * @param tx
     * @param meta
     */
    public GGDataSource.Status fireRollback(final DsTransaction tx, final DsMetaData meta)
      {
        Sender sender = new Sender()
        {
            @Override
            public GGDataSource.Status send(DataSourceListener listener, DsEvent evt)
            {
                GGDataSource.Status status = GGDataSource.Status.OK;
                if( operationAggregator != null ) {
                    // Merged operations are flushed before the listener hears of the rollback.
                    operationAggregator.flushMergedOperations();

                    if( operationAggregator.shouldCheckpoint()) {
                        setTargetCheckpoint( operationAggregator.getCheckpointTranId(),true);
                        operationAggregator.setShouldCheckpoint(false);
                    }
                    if( operationAggregator.shouldAbend()) {
                      status = GGDataSource.Status.ABEND;
                    }
                }
              // The listener is told about the rollback even when the aggregator has signalled an
              // abend. An abend it returns is passed on.
              if (listener.transactionRollback(evt, tx) == GGDataSource.Status.ABEND)
                  status = GGDataSource.Status.ABEND;
                return status;
            }
        };

        // A null checkpoint means a rollback never moves the source checkpoint.
        return distributeEvent(sender, new TxEvent(tx, null, meta, "Rollback"));
      }

    /**
     * Fire the meta-data changed event to the configured handlers.
     *
     * @param allMetaData
     * @param newTableMetaData
     */
    public GGDataSource.Status fireMetaDataChanged(final DsMetaData allMetaData, final TableMetaData newTableMetaData)
      {
        Sender sender = new Sender()
        {
            @Override
            public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) 
            {
                // The aggregator is not consulted for metadata changes, so these reach the
                // listener even while aggregation is active.
                return listener.metaDataChanged(evt, allMetaData);
            }
        };

        return distributeEvent(sender, new MetaDataEvent(newTableMetaData, allMetaData, "Update metadata"));
      }

    /**
     * Fire the ddl operation event to the configured handlers.
     *
     * @param opType
     * @param objectType
     * @param objectName
     * @param ddlText
     * @param nextPos
     */
    public GGDataSource.Status fireDDLOperation(final DsOperation.OpType opType, final ObjectType objectType, final String objectName, final String ddlText, final GGTranID nextPos)
      {
        Sender sender = new Sender()
        {
            @Override
            public GGDataSource.Status send(DataSourceListener listener, DsEvent evt)
                {
                if( operationAggregator != null ) {
                    // The aggregator is flushed before the DDL reaches the listener. If it abends,
                    // the listener's ddlOperation is skipped.
                    operationAggregator.flushMergedOperations();

                    if( operationAggregator.shouldCheckpoint()) {
                        setTargetCheckpoint( operationAggregator.getCheckpointTranId(),true);
                        operationAggregator.setShouldCheckpoint(false);
                    }

                    if( operationAggregator.shouldAbend()) {
                        return GGDataSource.Status.ABEND;
                    }
                }
                    return listener.ddlOperation(opType, objectType, objectName, ddlText);
                }
        };

        // nextPos becomes the event checkpoint, which an OK or CHKPT answer records in source
        // mode.
        return distributeEvent(sender, new DDLEvent(opType, objectType, objectName, ddlText, nextPos));
      }

    //----------------------------------------------
    //  CHECKPOINT MANAGEMENT
    //----------------------------------------------

    public void setTargetCheckpoint(GGTranID tranID, boolean updateNow)
    {
        // Every call made within this class passes updateNow as true.
        dataSource.setAsyncCheckpoint(tranID,updateNow);
    }

    public void setTargetCheckpoint(GGTranID tranID)
      {
        // Records the position with updateNow false; nothing in this class calls this overload.
        dataSource.setAsyncCheckpoint(tranID,false);
      }

    //-----------------------------------------
    //  Getters and Setters
    //-----------------------------------------

    /**
     * Set the checkpoint mode to target if true, source otherwise.
     * @param targetCheckpointMode
     */
    public void setTargetCheckpointMode(boolean targetCheckpointMode)
      {
        // Only events fired afterwards are affected. The begin, operation and flush methods read
        // the flag when they build their event, and distributeEvent reads it again when
        // dispatching.
        this.targetCheckpointMode = targetCheckpointMode;
      }

    /**
     * Does the data source use the target checkpoint mode?
     *
     * @return mode
     */
    public boolean isTargetCheckpointMode()
      {
        return targetCheckpointMode;
      }
  }
