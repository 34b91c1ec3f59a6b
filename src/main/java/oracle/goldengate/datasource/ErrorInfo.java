package oracle.goldengate.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class containing all information related to an error: its type, code, message and the original exception.
 * <ul>
 * <li>You can access an instance of this class by calling method ErrorContext.getErrorInfo().</li>
 * <li>The error type is derived from the codes set through methods setXXXErrorCodes() of the ErrorContext class.</li>
 * </ul>
 * 
 */

public class ErrorInfo {

    /**
     * getErrorType() returns these numbers, so callers comparing ints depend on them; for example,
     * DEADLOCK gives 3.
     */
    public enum ErrorType {
        UNKNOWN(0),
        DUPLICATE(1),
        NOTFOUND(2),
        DEADLOCK(3);

        private final int numVal;

        ErrorType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return this.numVal;
        }
    }

    // error type
    private final ErrorType errorType;
    // error code
    private final int errorCode;
    // error message
    private final String errorMessage;
    // original exception, may be null
    private Exception exception;

    private static final Logger logger = LoggerFactory.getLogger(ErrorInfo.class);

    /**
     * Constructor to initialize all members of the class.
     * 
     * @param errorType
     *            the error type
     * @param errorCode
     *            an int representing an error code from a database call
     * @param errorMessage
     *            a String describing the error
     * @param exception
     *            the original exception, may be null
     */
    public ErrorInfo(ErrorType errorType, int errorCode, String errorMessage, Exception exception)
    {
        // The delegated constructor sets exception to null, so it must run before the assignment
        // below. This is why the field is not final.
        this(errorType, errorCode, errorMessage);
        this.exception = exception;
        if (logger.isDebugEnabled() && exception != null)
        {
            logger.debug("Error exception: " + exception.getMessage());
        }
    }

    /**
     * Constructor to initialize some members of the class.
     * 
     * @param errorType
     *            the error type
     * @param errorCode
     *            an int representing an error code from a database call
     * @param errorMessage
     *            a String describing the error
     */
    public ErrorInfo(ErrorType errorType, int errorCode, String errorMessage)
    {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        if (logger.isDebugEnabled())
        {
            logger.debug("Error Info object");
            logger.debug("Error type: " + errorType);
            logger.debug("Error code: " + errorCode);
            logger.debug("Error message: " + errorMessage);
        }
        this.exception = null;
    }

    /**
     * Returns the error type.
     * 
     * @return an int representing the error type
     */
    public int getErrorType()
    {
        // Returns the numeric value, e.g. 2 for NOTFOUND; use getErrorTypeAsEnum() for the enum
        // itself.
        return errorType.numVal;
    }
    
    /**
     * Returns the error type.
     * 
     * @return the error type as enum
     */
    public ErrorType getErrorTypeAsEnum()       
    {
        return errorType;
    }

    /**
     * @return Database native error code
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns the error message.
     * 
     * @return a String describing the error
     */
    @SuppressWarnings("JavadocReference")
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Returns the original exception.
     * 
     * @return a reference to the original exception, or null
     */
    public final Exception getErrorException()
    {
        return exception;
    }
}
