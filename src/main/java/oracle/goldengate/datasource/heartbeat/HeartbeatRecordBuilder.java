package oracle.goldengate.datasource.heartbeat;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for converting a DsOperation into a HeartbeatRecord object and
 * providing routines to mutate the contents of the hearbeat record. Also
 * provides method for generatiing a printable string of the contents of the record.
 * 
 *
 */
public final class  HeartbeatRecordBuilder {
	private static final Logger logger = LoggerFactory.getLogger(HeartbeatRecordBuilder.class);
	private static final boolean traceEnabled = logger.isTraceEnabled();
	private static Map<String, Field> fieldMap; 
	

	
	/**
	 * Converts a list of columns into a heartbeat record. The columns are 
	 * directly from a DsOperation generated from the table metadata that was
	 * parsed.
	 * 
	 * @param cols the list of columns retrieved from the DsOperation.
	 * @param tableMetaData the table metadata for the table that the heartbeat info was received.
	 * @return The HeartbeatRecord object populated from the data in the DsOperation.
	 */
	public static HeartbeatRecord build(List<DsColumn> cols, TableMetaData tableMetaData) {
		HeartbeatRecord rec = new HeartbeatRecord();
		

		// The field map is built lazily and shared by all calls, and nothing here guards the
		// check-then-build against concurrent first use.
		if (fieldMap == null) {
			buildFieldMap();
		}
		// Retrieve the list of column metadata so we have the column names.
		List<ColumnMetaData> cmd = tableMetaData.getColumnMetaData();
		
		// Columns are matched to metadata by position, so the metadata list must have at least as
		// many entries as cols, or get(i) throws.
		for (int i = 0; i < cols.size(); i++) {
			ColumnMetaData meta = cmd.get(i);
			// Column names will likely be in underscore format so convert to
			// camel case to match hearbeat record.
			String name = Convert.toCamelCase(meta.getColumnName());
			DsColumn col = cols.get(i);
			
			// Only the after image is read; a NULL after value leaves the record field at its
			// default.
			String value = col.getAfterValue();
			
			
			setValue(rec, name, value);
		}
		
		// Need to add some specific values to the hearbeat record.
		rec.setOutgoingReplicat(HeartbeatManager.getGroupName());
		// These three values are set after the column loop, so they always override any same-named
		// column copied from the table.
		rec.setOutgoingReplicatTs(HeartbeatManager.getDateTime(System.currentTimeMillis()));
		rec.setLocalDatabase(HeartbeatProperties.getInstance().getHeartbeatDBName());
		
		return rec; 
	}
	
	
	/**
	 * Returns a formatted string representing the heartbeat record.
	 * 
	 * @param rec The heartbeat record.
	 * 
	 * @return A formatted string representing the hearbeat record. 
	 * 
	 */
	public static String toString(HeartbeatRecord rec) {
		
		StringBuffer sb = new StringBuffer();
		
		if (fieldMap == null) {
			buildFieldMap();
		}
		
		sb.append("Heartbeat Record:");
		// Fields are printed in declaration order because the map is a LinkedHashMap filled from
		// getDeclaredFields.
		fieldMap.forEach((name, field) ->  {
				sb.append("\n\t").append(name).append(" = ");
				Object value; 
				try {
					value = field.get(rec);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					value = new String("Error getting field " + name + ". error is " + e.getClass().getSimpleName());
				} 
				sb.append(value == null ? "<null>" : value.toString());
		});
		
		return sb.toString();
	}
	
	/**
	 * Update the value of the passed field name.
	 * 
	 * @param rec The HeartbeatRecord object to update the field.
	 * 
	 * @param name The field to update
	 * 
	 * @param value The new value of the field.
	 * 
	 * Note: all the fields of the HeartbeatRecord are assumed to 
	 * be Strings at this point, hence they are handled the same
	 * way. 
	 */
	private static void setValue(HeartbeatRecord rec, String name, String value) {
		
		// The driver text "NULL" in any letter case marks a null column, so such a value is
		// skipped. A null reference here would throw before this check.
		if (value.equalsIgnoreCase("NULL")) {
			// quick bypass of null fields. 
			logger.trace("Field " + name + " will not be modified since it is a null value.");
			return;
		}
		
		Field field = fieldMap.get(name);
		
		// Columns with no matching record field are skipped, so extra table columns do not fail
		// the build.
		if (field == null) {
			// Field not found...may have added extra fields to the database
			// table, which means that the extra fields will not be in this table.
			logger.debug("Field " + name + " is not in the field map");
			return;
		}
		
		if (value.equalsIgnoreCase("NULL")) {
			return;
		}
		try {
			// Every record field is assumed to be a String; a field of another type makes set
			// throw, which is logged and the field is left unchanged.
			field.set(rec, value);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			logger.error("Error setting Field " + name + " error is " + e.getClass().getSimpleName()); 
		} 
	}
	
	/**
	 * Creates the field hash containing information about the declared
	 * fields of the HeartbeatRecord object.
	 */
	private static void buildFieldMap() {
		fieldMap = new LinkedHashMap<String, Field>(); 
		Field[] fields = HeartbeatRecord.class.getDeclaredFields(); 
		for (Field field : fields) {
			// Private record fields need setAccessible so get and set work without
			// IllegalAccessException.
			field.setAccessible(true);
			fieldMap.put(field.getName(), field);
			if (traceEnabled) logger.trace("Adding field " + field.getName());
		}
	}
	
}
