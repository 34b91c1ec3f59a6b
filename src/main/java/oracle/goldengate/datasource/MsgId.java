package oracle.goldengate.datasource;

/**
 * An interface to a generic message identifier.
 *
 * 
 */
public interface MsgId
{
	/**
	 * Returns the identifier for this object, suitable for comparison
	 * to other instances created with the same
	 * {@link oracle.goldengate.datasource.MsgIdFactory} instance.
	 * 
	 * @return
	 * 		an object representing the ID for this message.
	 */
	Object getID ();
}
