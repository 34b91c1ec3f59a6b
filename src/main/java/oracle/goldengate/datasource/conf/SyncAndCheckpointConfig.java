package oracle.goldengate.datasource.conf;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.GGConfig;
import oracle.goldengate.userexit.callback.UserExitConfig;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Units;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for managing configuration for checkpointing.
 * <p>
 * The primary function of this class is associating an instance of GGConfig to
 * the configuration settings specified in DataSourceConfig.
 */

public class SyncAndCheckpointConfig
{
    
    private static final Logger logger = LoggerFactory.getLogger(SyncAndCheckpointConfig.class);
    private final long syncpointTime;
    private final int syncpointCount;
    private final PropertyOption.SyncPointTimerOption syncPointTimerOption;
    private final PropertyOption.CheckPointOption checkPointOption;
    private final String checkPointImpl;
    private GGConfig internalCkptMgr;
    private final Boolean no_chkpt;

    // ------------------------------------------------------------------
    //           APIS
    // ------------------------------------------------------------------

    /**
     * Return a readable representation of this config instance.
     * @return string description of SyncAndCheckpointConfig
     */
    @Override
    public String toString() {
        final String s = getClass().getSimpleName() +
            ": {" +
            "syncPointTimerOption=" + syncPointTimerOption + ", " +
            "checkPointOption=" + checkPointOption + " (custom checkPointImpl? " + checkPointImpl + ", " +
            "checkPtMgr=" + internalCkptMgr + "), " +
            "syncpointCount=" + syncpointCount + ", " +
            "syncpointTime=" + syncpointTime+ ", " +
            "no_chkpt? " + no_chkpt +
            "}";
        return s;
    }

    public SyncAndCheckpointConfig(DataSourceConfig c) {

        // conversions into members
        // grab value for SYNCPOINT_TIMER_IMPL; set default if not present
        final String implStr = c.getProperty(PropertyOption.Prop.SYNCPOINT_TIMER_IMPL);
        // An absent or unlisted timer option falls back to on_event; an unknown name never reaches
        // valueOf, so only a name that passes isValid is converted.
        final PropertyOption.SyncPointTimerOption opt =
            PropertyOption.Prop.SYNCPOINT_TIMER_IMPL.isValid(implStr)
                ? PropertyOption.SyncPointTimerOption.valueOf(implStr)
                : PropertyOption.SyncPointTimerOption.on_event;
        // Both branches above yield a non-null value, so this check and the fallback below never
        // change the outcome.
        if (opt == null) {
            throw new ConfigException("Checkpoint option should not be null: " +
                                      PropertyOption.Prop.SYNCPOINT_TIMER_IMPL.getKey() + " = "
                                      + "{ "
                                      + Convert.listToString(PropertyOption.Prop.SYNCPOINT_TIMER_IMPL.getOptions())
                                      + " } "
            );
        }
        this.syncPointTimerOption = opt != null
                                    ? opt
                                    : PropertyOption.SyncPointTimerOption.on_event
            ;

        final long t = Convert.parseTime(c.getProperty(PropertyOption.Prop.SYNCPOINT_TIMER), Units.TIME.ms);
        // Negative parsed times are clamped to 0, so the getter never returns a negative interval.
        this.syncpointTime = Math.max(0, t);

        logger.debug("set syncpoint timer to: " +
                     "time=" + Convert.formatElapsedTime(this.syncpointTime) + " " +
                     "(method=" + this.syncPointTimerOption + ") "
        );
        // Only checked when assertions are enabled; after the clamp above the time cannot be -1.
        assert (this.syncpointTime != -1
                &&
                this.syncPointTimerOption != null);

        this.syncpointCount = c.getIntProperty(PropertyOption.Prop.SYNCPOINT_OP_COUNT);

        // parseBoolean yields false for null or any text other than "true" (case-insensitive), so
        // an absent property leaves checkpointing on.
        this.no_chkpt = Boolean.parseBoolean(c.getProperty(PropertyOption.Prop.UE_DISABLE_CHECKPOINT_FILE));
        logger.debug("disable checkpoint file? " +
                     this.no_chkpt + " ("
                     + c.getProperty(PropertyOption.Prop.UE_DISABLE_CHECKPOINT_FILE) +
                     ")");

        // getting checkpointing stuff
        String modeStr = c.getProperty(PropertyOption.Prop.CHECKPOINT_MODE);
        PropertyOption.CheckPointOption modeOpt = PropertyOption.CheckPointOption.unset;
        // The disable flag takes precedence: any CHECKPOINT_MODE value is ignored once the
        // checkpoint file is disabled.
        if (no_chkpt) {
            // if checkpoint file disabled, force mode to none, ignoring any option set properties
            modeOpt = PropertyOption.CheckPointOption.none;
            logger.debug("explicitly disabling checkpointing; " +
                         PropertyOption.Prop.UE_DISABLE_CHECKPOINT_FILE.getKey() +
                         " is set to " + no_chkpt);
        } else if ( modeStr == null
                    || "".equals(modeStr) ) {
            modeOpt = PropertyOption.CheckPointOption.unset;
            logger.debug("Checkpoint mode unset, using default: " +
                         PropertyOption.Prop.CHECKPOINT_MODE + "=" + modeOpt);
        } else if (PropertyOption.Prop.CHECKPOINT_MODE.isValid(modeStr)) {
            // Mode 'java' given with no class name is replaced below by the default implementation
            // name, so checkPointImpl is non-null for it.
            modeOpt = PropertyOption.CheckPointOption.valueOf(modeStr);
            logger.debug("Checkpoint mode is set: " +
                         PropertyOption.Prop.CHECKPOINT_MODE + "=" + modeOpt);
            // mode 'java' without a class name uses the default implementation
            if (modeOpt == PropertyOption.CheckPointOption.java) {
                modeStr = PropertyOption.CheckPointOption.getDefaultImpl();
            }
        } else {
            // use custom Java implementation
            modeOpt = PropertyOption.CheckPointOption.java;
            logger.debug("Using custom Java checkpoint implementation: " +
                         PropertyOption.Prop.CHECKPOINT_MODE + "=" + modeOpt + ", " +
                         "implementation=" +
                         "\"" + modeStr + "\"");
        }
        this.checkPointOption = modeOpt;
        // checkPointImpl is set only for the java mode; every other mode keeps it null.
        this.checkPointImpl = checkPointOption == PropertyOption.CheckPointOption.java ? modeStr : null;
        logger.debug("Set checkpoint mode: " +
                     PropertyOption.Prop.CHECKPOINT_MODE.getKey() +
                     "=" + checkPointOption +
                     (checkPointOption == PropertyOption.CheckPointOption.java
                      ? " (Implementation: "
                      + checkPointImpl
                      + ")"
                      : ""
                     )
        );

    }

    /**
     * How often to perform syncpoint timer stuff, in milliseconds.
     * @return Number of milliseconds between syncpoint timer calls.
     */
    public synchronized long getSyncpointTime() {
        return syncpointTime;
    }

    /**
     * This setting should be used to control how the syncpoint timer is invoked.
     * @return option for timer interval
     */
    public synchronized PropertyOption.SyncPointTimerOption getSyncPointTimerOption() {
        return syncPointTimerOption;
    }

    /**
     * Return the Java Object representing checkpointing configuration provided by user. When
     * applicable, this setting should be used to disable checkpointing at the level of the Java
     * interface.  If native 'C' implementation of checkpointing is in use, it may still be
     * written from the underlying C interface (but is not otherwise associated with the data
     * itself).
     *
     * @return an instance of a concrete GGConfig implementation representing user-specified configuration
     */
    public synchronized GGConfig getGGConfigMgr() {
        // return this instance if already created
        if (internalCkptMgr != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("returning existing checkpoint mgr: " +
                             internalCkptMgr);
            }
            return internalCkptMgr;
        }
        final String options = Convert.listToString(PropertyOption.Prop.CHECKPOINT_MODE.getOptions());
        final String setting = PropertyOption.Prop.CHECKPOINT_MODE.getKey() + "=" + checkPointOption;
        final String info = setting + " (valid options= " + options + ")";

        // resolve the checkpoint implementation for the configured mode
        switch(checkPointOption) {
        case java:
            if (checkPointImpl == null) {
                throw new ConfigException(
                    "Checkpointing implementation is specified as custom Java class, " +
                    "but actual implementation is unset. " +
                    info
                );
            }
            logger.info("Creating custom implementation for checkpointing from Java app: " +
                        checkPointImpl + " (" + info + ")");
            // new instance, may throw an exception
            internalCkptMgr = (GGConfig) Util.newInstance(checkPointImpl);
            logger.debug("Created custom implementation for checkpointing in Java app: " + internalCkptMgr);
            break;
        // none deliberately falls into external so both get the no-op manager.
        case none:
            logger.debug("Checkpointing explicitly disabled. The Java app will not update a checkpoint: " +
                         setting);
            // fall through to external handling
        case external:
            logger.info("Checkpointing handled external to the Java application. " +
                        "(If used, the 'C' User-Exit may checkpoint.) " +
                        info
            );
            // dummy mgr; pass all operations on this mgr (no exception)
            internalCkptMgr = new GGConfig() {
                {
                    logger.debug("creating dummy checkpointing implementation (" + info + ")");
                }

                @Override
                public void setProperty(String key, String value) {
                    logger.debug("call to set checkpoint property (ignoring; " +
                                 setting + "), " +
                                 "key=" + key + ", value='" + value + "'");
                }

                @Override
                public int setCheckpoint(long seqno, long rba, boolean adpLag) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("call to update checkpoint (ignoring; " +
                                     setting + "), " +
                                     "seqno=" + seqno + ", rba=" + rba + ", adpLag=" + adpLag);
                    }
                    return 0;
                }
            };
            break;
        // unset deliberately falls into java2cuserexit, making the native UserExitConfig the
        // default.
        case unset:
            logger.debug("No implementation of checkpointing interface specified, using default: " + info);
            // default behavior is the native checkpoint mgr
        case java2cuserexit:
            logger.debug("Using native checkpointing implementation: UserExit native C/JNI API: " + info);
            internalCkptMgr = new UserExitConfig();
            break;
        // Reached only if a new option is added to the enum without a case here.
        default:
            final String s = "Unknown checkpointing configuration: " + info;
            logger.error(s);
            throw new ConfigException(s);
        }

        return internalCkptMgr;

    }

    /**
     * When the Java UserExit supports transaction-level checkpointing using a syncpoint method, this
     *  method provides a mechanism for configuring operation-level syncpointing. The value of this
     *  parameter refers to the number of operations to be processed between checkpoints.
     *
     * @return int representating number of operations to process between syncpoints
     */
    public int getSyncpointOpCount() {
        return syncpointCount;
    }

}
