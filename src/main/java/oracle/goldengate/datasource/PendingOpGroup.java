package oracle.goldengate.datasource;

import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks a pending group of operations and decides, based on operation count
 * and elapsed time without activity, when the group is ready to checkpoint.
 */
public final class PendingOpGroup
{
    private static final Logger logger = LoggerFactory.getLogger(PendingOpGroup.class);

    /**
     * Starts the quiet-time clock when the object is created, so the first group is measured from
     * construction.
     */
    private long timeAtLastPoll_nano = getCurrentTimerValue_nano();
    private boolean readyToCheckpoint = false;
    private final int opGroupMaxSize;
    /**
     * Updated with every recorded operation and never cleared by resetPendingOpGroup.
     */
    private GGTranID currentCheckpoint = null; // Most recent sequenceNumber/RBA seen
    private int pendingOps = 0;

    /**
     * <p/> The maximum amount of time, in milliseconds, to elapse without operations
     * before the operation group is ready to checkpoint.
     * <p/> A value of zero (0) or less disables the timer.
     */
    private final long opGroupMaxTimeMS;
    private final ActivityMonitor activityMonitor;
    private final boolean syncPointsEnabled;
    private GGTranID currGrpChkpt = null; // GGTranID of the current group checkpoint

    /**
     * Watches the shared statistics so the time limit counts quiet time rather than time since the
     * group began.
     */
    private static class ActivityMonitor
    {
        private final DataSourceStats stats;
        private long lastOpCnt = 0L;

        public ActivityMonitor(DataSourceStats stats)
        {
            this.stats = stats;
            lastOpCnt = stats.getOpRecv();
        }

        /**
         * Activity means the source's received-operation count has grown past the baseline taken
         * at construction or the last reset.
         */
        public synchronized boolean hasActivity()
        {
            return lastOpCnt < stats.getOpRecv();
        }

        public synchronized boolean hasNoActivity()
        {
            return !hasActivity();
        }

        public synchronized void reset()
        {
            lastOpCnt = stats.getOpRecv();
        }
    }

    /**
     * Constructs a new PendingOpGroup.
     */
    public PendingOpGroup(DataSourceStats stats, int maxOpCount, long maxElapsedTimeMS)
    {
        this.activityMonitor = new ActivityMonitor(stats);
        this.opGroupMaxSize = maxOpCount;
        this.opGroupMaxTimeMS = maxElapsedTimeMS;
        // Syncpoints count as enabled when either limit is positive; with both at zero or below,
        // neither readiness branch can fire.
        this.syncPointsEnabled = (maxOpCount > 0) || (maxElapsedTimeMS > 0);
        logger.debug("Syncpoints enabled? " + this.syncPointsEnabled
                + ".  Max syncpoint operations: " + this.opGroupMaxSize
                + ", max elapsed time: "
                + Convert.formatElapsedTime(this.opGroupMaxTimeMS));
    }

    @Override
    public String toString()
    {
        return "pendingOps=" + this.pendingOps
                + ", groupSize=" + this.opGroupMaxSize
                + ", timer=" + Convert.formatElapsedTime(this.opGroupMaxTimeMS);
    }

    private static final long getCurrentTimerValue_nano()
    {
        final long nanos = System.nanoTime();
        if (logger.isTraceEnabled())
            logger.trace("init checkpoint timer (nanosecs): "
                    + Convert.formatElapsedTime(Convert.toMillis(nanos)));
        return nanos;
    }

    /**
     * This is the checkpoint mark for the most recently consumed operation.
     *
     * @return the most recently seen checkpoint (not necessarily flushed yet);
     * may be null.
     */
    public synchronized GGTranID getCurrentCheckpoint()
    {
        return this.currentCheckpoint;
    }

    /**
     * Reset all things that are tracked within the context of a pending group of
     * operations.
     */
    public final synchronized void resetPendingOpGroup()
    {
        // All four counters must be cleared together; a stale activity baseline or timer start
        // would make the time branch fire early or never.
        this.pendingOps = 0;
        resetElapsedTime();
        this.activityMonitor.reset();
        setReadyToCheckpoint(false);
    }

    /**
     * @return the number of operations pending since the last group checkpoint
     * operation.
     */
    public synchronized int getPendingOpGroupCount()
    {
        return this.pendingOps;
    }

    /**
     * Based on System.nanoTime, so the elapsed time is unaffected by wall-clock changes.
     */
    private long getElapsedTimeMS()
    {
        return Convert.toMillis(System.nanoTime() - this.timeAtLastPoll_nano);
    }

    private void resetElapsedTime()
    {
        this.timeAtLastPoll_nano = getCurrentTimerValue_nano();
    }

    private String getElapsedTimeStr()
    {
        return Convert.formatElapsedTime(getElapsedTimeMS());
    }

    /**
     * @return {@code true} if this pending group has been marked as ready to
     * checkpoint.
     */
    private synchronized boolean isReadyToCheckpoint()
    {
        return this.readyToCheckpoint;
    }

    /**
     * Sets the boolean value of whether this pending group is ready to checkpoint.
     * @param ready a new boolean-ready-to-checkpoint value.
     */
    private synchronized void setReadyToCheckpoint(boolean ready)
    {
        this.readyToCheckpoint = ready;
        if (logger.isTraceEnabled())
            logger.trace(
                    "setting readyToCheckpoint=" + this.readyToCheckpoint
                            + ", pending mark=" + this.currentCheckpoint
                            + ", " + "based on elapsed time=" + getElapsedTimeStr()
                            + ", " + "opCount=" + this.pendingOps
                            + " (of max=" + this.opGroupMaxSize + ") "
                            + "activity? " + this.activityMonitor.hasActivity());
    }

    public synchronized boolean updateCheckpointReadyStatus(GGTranID id)
    {
        // The count is raised before the readiness check, so the operation that reaches
        // opGroupMaxSize makes this call return true.
        this.pendingOps++;
        this.currentCheckpoint = id;
        // id is dereferenced here only when trace logging is on, so a null id fails only in that
        // case.
        if (logger.isTraceEnabled())
            logger.trace(
                    "recording current SeqNo/RBA for future checkpoint: "
                            + "seqNo=" + id.getSeqNo()
                            + ", " + "RBA=" + id.getRBA()
                            + ", " + "pendingOps=" + this.pendingOps
                            + " of max=" + this.opGroupMaxSize
                            + ", " + "elapsedTime=" + getElapsedTimeStr());
        return updateCheckpointReadyStatus();
    }

    public synchronized void setCurrGrpChkpt(long seqNo, long rba)
    {
        this.currGrpChkpt = GGTranID.getID(seqNo, rba);
    }

    /**
     * @return SeqNo/RBA that represents the CURRENT group checkpoint.
     */
    public GGTranID getCurrentGroupCheckpoint()
    {
        return this.currGrpChkpt;
    }

    public synchronized boolean updateCheckpointReadyStatus()
    {
        /* The group is ready to checkpoint when the pending operation count reaches the
        maximum group size, or when the timer is enabled, no new operations have arrived
        and the elapsed time exceeds the maximum group time.
        */
        final boolean wasReady = isReadyToCheckpoint();

        // The size limit is checked first, so a full group becomes ready even while operations are
        // still arriving; the timer branch only fires after a quiet period.
        if ((this.opGroupMaxSize > 0) && (this.pendingOps >= this.opGroupMaxSize))
            setReadyToCheckpoint(true);
        else if ((this.opGroupMaxTimeMS > 0)
                && this.activityMonitor.hasNoActivity()
                && (getElapsedTimeMS() > this.opGroupMaxTimeMS))
            setReadyToCheckpoint(true);
        else if (this.activityMonitor.hasActivity()) {
            // New operations restart the quiet time from this poll.
            this.activityMonitor.reset();
            resetElapsedTime();
        }

        // Neither branch ever sets the flag back to false, so once ready the group stays ready
        // until resetPendingOpGroup is called.
        final boolean ready = isReadyToCheckpoint();
        if (logger.isDebugEnabled())
            logger.debug("now ready to checkpoint? "
                    + ready + " (was ready? " + wasReady + ")"
                    + ": {" + this + "}");
        return ready;
    }

}
