/*
 * Implements the configuration callbacks as native methods, so checkpoint and property calls are
 * carried out by code bound through JNI rather than in Java.
 */
package oracle.goldengate.userexit.callback;

import java.io.Serializable;

import oracle.goldengate.datasource.GGConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserExitConfig implements GGConfig, Serializable {

    private final static Logger logger = LoggerFactory.getLogger(UserExitConfig.class);

    /**
     * The int result is returned straight from the native side, with no checks in Java.
     */
    @Override
    public native int setCheckpoint(long seqno, long rba, boolean adpLag);

    @Override
    public native void setProperty(String propertyName, String propValue);
}
