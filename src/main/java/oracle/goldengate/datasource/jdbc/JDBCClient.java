package oracle.goldengate.datasource.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base JDBC Client class that can be used as a client to a JDBC compliant
 * database. Includes methods to get prepared statements, commit, 
 * etc.
 */
public class JDBCClient {
	private static final Logger logger = LoggerFactory.getLogger(JDBCClient.class);

	public static final int DEFAULT_MAX_ACTIVE_STATEMENTS = 250;
	
	// Connection to the target database
	protected Connection connection;

	private boolean supportsTransactions;
	
	protected int maxStatements = DEFAULT_MAX_ACTIVE_STATEMENTS;

	private boolean supportsMixedCaseQuotedIdentifier;
	
	private String catalogSeparator = ".";
	
	protected String identifierQuoteString = "\"";
	
	private boolean multipleClients;
	
	/**
	 * Constructor for constructing the client.  This client will create prepared
	 * statements depending on what the caller requests.
	 * 
	 * @param maxStatements Maximum number of active prepared statements.
	 */
	public JDBCClient(String driverClass, String connectionURL, String user, String password, Integer maxStatements, 
			boolean multipleClients) {
		// When several clients share this instance, every connection call below synchronizes on
		// the connection object.
		this.multipleClients = multipleClients;
		
		//Connect to target database.
		connect(driverClass, connectionURL, user, password);
		
		// Determine if target supports transaction or not.
		try {
			supportsTransactions = connection.getMetaData().supportsTransactions();
		} catch (SQLException exception) {
			logger.warn("Error detected while checking whether target supports transaction mode."
					+ "  Defaulting to operation mode.");
			supportsTransactions = false;
		}
		
		// If target supports transaction, disable auto-commit on target.
		if (supportsTransactions) {
			logger.debug("Target connection supports transactions.");
			try {
				// With auto-commit off, nothing is persisted until commit() is called.
				connection.setAutoCommit(false);
				
			} catch (SQLException exception) {
				logger.warn("Cannot set non-auto-commit mode, falling back to operational mode.");
				supportsTransactions = false;				
			}			
		} else {
			logger.debug("Target connection does not support transactions.");
		}
		
		// A null maxStatements keeps DEFAULT_MAX_ACTIVE_STATEMENTS (250).
		if(maxStatements != null) {
			this.maxStatements = maxStatements;
		}
		
		// Discover if target supports mixed case quoted identifiers
		try {
			if(connection.getMetaData().supportsMixedCaseQuotedIdentifiers()) {
				supportsMixedCaseQuotedIdentifier = true;
			}
		} catch (SQLException e) {
			logger.debug("Exception for JDBC metadata query:supportsMixedCaseQuotedIdentifiers. ", e);
			supportsMixedCaseQuotedIdentifier = false;
		}
		
		try {
			catalogSeparator = connection.getMetaData().getCatalogSeparator();
			// An empty separator from the driver falls back to ".", and an empty quote string
			// falls back to a double quote. If getMetaData throws here, the field defaults (the
			// same fallbacks) stay.
			if(catalogSeparator.isEmpty()) {
				catalogSeparator = ".";
			}
			
			identifierQuoteString =  connection.getMetaData().getIdentifierQuoteString();;
			if(identifierQuoteString.isEmpty()) {
				identifierQuoteString = "\"";
			}
			logger.debug("Connected to database[{}].", connection.getMetaData().getDatabaseProductName());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the number of active prepared statements.
	 * If no value is passed, it extracts the value from the database metadata 
	 * @param maxStatements maximum number of active prepared statements. null is default.
	 */
	@Deprecated
	protected void setMaxStatements(Integer maxStatements) {
		if (maxStatements == null) {
			try {
				// A driver reporting 0 for no limit is clamped up to 1 below.
				maxStatements = connection.getMetaData().getMaxStatements();
				logger.debug("Maximum number of prepared statements derived from target connection metadata: " + maxStatements);
			} catch (SQLException e) {
				logger.warn("Error detected while checking the maximum number of prepared statements in one connection."
					+ "  Defaulting to " + this.maxStatements);
				return;
			}
		}
		
		
		// The value is clamped to 1..250, e.g. 0 becomes 1 and 1000 becomes 250.
		if (maxStatements < 1) {
			this.maxStatements = 1;
			logger.info("Number of active prepared statements[{}] is very low, overriding to 1.", maxStatements);
		} else if (maxStatements > DEFAULT_MAX_ACTIVE_STATEMENTS) {
			logger.info("Number of active prepared statements[{}] is very high, overriding to [{}].", maxStatements,
					DEFAULT_MAX_ACTIVE_STATEMENTS);
			this.maxStatements = DEFAULT_MAX_ACTIVE_STATEMENTS;
		} else {
			logger.info("Number of active prepared statements[{}].", maxStatements);
			this.maxStatements = maxStatements;
		}
	}
	
	/**
	 * This method is responsible for making a connection to the target database.
	 */
	public void connect(String driverClass, String connectionURL, String user, String password) {
		
		try {
			Class.forName(driverClass);
		} catch (ClassNotFoundException exception) {
			String errorMessage = "Cannot load JDBC driver: " + driverClass + ", please check the driver name and/or classpath."; 
			logger.error(errorMessage);
			throw new ConfigException(errorMessage, exception);
		}
		
		// Check if username and password are provided or not. If not, it's possible they
		// are contained in the connectionURL.
		try {
			// Credentials are passed only when both are given; otherwise the URL must carry them.
			if (user != null && password != null) {
				connection = DriverManager.getConnection(connectionURL, user, password);
				
			} else {
				connection = DriverManager.getConnection(connectionURL);
			}	

		} catch (SQLException exception) {
			String errorMessage = "Cannot initialize JDBC connection to target, connectionURL: " + connectionURL + "userName: " + user; 
			logger.error(errorMessage);
			throw new ConfigException(errorMessage, exception);

		}
	}
	
	/**
	 * Executes the specified SQL statement and returns the resulting Statement object.
	 * 
	 * @param sql The SQL statement to be executed.
	 * @return The created Statement object, or null if execution failed.
	 */
	public Statement execute(String sql) {
		if (multipleClients) {
			synchronized (connection) {
				return execute_internal(sql);
			}
		} else {
			return execute_internal(sql);
		}
	}
	
	/**
	 * On failure the error is printed and null is returned, so callers must check for null. On
	 * success the caller owns the returned statement and must close it.
	 */
	private Statement execute_internal(String sql) {
		try {
			Statement statement = connection.createStatement();
			try {
				statement.execute(sql);
			} catch (SQLException e) {
				statement.close();
				throw e;
			}
			return statement;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Executes the specified SQL statement and returns the resulting rows updated.
	 * 
	 * @param sql The SQL statement to be executed.
	 * @return The resulting rows updated.
	 */
	public int executeUpdate(String sql) throws SQLException {
		if (multipleClients) {
			synchronized (connection) {
				return executeUpdate_internal(sql);
			}
		} else {
			return executeUpdate_internal(sql);
		}
	}
	
	private int executeUpdate_internal(String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return statement.executeUpdate(sql);
		}
	}
	
	/**
	 * Executes the passed in PreparedStatement.
	 * 
	 * @param preparedStatement The PreparedStatement to be executed.
	 * @return The number of rows affected
	 * 
	 * @throws SQLException if a failure occurs in the driver executing the statement
	 */
	public int executeUpdate(PreparedStatement preparedStatement) throws SQLException {
		if (multipleClients) {
			synchronized (connection) {
				return executeUpdate_internal(preparedStatement);
			}
		} else {
			return executeUpdate_internal(preparedStatement);
		}
	}
	
	private int executeUpdate_internal(PreparedStatement preparedStatement) throws SQLException {
		return preparedStatement.executeUpdate();
	}
	
	/**
	 * Creates a PreparedStatement object for sending parameterized SQL statements to the database. 
	 * 
	 * @param sql The SQL statement to be prepared.
	 * 
	 * @return The PreparedStatement containing the pre-compiled SQL statement.
	 * 
	 * @throws SQLException if a failure occurs in the driver creating the statement
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (multipleClients) {
			synchronized (connection) {
				return prepareStatement_internal(sql);
			}
		} else {
			return prepareStatement_internal(sql);
		}
	}
	
	private PreparedStatement prepareStatement_internal(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}
	
	/**	
	* Logic to commit the source transaction on the target database. Although most JDBC
	* implementations are in auto-commit mode by default, we will be turning this off when we
	* initialize the target.
	*
	* @throws SQLException if a failure occurs in the driver executing the commit
	*/
	public void commit() throws SQLException {
		if (multipleClients) {
			synchronized (connection) {
				connection.commit();
			}
		} else {
			connection.commit();
		}
	}
	
	/**	
	 * Rollbacks the source transaction on the target database.
	 */
	public void rollback() {
		if (multipleClients) {
			synchronized (connection) {
				try {
					connection.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				connection.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**	
	* Close Target Connection.
	*/
	public void close() {
		if (multipleClients) {
			synchronized (connection) {
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getTableName(String schema, String tableName) {
		StringBuilder sb = new StringBuilder();
		
		if(schema != null) {
			sb.append(getIdentifierQuoteString()).
				append(schema).append(getIdentifierQuoteString());
			sb.append(".");	
		}
		sb.append(getIdentifierQuoteString()).
			append(tableName).append(getIdentifierQuoteString());
		return sb.toString();
	}
	
	public String getIdentifierQuoteString() {
		return identifierQuoteString;
	}
	
	public boolean tableExists(String catalogName, String schemaName, String tableName) {
		if (multipleClients) {
			synchronized (connection) {
				return tableExists_internal(catalogName, schemaName, tableName);
			}
		} else {
			return tableExists_internal(catalogName, schemaName, tableName);
		}
	}
	
	private boolean tableExists_internal(String catalogName, String schemaName, String tableName) {
		try {
			DatabaseMetaData databaseMetaData = connection.getMetaData();
			try (ResultSet resultSet = databaseMetaData.getTables(catalogName, schemaName, tableName, null)) {
				
				// Any matching row counts as existing; table names may be patterns, so "_" and "%"
				// can match other tables.
				if(resultSet.next()) {
					return true;
				} else {
					return false;
				}
			}
		} catch (SQLException e) {
			logger.debug("getTables Exception: ", e);
			// Rolling back after a metadata failure clears any aborted transaction so later
			// statements on this connection can run.
			rollback();
		}
		
		return false;
	}

	public boolean tableExists(String qualifiedTableName, boolean isTempTable, String defaultSchema) {
		// The quote string is used as a regular expression here, so quote characters with regex
		// meaning would need escaping.
		qualifiedTableName = qualifiedTableName.replaceAll(this.getIdentifierQuoteString(), "");
		String[] parts = qualifiedTableName.split("\\.");
		
		String catalogName = null;
	    String schemaName = null;
	    String tableName = null;
		
	    // More than three parts leave every name null, which makes the metadata lookup match any
	    // table.
	    switch (parts.length) {
	    case 1:
	        tableName = parts[0];
	        break;
	    case 2:
	        schemaName = parts[0];
	        tableName = parts[1];
	        break;
	    case 3:
	    	catalogName = parts[0];
	    	schemaName = parts[1];
	        tableName = parts[2];
	        break;
	    default:
	    }
	    
	    // A temporary table keeps a null schema so the lookup is not narrowed to the default
	    // schema.
	    if(!isTempTable && schemaName == null) {
	    	schemaName = defaultSchema;
	    }
	    
		return tableExists(catalogName, schemaName, tableName);
	}
	
	public static class LRUCache<K, V> extends ConcurrentHashMap {
		
		private int cacheSize;
		
		public LRUCache(int cacheSize) {
			// Initial capacity 16, load factor 0.75 and concurrency level 5.
			super(16, 0.75f, 5);
			this.cacheSize = cacheSize;
		}
		
	    /**
	     * ConcurrentHashMap never calls removeEldestEntry, so this size limit is not applied by
	     * the map itself.
	     */
	    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
	    	return size() >= cacheSize;
	    }
	}

}
