package oracle.goldengate.datasource;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Class containing various methods to get and set error related information such as types of error codes, error messages and the error information.</p>
 * <p>***Important***: This class should not be instantiated directly. Instead, method getInstance() should be called to get an instance of this class.</p>
 * 
 */

public class ErrorContext
{
    // only one instance of this class can be created
    private static ErrorContext instance = new ErrorContext();
    // error information
    private ErrorInfo errorInfo = null;
    // error codes, initialized as empty set
    // duplicate error codes
    private Set<Integer> duplicateErrorCodes = new HashSet<Integer>();
    // not found error codes
    private Set<Integer> notFoundErrorCodes = new HashSet<Integer>();
    // deadlock error codes
    private Set<Integer> deadLockErrorCodes = new HashSet<Integer>();

    private static final Logger logger = LoggerFactory.getLogger(ErrorContext.class);

    // private constructor
    private ErrorContext(){};

    /**
     * StringUtils.split drops empty tokens but does not trim them. For example, "1,,2" gives {1,
     * 2}, while "1, 2" throws NumberFormatException on " 2". Codes parsed before a bad token stay
     * in the set, so "1,x" leaves {1}.
     */
    private void setErrorCodes(String csvCodes, Set<Integer> targetCodes) throws NumberFormatException
    {
        // nothing to add when no codes are given
        if (csvCodes == null)
        {
            // A null list leaves the target set empty, because the public setters clear it first.
            return;
        }
        String[] parts = StringUtils.split(csvCodes, ',');
        for (String s : parts)
        {
            // if invalid number is passed NumberFormatException is thrown
            targetCodes.add(Integer.parseInt(s));
        }
    }

    /**
     * Replaces the duplicate codes rather than merging with them; null clears them.
     */
    public void setDuplicateErrorCodes(String csvCodes) throws NumberFormatException
    {
        // clear before setting new codes
        duplicateErrorCodes.clear();
        setErrorCodes(csvCodes, duplicateErrorCodes);
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Error Context object: setDuplicateErrorCodes");
            logger.debug("Duplicate error codes: " + duplicateErrorCodes);
        }
    }

    /**
     * Returns the live set, so changes by callers alter how later errors are classified.
     */
    public final Set<Integer> getDuplicateErrorCodes()
    {
      return duplicateErrorCodes;
    }

    public void setNotFoundErrorCodes(String csvCodes) throws NumberFormatException
    {
        // clear before setting new codes
        notFoundErrorCodes.clear();
        setErrorCodes(csvCodes, notFoundErrorCodes);
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Error Context object: setNotFoundErrorCodes");
            logger.debug("Not-found error codes: " + notFoundErrorCodes);
        }
    }

    public final Set<Integer> getNotFoundErrorCodes()
    {
      return notFoundErrorCodes;
    }

    public void setDeadlockErrorCodes(String csvCodes) throws NumberFormatException
    {
        // clear before setting new codes
    	deadLockErrorCodes.clear();
        setErrorCodes(csvCodes, deadLockErrorCodes);
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Error Context object: setDeadlockErrorCodes");
            logger.debug("Deadlock error codes: " + deadLockErrorCodes);
        }
    }

    public final Set<Integer> getDeadlockErrorCodes()
    {
      return deadLockErrorCodes;
    }

    /**
     * One shared instance: every caller reads and overwrites the same error info and code sets.
     */
    public static ErrorContext getInstance()
    {
        return instance;
    }

    public ErrorInfo getErrorInfo()
    {
        return errorInfo;
    }
    
    /**
     * Returns UNKNOWN when no error info is set, e.g. after resetErrorInfo().
     */
    public ErrorInfo.ErrorType getErrorType() { 
      if ( errorInfo != null) { 
        return errorInfo.getErrorTypeAsEnum();
      }
      else { 
        return ErrorInfo.ErrorType.UNKNOWN;
      }
    }

    public void setErrorInfo(ErrorInfo errorInfo)
    {
        this.errorInfo = errorInfo;
    }
    
    public void setErrorInfo( ErrorInfo.ErrorType errorType, int errorCode,
            String errorMessage, Exception exception)
    {
        errorInfo = new ErrorInfo(errorType, errorCode, errorMessage, exception);
    }
    
    public void setErrorInfo( ErrorInfo.ErrorType errorType, int errorCode,
                              String errorMessage)
    {
        errorInfo = new ErrorInfo(errorType, errorCode, errorMessage);
    }

    /**
     * Sets are checked in the order duplicate, not-found, deadlock, so a code listed in several
     * sets takes the first matching type. An errorObject that is neither a String nor an Exception
     * leaves both the message and the exception null.
     */
    public void setErrorInfo(int errorCode, Object errorObject)
    {
        // initialize message and exception to null
        String errorMessage = null;
        Exception exception = null;
        if ( errorObject instanceof String )
        {
            errorMessage = errorObject.toString();
        }
        else if ( errorObject instanceof Exception)
        {
            exception = (Exception) errorObject;
            // The message is taken from the exception and may be null.
            errorMessage = exception.getMessage();
        }
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Error Context object: enter setErrorInfo");
            logger.debug("Error code: " + errorCode);
            logger.debug("Error message: " + errorMessage);
        }

        if ( duplicateErrorCodes.contains(errorCode) )
        {
            errorInfo = new ErrorInfo(
                ErrorInfo.ErrorType.DUPLICATE, errorCode, errorMessage, exception);
        }
        else if ( notFoundErrorCodes.contains(errorCode) )
        {
            errorInfo = new ErrorInfo(
                ErrorInfo.ErrorType.NOTFOUND, errorCode, errorMessage, exception);
        }
        else if ( deadLockErrorCodes.contains(errorCode) )
        {
            errorInfo = new ErrorInfo(
                ErrorInfo.ErrorType.DEADLOCK, errorCode, errorMessage, exception);
        }
        else 
        {
            errorInfo = new ErrorInfo(
                ErrorInfo.ErrorType.UNKNOWN, errorCode, errorMessage, exception);
        }
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Error Context object: exit setErrorInfo");
            logger.debug("Error type: " + errorInfo.getErrorType() );
        }
    }

    public void setErrorInfo(String errorMessage)
    {
        // -1 stands in for the code when only a message is known.
        errorInfo = new ErrorInfo(ErrorInfo.ErrorType.UNKNOWN, -1, errorMessage);
    }

    public void resetErrorInfo()
    {
        errorInfo = null;
    }

}
