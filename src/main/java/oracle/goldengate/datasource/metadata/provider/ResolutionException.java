package oracle.goldengate.datasource.metadata.provider;

/**
 * Exception thrown by a metadata provider's resolution method.
 * 
 *
 */
public class ResolutionException extends Exception{
   
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a ResolutionException with a message
     * @param msg the detailed message
     */    
    public ResolutionException(String msg){
        // The message is passed unchanged to Exception and is what getMessage returns for the
        // failed resolution.
        super(msg);
    }
    
    /**
     * Constructs a ResolutionException with a message and a Throwable
     * to mask.
     * @param msg the detailed message
     * @param throwable the Throwable to mask
     */   
    public ResolutionException(String msg, Throwable throwable){
        // Keeps the provider's underlying failure as the cause instead of discarding it when
        // wrapping.
        super(msg,throwable);
    }
    
}
