package oracle.goldengate.datasource;

/**
 * This exception indicates that the datasource API has a bug. The datasource is designed to deliver one
 * transaction at a time. If this error is received then the data source will not continue to function correctly.
 */
public class ConcurrentTransactionException extends RuntimeException {

	public ConcurrentTransactionException(String what) {
		super(what);
	}

	public ConcurrentTransactionException(String what, Throwable cause) {
		super(what, cause);
	}

}
