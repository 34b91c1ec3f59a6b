/*
 * Names a table, optionally under a prefix. The full name joins prefix and name with a dot and
 * uppercases the result, so ("hr", "emp") gives "HR.EMP", while getTableName keeps the original
 * case.
 */
package oracle.goldengate.dbutil;

public class DbTable {

    private final String tableName;
    private final String tablePrefix;
    private final String fullTableName;

    public DbTable( String tName) {
        this( null, tName);
    }

    public DbTable(String tPrefix, String tName) {
        tableName = tName;
        tablePrefix = tPrefix;
        String tmp = tPrefix != null ? tPrefix + "." + tName : tName;
        fullTableName = tmp.toUpperCase();
    }
    
    public String getTableName() { return tableName; }
    public String getFullTableName() { return fullTableName; }

    public String toString() {
        String s  = "DbTable {";
        s += "Name: " + getFullTableName() + "}";
        return s;
    }
    
}
