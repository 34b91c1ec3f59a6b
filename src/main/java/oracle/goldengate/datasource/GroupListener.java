package oracle.goldengate.datasource;

/**
 * A listener that groups transactions for another listener and reports when a group is complete.
 */
public interface GroupListener extends DataSourceListener {
	/**
	 * Evaluates if the max trans/op conditions are true based on max op count or max message size.
	 */
	public GROUP_STATUS evaluateMaxTransOps();

	/**
	 * Evaluates if the grouping trans/op conditions are true based on min op count or min message size.
	 */
	public GROUP_STATUS evaluateGroupTransOps();

	/**
	 * Gets the handler being managed by this listener
	 */
	public DataSourceListener getDataSourceListener();

	/**
	 * Result of a grouping check: max reached, min reached, or neither.
	 */
	public enum GROUP_STATUS {
		MAX_TRANSOPS_TRUE, GROUP_TRANSOPS_TRUE, NONE_TRUE
	}

	/**
	 * True when the current group may be committed.
	 */
	public boolean readyToCommit();
}
