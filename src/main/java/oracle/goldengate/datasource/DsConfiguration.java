/*
 * Declares the settings a data source reads at run time. These cover where metadata and source
 * definitions come from; the install, data, definition and parameter directories; trail and file
 * names; handler and source lists; operation buffering; date formatting; message id and receive
 * timeout; raw properties; and operation aggregation limits. It declares only accessors and
 * setters, leaving defaults and parsing to the implementing class.
 */
package oracle.goldengate.datasource;

import java.io.File;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.conf.DsSource;
import oracle.goldengate.datasource.conf.MetaDataSrc;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.format.GGDateFormat;
import oracle.goldengate.util.VersionInfo;

public interface DsConfiguration {
	/**
	 * Being negative, it lies outside any real count of operations, so it can stand for buffering
	 * all of them in setBufferOps and getBufferOps.
	 */
	public static final int BUFFER_ALL = -1;
	
	File getSourceDefsFile();


	void setSourceDefsFile(String sourceDefFileName);


	void setMetaDataSource(String metaDataSource);


	MetaDataSrc getMetaDataSource();

	
	boolean isMetaDataFrom(MetaDataSrc source); 
	
	
	boolean isMetaDataFromSourceDefs();

	
	String getInstallDir();

	
	void setGGInstallDir(String ggInstallDir);

	
	String getFormatterClass();

	
	void setFormatterClass(String formatterClass);

	
	void setTrailPrefix(String trailPrefix);

	
	String getTrailPrefix();

	
	File getDataDirectory();

	
	void setDataDirectory(File dataDir);

	
	File getDefDirectory();

	
	File getPrmDirectory();

	
	String getInputFilename();

	
	String getOutputFilename();

	
	void setOutputFilename(String fileName);

	
	List<String> getHandlerList();

	
	public List<DsSource.Sources> getSources();

	
	GGConfig getGGConfigMgr();

	
	boolean isAutoCommit();

	
	void setBufferOps(int bufferOps);

	
	int getBufferOps();

	
	boolean isBufferTxEnabled();

	
	String resetHandlerList();

	
	GGDateFormat getDateFormatter();

	
	boolean useFormattedDateColumn();

	
	void setDateParser(String dateParser);

	
	void setDateFormat(String dateFormat);

	
	PropertyOption.MsgIdType getMsgIdType();

	
	String getMsgIdHeaderKey();

	
	String getReportSchedule();

	
	long getMsgReceiveTimeout();

	
	Properties getProperties();

	
	String setProperty(String key, String value);

	
	boolean isNopMode();
	
	
	void refreshProperties();

	
	VersionInfo getVersionInfo();

	
	boolean aggregateOperations();

	
	long aggregateOperationsFlushInterval();

	
	long aggregateOperationsFlushCount();

	
	long aggregateOperationsLRUCacheLimit();

	
	boolean aggregateOperationsReportThroughput();

}
