package oracle.goldengate.trail.exceptions;

import java.io.IOException;

/**
 * Signals a failure while reading trail records, with a code naming the kind
 * of failure. Unchecked, and deliberately not an {@link IOException}: the
 * readers wrap I/O failures into it with {@link #IO_ISSUE}.
 */
public class GGException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** The input ended before a complete record token was read. */
    public static final int END_OF_TRAIL = 1;

    /** The record bytes do not have the record layout. */
    public static final int INVALID_RECORD = 2;

    /** The underlying stream failed. */
    public static final int IO_ISSUE = 3;

    public GGException(int code, String msg) {
        // The code is stored only in the message, as in "bad header (code 2)".
        super(msg + " (code " + code + ")");
    }

    public GGException(int code, IOException cause) {
        // The message is the cause's toString followed by the code, and the cause is kept for its
        // stack trace.
        super(cause + " (code " + code + ")", cause);
    }
}
