package oracle.goldengate.datasource;

/**
 * This runtime exception is thrown when a datasource received a call to perform a type of transaction event but the
 * datasource does not have the transactional state to be able to process the transaction that has been received.
 */
public class InvalidTransactionState extends RuntimeException {
	public InvalidTransactionState(String what) {
		super(what);
	}

	public InvalidTransactionState(String what, Throwable cause) {
		super(what, cause);
	}

}
