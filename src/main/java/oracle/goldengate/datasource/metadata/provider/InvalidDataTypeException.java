package oracle.goldengate.datasource.metadata.provider;

/**
 * Exception thrown by data formatters upon an invalid or unsupported column
 * data type.
 * 
 *
 */
public class InvalidDataTypeException extends Exception{
   
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs an InvalidDataTypeException with a message
     * @param msg the detailed message
     */    
    public InvalidDataTypeException(String msg){
        // The message is passed unchanged to Exception, so it is what getMessage returns to
        // callers that report the bad data type.
        super(msg);
    }
    
    /**
     * Constructs an InvalidDataTypeException with a message and a Throwable
     * to mask.
     * @param msg the detailed message
     * @param throwable the Throwable to mask
     */   
    public InvalidDataTypeException(String msg, Throwable throwable){
        // Keeps the underlying Throwable as the cause, so stack traces show both this exception
        // and the original failure.
        super(msg,throwable);
    }
    
}
