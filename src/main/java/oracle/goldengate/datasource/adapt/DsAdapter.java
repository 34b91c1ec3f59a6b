package oracle.goldengate.datasource.adapt;

/**
 * Interface for all GG Java-Adapter-related Adapters for DsTransaction, DsOperation, etc.
 *
 * @see Tx, Op, Col
 */
public interface DsAdapter<E> {
    /**
     * Returns the wrapped SDK object that this adapter decorates.
     */
    E getData();
}
