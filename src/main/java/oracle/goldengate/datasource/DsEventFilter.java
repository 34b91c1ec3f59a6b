/*
 * Declares a filter over data source events. init receives the configuration; each doProcess
 * overload decides whether a transaction, operation, table metadata or object event with SQL
 * passes; and destroy ends the filter's use.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

public interface DsEventFilter {	
	public void init(DsConfiguration conf);
	
	
	public boolean doProcess(DsTransaction tx, DsMetaData dsMetaData);
	
	
	public boolean doProcess(DsOperation op, DsMetaData dsMetaData);
	
	
	public boolean doProcess(TableMetaData tableMetaData, DsMetaData dsMetaData);

	
	public boolean doProcess(DsOperation.OpType opType, ObjectType objectType, String qualObjectName, String sql);
	
	
	public void destroy();
}
