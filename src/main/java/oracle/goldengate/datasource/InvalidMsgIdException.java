package oracle.goldengate.datasource;

import oracle.goldengate.util.GGException;

/**
 * Implementations of MsgIdFactory must throw this exception
 * when a message id cannot be generated from some input.
 */
public class InvalidMsgIdException extends GGException
{

    // generated UID
    private static final long serialVersionUID = 1L;
	
    /**
     * Create a new Exception with the given message.  
     * @param message a message for this exception
     */
    public InvalidMsgIdException (String message)
    {
	// The message is passed unchanged to GGException.
	super (message);
    }

    /**
     * Create a new Exception with the given message and setup
     * a linked exception
     * @param message a message for this exception
     * @param e exception to set as the cause of this exception
     */
    public InvalidMsgIdException (String message, Exception e)
    {
	// e becomes the cause, so its stack trace stays available to callers.
	super (message, e);
    }
	
}
