/*
 * Decodes one trail record header from a channel. A four-byte token header is read first and gives
 * the record header's length. That many bytes are then read and decoded at fixed big-endian
 * offsets 0 to 33, followed by a NUL-terminated table name. Each value is stored twice: raw in the
 * nested Rec, which only toString uses, and in GGHeader fields that the getters return, some
 * converted to TableName, Date, TxState or OpType. All state is set once, in the constructor.
 */
package oracle.goldengate.io.trail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.DateString;

public class GGHeader {

    /**
     * Decodes the prefix that comes before every record header; its length field sizes the read in
     * the GGHeader constructor.
     */
    public static class TokenHdr {
        /**
         * Four bytes holds exactly one type byte, one info byte and one short.
         */
        public TokenHdr(ReadableByteChannel input) throws IOException {
            this(input, 4);
        }

        /**
         * Reads one fixed-size token header: a type byte, an info byte, then a big-endian short
         * length at offset 2. Relative gets are used, so a read of fewer than four bytes, as at the
         * end of the trail, throws BufferUnderflowException.
         */
        public TokenHdr(ReadableByteChannel in, int size) throws IOException {
            ByteBuffer buf = ByteBuffer.allocate(size);
            // Keeps the channel's read count, where -1 means end of stream.
            status = in.read(buf);
            buf.flip();
            hdr_ind = buf.get();
            info = buf.get();
            len = buf.getShort();
        }

        public char getTokenType() {
            // A byte-to-char cast sign-extends, so a type byte of 0xC8 becomes char 0xFFC8 rather
            // than 0x00C8.
            return (char) hdr_ind;
        }

        public int getStatus() {
            return status;
        }

        public short getLength() {
            return len;
        }

        private byte hdr_ind;
        private byte info; // quad
        private short len;

        private int status;

        @Override
        public String toString() {
            StringBuilder tmp = new StringBuilder();
            tmp.append("TokenHdr(type=").append(this.getTokenType());
            // Prints the type both as a character and as its numeric value.
            tmp.append("(").append((short) this.getTokenType()).append("), ");
            tmp.append("len=").append(this.getLength()).append(")");
            return tmp.toString();
        }
    } // TokenHdr

    /**
     * A string snapshot of the token header, kept because the TokenHdr object itself is not
     * retained.
     */
    private final String tokenHdrInfo;
    private int recLength;

    private boolean isCompressed;
    private boolean isContinued;
    private int recordCount;
    private long auditPos;

    private int auditRBA;

    private int txIndicator;

    private int ioType;

    public boolean isBefore() {
        return isBefore;
    }

    private boolean isBefore;
    private boolean isAfter;

    private Date auditTS;
    private long auditTS_julian;

    /**
     * First holds the token header's read count, then is overwritten by the read count of the
     * record header body.
     */
    private int status;

    /**
     * Raw copy of every header byte, in the order it appears in the buffer.
     */
    static class Rec {
        /* lang spec defines the size only. */
        byte hdrInd; // char
        byte partition; // is quad
        byte undoStmt; // char
        byte bfrAftr; // char
        short recLen;
        byte iotype;

        public String toString() {
            String s = "";
            s = s + "  header (constant ) = " + hdrInd + "\n";
            // Bit 0x04 of the partition byte is the compression flag, the same test the
            // constructor uses.
            s += "  compressed? (" + ((partition & 0x04) != 0) + ") = " + partition + "\n";
            s = s + "  undo? = " + undoStmt + "\n";
            s = s + "  before/after = " + (char) bfrAftr + "\n";
            s += "  length of rec = " + recLen + " => continued? " + continued + " (chunks = " + recCount + ")" + "\n"; // See also auditPos & rba.
            s = s + "  I/O type = " + DsOperation.OpType.getOpType(iotype) + ", " + iotype + "\n";
            s = s + "  (tandem) originating node = " + origNode + "\n";
            s += "  timestamp commit = " + TrailDataSource.julianLongToDate(auditTS) + " ( julian=" + auditTS + " )" + "\n";

            s = s + "  seq no = " + auditPos + "\n";
            s = s + "  rba (from auditPos) = " + auditRBA + "\n";
            s = s + "  tx indicator (first/middle/last/whole) = " + txInd + "\n";
            s = s + "  format type (must be ASCII 'R') = " + (char) formatType + "\n";
            s = s + "  (tandem) start of data is syskey? = " + sysKeyLen + "\n";
            s = s + "  (unused) is zero " + incomplete + "\n";
            s = s + "  table='" + table + "'";
            return s;
        }

        byte origNode;
        long auditTS;

        long auditPos;
        int auditRBA; // RBA for an sequential I/O audit trail file
        byte txInd;
        byte formatType; // char
        byte sysKeyLen;
        byte incomplete;
        byte continued;
        byte recCount;

        private String table;

    } // Rec

    private int endPosition;

    private Rec rec = new Rec();

    /**
     * Reads the token header and the record header that follows it from the channel.
     *
     * @param in
     *            channel positioned at the start of a record
     * @throws IOException
     */
    public GGHeader(ReadableByteChannel in) throws IOException, TrailException {
        TokenHdr hdr = new TokenHdr(in);
        tokenHdrInfo = hdr.toString();
        this.status = hdr.getStatus();
        // A read count of -1 means the channel was already at end of stream.
        if (hdr.getStatus() == -1) {
            throw new TrailException("Unexpected End Of Trail");
        }
        // length of rec is known now

        if (hdr.getLength() < 34) {
            throw new TrailException("Invalid record header length: " + hdr.getLength());
        }

        // The buffer is sized to the whole declared length, so it also holds the table name bytes
        // after offset 34.
        ByteBuffer buf = ByteBuffer.allocate(hdr.getLength());
        // A single read may return fewer bytes than requested, so the limit after flip is checked
        // below against the requested length.
        status = in.read(buf);

        buf.flip();

        if (buf.limit() < hdr.getLength()) {
            throw new TrailException("Incomplete record header: " + buf.limit() + " of " + hdr.getLength() + " bytes read");
        }

        // Absolute gets leave the buffer position at 0, which is why the position is set to 34
        // before the name scan.
        rec.hdrInd = buf.get(0);
        rec.partition = buf.get(1);

        isCompressed = (rec.partition & 0x04) != 0;

        rec.undoStmt = buf.get(2);

        rec.bfrAftr = buf.get(3); // compare with 'B' or 'A'

        final char tmpBfrAftr = (char) rec.bfrAftr;

        // Any byte other than 'B' or 'A' leaves both flags false. The assertion below only catches
        // this when assertions are enabled.
        this.isBefore = (tmpBfrAftr == 'B') ? true : false;
        this.isAfter = (tmpBfrAftr == 'A') ? true : false;

        assert (isBefore ^ isAfter) : "column value must be a 'before' XOR 'after' image";

        // getShort is signed, so a stored length above 32767 comes back negative.
        rec.recLen = buf.getShort(4);
        this.recLength = rec.recLen;

        rec.iotype = buf.get(6);
        this.ioType = rec.iotype;

        rec.origNode = buf.get(7);

        rec.auditTS = buf.getLong(8);
        this.auditTS_julian = rec.auditTS;

        // The Date is derived once from the julian value at offset 8; both are kept.
        this.auditTS = TrailDataSource.julianLongToDate(auditTS_julian);

        rec.auditPos = buf.getLong(16);
        this.auditPos = rec.auditPos;

        rec.auditRBA = buf.getInt(24);
        this.auditRBA = rec.auditRBA;

        rec.txInd = buf.get(28);
        this.txIndicator = rec.txInd;

        rec.formatType = buf.get(29);

        rec.sysKeyLen = buf.get(30);

        rec.incomplete = buf.get(31);

        rec.continued = buf.get(32);
        // Only a byte of exactly 1 counts as continued; any other value is false.
        this.isContinued = (rec.continued == (byte) 0x01) ? true : false;

        rec.recCount = buf.get(33);
        this.recordCount = rec.recCount;

        StringBuffer tmpChars = new StringBuffer();

        buf.position(34);

        // end of HDR; the NUL-terminated table name follows

        boolean atEnd = false;
        // Stops at the first NUL or at the end of the buffer, with one byte per char. Example:
        // bytes 'H','R','.','E',0 starting at 34 give "HR.E" and leave the position at 39.
        while (!atEnd && buf.hasRemaining()) {
            char c = (char) buf.get();
            if (c != 0x00) { // NUL
                tmpChars.append(c);
            }
            else {
                atEnd = true;
            }
        }
        rec.table = tmpChars.toString();
        this.tableName = new TableName(rec.table);

        // The position is one past the NUL, or equals the header length when no NUL was found.
        this.endPosition = buf.position();

        final int tmpPos = 34 + rec.table.length() * 2; // unicode
        final int tmpPos2 = 34 + rec.table.length(); // ascii
    }

    protected int getEndPosition() {
        return endPosition;
    }

    public TableName getTableName() {
        return tableName;
    }

    private TableName tableName;

    public int getStatus() {
        return status;
    }

    public int getRecordLength() {
        return recLength;
    }

    public boolean isContinued() {
        return isContinued;
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    public int getNumberRecordFragments() {
        return recordCount;
    }

    public long getAuditPos() {
        return auditPos;
    }

    public int getAuditRBA() {
        return auditRBA;
    }

    public Date getAuditTimestamp() {
        return auditTS;
    }

    public DateString getAuditTimestampStr() {
        // Builds a new DateString from the stored Date on every call.
        return new DateString(auditTS);
    }

    public TxState getTxState() {
        // Maps the raw indicator from offset 28 to a transaction state.
        return TxState.getState(this.txIndicator);
    }

    public DsOperation.OpType getOpType() {
        // Maps the raw I/O type from offset 6 to an operation type.
        return DsOperation.OpType.getOpType(this.ioType);
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();

        // Uses the saved token header string, because only that string was kept from the TokenHdr.
        tmp.append("GGHeader(").append("hdr=").append("[").append(tokenHdrInfo).append("]").append(", ");

        tmp.append("len=").append(this.getRecordLength()).append(")");

        tmp.append("rec='").append(rec).append("'");

        return tmp.toString();
    }

} // GGHeader
