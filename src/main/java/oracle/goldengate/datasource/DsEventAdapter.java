/*
 * Implements DsEventFilter with init and destroy doing nothing and every doProcess overload
 * returning true. It therefore accepts all transactions, operations, table metadata and object
 * events that carry SQL, and a subclass overrides only the checks it needs.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

public class DsEventAdapter implements DsEventFilter {

	@Override
	public void init(DsConfiguration conf) {
	}


	@Override
	public boolean doProcess(DsTransaction tx, DsMetaData dsMetaData) { return true; }

	
	@Override
	public boolean doProcess(DsOperation op, DsMetaData dsMetaData) { return true; }

	@Override
	public boolean doProcess(TableMetaData tableMetaData, DsMetaData dsMetaData) { return true; }

	@Override
	public boolean doProcess(DsOperation.OpType opType, ObjectType objectType, String qualObjectName, String sql) { return true; }

	@Override
	public void destroy() {
	}
}
