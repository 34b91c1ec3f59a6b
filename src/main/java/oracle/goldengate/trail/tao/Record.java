/*
 * Holds the joined bytes of one trail record with the start and end positions and trail name,
 * which are set after construction; toString decodes header fields at fixed offsets.
 */
package oracle.goldengate.trail.tao;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.trail.util.TrailUtil;

/**
 * The raw bytes of one trail record (all of its parts) and where it was read.
 */
public abstract class Record
{
    /** Offset of the record header within a record. */
    protected static final int HEADER_OFFSET = 8;

    private final byte[] bytes;
    /**
     * Both positions stay -1 until set, and toString prints them as they are.
     */
    private long startPosition = -1;
    private long endPosition = -1;
    private String trailName;

    protected Record(byte[] bytes) {
        // The array is kept, not copied, and subclasses decode it in place.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public void setTrailName(String trailName) {
        this.trailName = trailName;
    }

    @Override
    public String toString() {
        final int hdr = HEADER_OFFSET;
        // The IO type byte is at offset 14, the 8-byte IO time at 16, the 8-byte seqno at 24 and
        // the 4-byte rba at 32, all read as signed big-endian values, so the record needs at least
        // 36 bytes.
        return "Trail: " + trailName + "  start: " + startPosition + "  end: " + endPosition
                + "  length: " + bytes.length + "\n"
                + "IO type: " + DsOperation.OpType.getOpType(TrailUtil.getIOType(bytes, 0) & 0xff).fullString()
                + "  IO time: " + TrailUtil.bytesContainingJulianLongToString(bytes, hdr + 8, 8)
                + "  seqno: " + TrailUtil.bytesToLongString(bytes, hdr + 16, 8)
                + "  rba: " + TrailUtil.bytesToLongString(bytes, hdr + 24, 4) + "\n";
    }
}
