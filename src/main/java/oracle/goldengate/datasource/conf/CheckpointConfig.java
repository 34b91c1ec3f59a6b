package oracle.goldengate.datasource.conf;

import java.io.Serializable;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.GGConfig;
import oracle.goldengate.userexit.callback.UserExitConfig;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses how checkpoints are kept for the Java application and lazily builds the matching
 * GGConfig manager; the mode and class name are fixed at construction, the manager is created on
 * first request.
 */
public class CheckpointConfig implements Serializable
{
    private static final Logger logger =
            LoggerFactory.getLogger(CheckpointConfig.class);
    private final PropertyOption.CheckPointOption checkPointOption;
    private final String checkPointImpl;
    private GGConfig internalCkptMgr;
    private final Boolean no_chkpt;

    @Override
    public String toString() {
        String s = getClass().getSimpleName()
                + ": {checkPointOption=" + checkPointOption
                + " (custom checkPointImpl? " + checkPointImpl + ", checkPtMgr=" + internalCkptMgr
                + "), no_chkpt? " + no_chkpt
                + "}";
        return s;
    }

    /**
     * Create and set up a checkpoint configuration from the given properties.
     * The resulting modes are:
     *
     *  none:     checkpointing is disabled in the Java application;
     *            a dummy implementation is used.
     *  external: checkpointing is left outside the Java application,
     *            for example to the "C" User Exit; a dummy implementation is used.
     *  unset / java2cuserexit:
     *            the native User Exit checkpointing API is used.
     *  java:     the named class (or the default implementation) is instantiated.
     *            Any value that is not a known mode is taken as the classname
     *            of a custom Java implementation.
     *
     * @param c The DataSourceConfig to read
     */
    public CheckpointConfig(DataSourceConfig c)
    {
        // Any value other than "true" (ignoring case), including null, parses to false, so
        // checkpointing stays enabled unless this flag is set explicitly.
        no_chkpt = Boolean.parseBoolean(c.getProperty(PropertyOption.Prop.UE_DISABLE_CHECKPOINT_FILE));
        logger.debug("disable checkpoint file? " + no_chkpt
                + " (" + c.getProperty(PropertyOption.Prop.UE_DISABLE_CHECKPOINT_FILE)
                + ")");
        String modeStr = c.getProperty(PropertyOption.Prop.CHECKPOINT_MODE);
        PropertyOption.CheckPointOption modeOpt = PropertyOption.CheckPointOption.unset;

        // The disable flag wins over any checkpoint mode that is also set.
        if (no_chkpt) {
            modeOpt = PropertyOption.CheckPointOption.none;
            logger.debug("explicitly disabling checkpointing; "
                    + PropertyOption.Prop.UE_DISABLE_CHECKPOINT_FILE.getKey()
                    + " is set to " + no_chkpt);
        } else if (modeStr == null || "".equals(modeStr)) {
            modeOpt = PropertyOption.CheckPointOption.unset;
            logger.debug("Checkpoint mode unset, using default: " + PropertyOption.Prop.CHECKPOINT_MODE
                    + "=" + modeOpt);
        } else if (PropertyOption.Prop.CHECKPOINT_MODE.isValid(modeStr)) {
            // valueOf is case sensitive and throws on an unknown name, so this relies on isValid
            // accepting exactly the enum constant names.
            modeOpt = PropertyOption.CheckPointOption.valueOf(modeStr);
            logger.debug("Checkpoint mode is set: "
                    + PropertyOption.Prop.CHECKPOINT_MODE + "=" + modeOpt);
            // "java" without a classname: use the default implementation.
            if (modeOpt == PropertyOption.CheckPointOption.java) {
                // After this, modeStr holds the default class name rather than the literal "java",
                // so the later assignment to checkPointImpl picks up that class.
                modeStr = PropertyOption.CheckPointOption.getDefaultImpl();
            }
        } else {
            // Not a known mode: take the value as the classname of a custom implementation.
            modeOpt = PropertyOption.CheckPointOption.java;
            logger.debug("Using custom Java checkpoint implementation: "
                    + PropertyOption.Prop.CHECKPOINT_MODE
                    + "=" + modeOpt
                    + ", implementation=\"" + modeStr + "\"");
        }
        checkPointOption = modeOpt;
        // The implementation name is kept only in java mode; for every other mode it is null,
        // which the java case in getGGConfigMgr checks for.
        checkPointImpl = (checkPointOption == PropertyOption.CheckPointOption.java
                ? modeStr : null);
        logger.debug("Set checkpoint mode: " + PropertyOption.Prop.CHECKPOINT_MODE.getKey()
                + "=" + checkPointOption
                + ((checkPointOption == PropertyOption.CheckPointOption.java)
                ? " (Implementation: " + checkPointImpl + ")" : ""));
    }

    /**
     * Get or return existing checkpoint config. This will create the config on
     * first access, resulting in a dummy or native implementation, or a custom
     * checkpoint implementation (providing a Java application-side checkpoint)
     * when specified in the property {@linkplain PropertyOption.Prop#CHECKPOINT_MODE}.
     *
     * @return The GGConfig implementation appropriate for the
     * checkpoint type configured during initialization,
     * which may be a dummy implementation.
     * @throws ConfigException An internal configuration error.
     */
    public synchronized GGConfig getGGConfigMgr() {
        // Synchronized so concurrent callers share one manager instead of each creating its own.
        if (internalCkptMgr != null) {
            if (logger.isDebugEnabled())
                logger.debug("returning existing checkpoint mgr: " + internalCkptMgr);
            return internalCkptMgr;
        }

        String options = Convert.listToString(PropertyOption.Prop.CHECKPOINT_MODE.getOptions());
        // full property setting, e.g. <key>=java
        String setting = PropertyOption.Prop.CHECKPOINT_MODE.getKey() + "=" + checkPointOption;
        // the setting followed by the valid options
        final String info = setting + " (valid options= " + options + ")";

        // Case order matters: unset deliberately falls into java2cuserexit, and none falls into
        // external, so each pair shares one implementation.
        switch (checkPointOption) {
            case unset:
                logger.debug("No implementation of checkpointing interface specified, "
                        + "using default: " + info);
                // falls through to the native implementation
            case java2cuserexit:
                logger.debug("Using native checkpointing implementation: UserExit native C/JNI API: " + info);
                internalCkptMgr = new UserExitConfig();
                break;

            // these will use a dummy internal implementation
            case none:
                // No break here on purpose; the dummy manager is built by the external case below.
                logger.debug("Checkpointing explicitly disabled. The Java app will not update a checkpoint: " + setting);
            case external:
                logger.info("Checkpointing handled external to the Java application. " +
                        "(If used, the 'C' User-Exit may checkpoint.) "
                        + info);
                // This dummy ignores property and checkpoint updates, logging them at debug level
                // only, and always reports 0 from setCheckpoint.
                internalCkptMgr = new GGConfig() {
                    {
                        logger.debug("creating dummy checkpointing implementation (" + info + ")");
                    }

                    @Override
                    public void setProperty(String key, String value) {
                        logger.debug("call to set checkpoint property (ignoring; "
                                + setting + "), key=" + key + ", value='" + value + "'");
                    }

                    @Override
                    public int setCheckpoint(long seqno, long rba, boolean adpLag) {
                        if (logger.isDebugEnabled()) logger.debug("call to update checkpoint (ignoring; "
                                + setting + "), seqno=" + seqno + ", rba=" + rba + ", adpLag=" + adpLag);
                        return 0;
                    }
                };
                break;

            case java:
                // Reached when the mode is java but no class name was kept; the constructor
                // normally supplies the default class, so this guards any other path.
                if (checkPointImpl == null) {
                    throw new ConfigException("Checkpointing implementation is specified as custom Java class, "
                            + "but actual implementation is unset. " + info);
                }
                logger.info("Creating custom implementation for checkpointing from Java app: "
                        + checkPointImpl + " (" + info + ")");
                // The class needs a no-argument constructor, and it must implement GGConfig or
                // this cast throws ClassCastException.
                internalCkptMgr = (GGConfig) Util.newInstance(checkPointImpl);
                logger.debug("Created custom implementation for checkpointing in Java app: "
                        + internalCkptMgr);
                break;

            // Only reachable if a new CheckPointOption value is added without a case here.
            default:
                String s = "Unknown checkpointing configuration: " + info;
                logger.error(s);
                throw new ConfigException(s);
        }
        return internalCkptMgr;
    }
}
