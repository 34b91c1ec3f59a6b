/*
 * Consumer callbacks that take configuration properties, receive single operations and whole
 * transactions, and report a status string.
 */
package oracle.goldengate.dbutil;

import java.util.Properties;

public interface DbOperationListener {
    public void init(Properties props) throws Exception;
    public void onDbOperation(DbOperation op) throws Exception;
    public void onDbTransaction(DbTransaction tx) throws Exception;
    public String getStatus();
}
