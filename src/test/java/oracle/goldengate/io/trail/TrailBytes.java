package oracle.goldengate.io.trail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds trail bytes record by record for the tests, in the layout the parsing code reads
 * (the code has no trail writer): a 'G' token holding the whole record length, a header token
 * and header, a data token and its columns, user tokens if given, and a 'Z' token repeating the
 * length.
 */
final class TrailBytes {
    /**
     * These are operation codes as the header's IO-type byte holds them; 15 is the
     * field-compressed update.
     */
    static final int DELETE = 3, INSERT = 5, UPDATE = 15;
    /**
     * These are transaction indicator values; a one-record transaction is WHOLE.
     */
    static final int BEGIN = 0, MIDDLE = 1, END = 2, WHOLE = 3;

    /** Julian microseconds of 1970-01-01T00:00:00Z. */
    private static final long JULIAN_EPOCH = 210866760000000000L;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * User tokens wait here for the next record() and are cleared once written, so they belong to
     * that record only.
     */
    private byte[] tokens = new byte[0];

    /** Puts a 'U' token of NUL-terminated keys and values into the next record. */
    TrailBytes userTokens(String... keysAndValues) {
        final ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (String s : keysAndValues) {
            t.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
            t.write(0);
        }
        tokens = ByteBuffer.allocate(4 + t.size()).put((byte) 'U').put((byte) 0).putShort((short) t.size())
                .put(t.toByteArray()).array();
        return this;
    }

    /** Appends a record; rba is the record's offset and the timestamp is {@code secs} after the epoch. */
    TrailBytes record(int ioType, int txInd, char beforeAfter, String table, int secs, byte[]... columns) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] c : columns) {
            data.writeBytes(c);
        }
        // The header is 34 fixed bytes plus the NUL-terminated table name, so HR.EMP gives 41.
        final int hdrLen = 34 + table.length() + 1;
        // The record holds the G token, H token, header, D token, data, user tokens and Z token;
        // each token head is 4 bytes.
        final int len = 4 + 4 + hdrLen + 4 + data.size() + tokens.length + 4;
        final ByteBuffer b = ByteBuffer.allocate(len);
        b.put((byte) 'G').put((byte) 0).putShort((short) len);
        b.put((byte) 'H').put((byte) 0).putShort((short) hdrLen);
        // Absolute puts leave the position at 8, after the G and H token heads; position 16 then
        // skips the header's first 8 bytes.
        b.put(11, (byte) beforeAfter).putShort(12, (short) data.size()).put(14, (byte) ioType);
        b.position(16);
        // After the Julian-microsecond timestamp come 8 zero bytes, then the rba, which is the
        // record's offset in the output so far.
        b.putLong(JULIAN_EPOCH + secs * 1_000_000L).putLong(0).putInt(out.size());
        b.put((byte) txInd).put((byte) 'R').putInt(0);
        b.put(table.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        b.put((byte) 'D').put((byte) 0).putShort((short) data.size()).put(data.toByteArray()).put(tokens);
        tokens = new byte[0];
        b.put((byte) 'Z').put((byte) 0).putShort((short) len);
        out.writeBytes(b.array());
        return this;
    }

    /** A variable-length ASCII column (not nullable). */
    static byte[] ascii(int index, String value) {
        final byte[] v = value.getBytes(StandardCharsets.US_ASCII);
        // A column is its index, the length of what follows, the 2-byte value length and the
        // bytes; "abc" gives 2+2+2+3 = 9 bytes.
        return ByteBuffer.allocate(6 + v.length).putShort((short) index).putShort((short) (2 + v.length))
                .putShort((short) v.length).put(v).array();
    }

    /** A signed 64-bit column (nullable, not null). */
    static byte[] bigint(int index, long value) {
        // The 0 after the length 10 is the not-null indicator, followed by the 8-byte value.
        return ByteBuffer.allocate(14).putShort((short) index).putShort((short) 10).putShort((short) 0)
                .putLong(value).array();
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    Path writeTo(Path file) throws IOException {
        return Files.write(file, bytes());
    }
}
