package oracle.goldengate.trail.io;

import java.io.InputStream;

/**
 * An input stream over trail data that knows where it reads.
 * <p>
 * The reads differ from {@link InputStream} in two ways: a read of a byte
 * array fills the requested length unless the input ends first, and once
 * there is no more input at all a read returns -2 (a quiet end of input)
 * instead of -1.
 */
public abstract class GGInputStream
    extends InputStream
{
    /**
     * @return the offset, in the file being read, of the next byte
     */
    public abstract long getPosition();

    /**
     * @return the name of the file being read
     */
    public abstract String getFileName();
}
