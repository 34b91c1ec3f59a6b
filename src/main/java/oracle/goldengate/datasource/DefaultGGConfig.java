/*
 * Implements GGConfig without native calls. setProperty only logs the key and value at debug
 * level. setCheckpoint keeps the last seqno and rba in fields that start at -1, and it always
 * returns 0.
 */
package oracle.goldengate.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGGConfig implements GGConfig {
	private static final Logger logger = LoggerFactory.getLogger(DefaultGGConfig.class); 
	
	private long seqno = -1;
	private long rba = -1;
	
	public DefaultGGConfig() {
	}

	@Override
	public void setProperty(String key, String value){
		if (logger.isDebugEnabled())
			logger.debug("setting property: key=\"" + key + "\", value=\"" + value + "\"");
	}
	
	@Override
	public int setCheckpoint(long seqno, long rba, boolean adpLag) {
		this.seqno = seqno;
		this.rba = rba;
		if (logger.isDebugEnabled())
			logger.debug("set checkpoint: seqno=" + seqno + ", rba=" + rba);
		return 0;
	}
	
	@Override
	public String toString() {
		return "Default config manager (no native calls)";
	}
}
