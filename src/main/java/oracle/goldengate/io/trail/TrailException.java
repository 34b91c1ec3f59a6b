/*
 * Unchecked exception for trail reading, so methods such as getRecord can throw it without a
 * throws clause.
 */
package oracle.goldengate.io.trail;

public class TrailException
                extends RuntimeException
{
    public TrailException(String msg) {
            super(msg);
    }

    public TrailException(String msg, Exception cause) {
        super(msg, cause);
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
