package oracle.goldengate.datasource;

/**
 * An interface to a generic message identifier factory.
 *
 *
 */
public interface MsgIdFactory<E>
{
	/**
	 * Create and/or return the next message identifier for the given object.
	 * @param obj
	 * 		object from which the message id is derived
	 * @return
	 * 		the message identifier
	 * 		
	 */
	public MsgId getNext (E obj);
}
