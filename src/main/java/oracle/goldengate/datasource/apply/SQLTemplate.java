/*
 * Supplies SQL statement templates whose ${NAME} placeholders match those that
 * DataWareHouseApply's builder methods replace, such as ${TARGET}, ${STAGE} and ${COLUMNS};
 * getters that return null or false by default leave the update, delete, merge, alter, staging and
 * aggregated-stage templates to implementations.
 */
package oracle.goldengate.datasource.apply;

/**
 * Common interface for SQL templates, which can be overridden by implementations for specific databases/filesystems.
 */
public interface SQLTemplate {
    /**
     * DML template: Insert rows into target table - Using a staging table as source.
     */
    String sqlInsertTargetUsingStaged = "INSERT INTO ${TARGET} SELECT ${COLUMNS} FROM ${STAGE}";
    /**
     * getStagingTableDDL turns ${TEMP} and ${IFNOTEXISTS} into words or empty strings, so a
     * permanent table with no clause keeps extra spaces, e.g. "CREATE  TABLE  stg (...)".
     */
    String sqlStagingTableDDL = "CREATE ${TEMP} TABLE ${IFNOTEXISTS} ${STAGE} ${COLDEF}";
    String sqlTableRename = "ALTER TABLE ${FROM} RENAME TO ${TO}";
    /**
     * getSQLUpdateTargetColumns fills both clauses with double-quoted columns, writing IS NULL for
     * null key values.
     */
    String sqlUpdateColumns = "UPDATE ${TARGET} SET ${SETCLAUSE} WHERE ${WHERECLAUSE}";

    default String getSqlUpdateTargetUsingStaged() {
        return null;
    }

    default String getSqlDeleteTargetUsingStaged() {
        return null;
    }

    /**
     * With no target column list, the selected columns must match the target's column order.
     */
    default String getSqlInsertTargetUsingStaged() {
        return sqlInsertTargetUsingStaged;
    }

    default String getSqlMergeTargetUsingStaged(Object... params) {
        return null;
    }

    default boolean isMergeSQLSupported() {
        return false;
    }

    default String getSqlStagingTableDDL() {
        return sqlStagingTableDDL;
    }

    default String getSqlAlterStagingTableDDL() {
        return null;
    }

    default String getSqlStaging(Object... params){
        return null;
    }
    
    default String getSqlAggregatedStagingTableDDL(){
        return null;
    }

    default String getSqlTableRename() {
        return sqlTableRename;
    }

    default String getSqlDropTable() {
        return "DROP TABLE ${TABLENAME}";
    }

    default String getSqlInsertIntoTargetSelectAllFromSource() {
        return "INSERT INTO ${TARGETTABLE} SELECT * FROM ${SOURCETABLE}";
    }

    default String getSqlDeleteTable() {
        return "DELETE FROM ${TABLENAME}";
    }

    default String getSqlTruncateTable() {
        return "TRUNCATE TABLE ${TABLENAME}";
    }

    /**
     * Counts only rows holding the highest "position" within each key group.
     */
    default String getSqlStageRowCountByKeys(Object... params) {
        return "SELECT COUNT(*) FROM ${STAGE} WHERE \"position\" IN (SELECT MAX(\"position\") FROM ${STAGE} GROUP BY ${KEYS})";
    }

    default String getSqlUpdateColumns() {
        return sqlUpdateColumns;
    }
}
