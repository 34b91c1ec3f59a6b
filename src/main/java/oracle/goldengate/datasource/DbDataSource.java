/*
 * Exposes the JDBC URL, user and password of a database data source by reading them from the
 * metadata held by the parent class. Live instances are tracked in one counter shared by the
 * class: the constructor increments it, and close decrements it after the parent has closed. start
 * only logs that the source is ready, and suspend and resume throw UnsupportedOperationException.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DbDataSourceMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbDataSource extends AbstractDataSource {
	private static final Logger logger = LoggerFactory.getLogger(DbDataSource.class); 
	private static final InstanceCounter counter = new InstanceCounter(1, DbDataSource.class); 

	public DbDataSource(DataSourceConfig conf, DsMetaData meta) {
		super(conf, meta);
		counter.increment();
	}
	
	/**
	 * The metadata must be a DbDataSourceMetaData; any other DsMetaData makes each getter below
	 * throw ClassCastException.
	 */
	private DbDataSourceMetaData getMyMeta() {
		return (DbDataSourceMetaData) super.getMetaData();
	}

	public String getJdbcURL() {
		return getMyMeta().getJdbcURL();
	}

	public String getDbUser() {
		return getMyMeta().getDbUser();
	}

	public String getDbPassword() {
		return getMyMeta().getDbPassword();
	}

	@Override
	public void close() {
		super.close();
		logger.debug("Closing the DbDataSource, " + this.getName());
		counter.decrement();
	}

	@Override
	public void start() {
		logger.info("DB data source ready to process data.");
	}

	@Override
	public void suspend() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void resume() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
