package oracle.goldengate.trail.util;

import java.util.Date;

import oracle.goldengate.io.trail.TrailDataSource;

/**
 * Static helpers over raw trail record bytes. All multi-byte values are
 * big-endian. A record starts with its 4-byte record token, followed by the
 * 4-byte header token and the record header.
 */
public final class TrailUtil
{
    /** Offset of the record header within a record. */
    private static final int HEADER_OFFSET = 8;

    private TrailUtil() {}

    /**
     * @return the signed big-endian integer held in {@code len} (at most 8)
     *         bytes starting at {@code off}
     */
    public static long bytesToLong(byte[] b, int off, int len) {
        // Starting from all ones when the top bit is set sign-extends the value: {0xFF, 0xFE}
        // gives -2. len 0 gives 0. Past 8 bytes the leading bytes shift out.
        long val = (len > 0 && b[off] < 0) ? -1L : 0L;
        for (int i = off; i < off + len; i++) {
            val = (val << 8) | (b[i] & 0xff);
        }
        return val;
    }

    /**
     * @return the unsigned big-endian 2-byte value at {@code off}
     */
    public static int bytesToBigEndianShort(byte[] b, int off) {
        // Always 0..65535: {0x01, 0x02} gives 258.
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    /**
     * @return true if the record's header marks it as incomplete, i.e. more
     *         record parts follow for the same operation
     */
    public static boolean isReadForwardRecordIncomplete(byte[] record) {
        // Header byte 31 is nonzero while more parts follow.
        return record[HEADER_OFFSET + 31] != 0;
    }

    /**
     * @return the IO type byte of the record starting at {@code off}
     */
    public static byte getIOType(byte[] b, int off) {
        // The offset is that of the record start, not of its header.
        return b[off + HEADER_OFFSET + 6];
    }

    /**
     * @return the bytes as hex digits, two per byte
     */
    public static String bytesToHex(byte[] b, int off, int len) {
        final StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * @return the bytes as text, one character per byte; bytes that are not
     *         printable ASCII show as '.'
     */
    public static String bytesToAscii(byte[] b, int off, int len) {
        final StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            // Java bytes are signed, so bytes from 0x80 up are negative and print as '.'.
            sb.append((b[i] >= 0x20 && b[i] < 0x7f) ? (char) b[i] : '.');
        }
        return sb.toString();
    }

    /**
     * @return e.g. {@code 'R' (0x52)}
     */
    public static String bytesToAsciiAndHex(byte[] b, int off, int len) {
        return "'" + bytesToAscii(b, off, len) + "' (0x" + bytesToHex(b, off, len) + ")";
    }

    /**
     * @return the unsigned value of 1 or 2 bytes and its hex, e.g. {@code 5 (0x05)}
     */
    public static String bytesToShortAndHex(byte[] b, int off, int len) {
        final int val = (len == 1) ? (b[off] & 0xff) : bytesToBigEndianShort(b, off);
        return val + " (0x" + bytesToHex(b, off, len) + ")";
    }

    /**
     * @return the signed value of the bytes as decimal text
     */
    public static String bytesToLongString(byte[] b, int off, int len) {
        return Long.toString(bytesToLong(b, off, len));
    }

    /**
     * @return the Julian microsecond timestamp held in the bytes as a date
     */
    public static Date bytesContainingJulianLongToDate(byte[] b, int off, int len) {
        return TrailDataSource.julianLongToDate(bytesToLong(b, off, len));
    }

    /**
     * @return the Julian microsecond timestamp held in the bytes as ISO-8601
     *         UTC text
     */
    public static String bytesContainingJulianLongToString(byte[] b, int off, int len) {
        // Instant.toString writes UTC with a 'Z' suffix, e.g. "2020-01-01T00:00:00Z".
        return bytesContainingJulianLongToDate(b, off, len).toInstant().toString();
    }
}
