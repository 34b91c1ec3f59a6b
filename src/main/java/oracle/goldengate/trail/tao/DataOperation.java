package oracle.goldengate.trail.tao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.io.trail.TrailRecord.DataImage2;
import oracle.goldengate.trail.util.TrailUtil;

/**
 * A data record (insert, update, delete, truncate), decoded into its table
 * name and its images. Each record part holds, after its record token, one or
 * more header tokens each followed by a data token; the data is a run of
 * columns, each a 2-byte index, a 2-byte length and that many bytes.
 */
public class DataOperation
    extends Record
{
    private final String tableName;
    private final List<DataImage2> images = new ArrayList<>();

    /**
     * @param allRecordBytes the bytes of all parts of the record, joined
     */
    public DataOperation(byte[] allRecordBytes) {
        super(allRecordBytes);
        final byte[] b = allRecordBytes;

        // The name starts 34 bytes into the header and ends at a NUL or at the header end. The
        // header length is the 2-byte length of the header token, record bytes 6-7.
        final int nameStart = HEADER_OFFSET + 34;
        final int hdrEnd = HEADER_OFFSET + TrailUtil.bytesToBigEndianShort(b, 6);
        int nameEnd = nameStart;
        while (nameEnd < hdrEnd && b[nameEnd] != 0) {
            nameEnd++;
        }
        // Non-ASCII bytes decode to the replacement character.
        tableName = new String(b, nameStart, nameEnd - nameStart, StandardCharsets.US_ASCII);

        int part = 0;
        // The parts are joined, and each starts with a 'G' record token. The loop ends at a byte
        // that is not 'G', or when fewer than 8 bytes remain.
        while (part + HEADER_OFFSET <= b.length && b[part] == 'G') {
            // A part's length, at +2 of its token, spans the whole part, token included.
            final int partEnd = part + TrailUtil.bytesToBigEndianShort(b, part + 2);
            int p = part + 4;
            // header and data tokens, up to the token ('T', 'U') or end ('Z') tokens
            while (p + 4 <= partEnd && b[p] != 'T' && b[p] != 'U' && b[p] != 'Z') {
                final int hdr = p + 4;
                // A header token of length 40 at p=12 puts the data token at 16+40=56. A data
                // length of 10 ends the image at 56+4+10=70.
                final int data = hdr + TrailUtil.bytesToBigEndianShort(b, p + 2);
                final int dataEnd = data + 4 + TrailUtil.bytesToBigEndianShort(b, data + 2);
                images.add(image(b, hdr, data + 4, dataEnd));
                p = dataEnd;
            }
            part = partEnd;
        }
    }

    private DataImage2 image(byte[] b, int hdr, int from, int to) {
        // Header byte 3 'B' marks a before image. Byte 6 is the IO type, from which the field
        // compression follows.
        final DataImage2 img = new DataImage2(this, b[hdr + 28]);
        img.setBefore(b[hdr + 3] == 'B');
        img.setFieldCompressionType(compressionType(DsOperation.OpType.getOpType(b[hdr + 6] & 0xff)));

        final List<DataImageColumn> columns = new ArrayList<>();
        int c = from;
        // A column needs its 4-byte index and length to fit before the data end. Column bytes are
        // copied, so they do not share the record array.
        while (c + 4 <= to) {
            final int len = TrailUtil.bytesToBigEndianShort(b, c + 2);
            columns.add(new DataImageColumn(TrailUtil.bytesToBigEndianShort(b, c),
                                            Arrays.copyOfRange(b, c + 4, c + 4 + len)));
            c += 4 + len;
        }
        img.setColumns(columns);
        return img;
    }

    /**
     * Unknown body formats map to FIELDS_UNKNOWN, and toString then skips the image.
     */
    private static int compressionType(DsOperation.OpType opType) {
        switch (opType.getRecordBodyFormat()) {
        case FIELDS_UNCOMPRESSED:
            return DataImage2.FIELDS_UNCOMPRESSED;
        case FIELDS_COMPRESSED:
            return DataImage2.FIELDS_COMPRESSED;
        case FIELDS_PKCOMPRESSED:
            return DataImage2.FIELDS_PKCOMPRESSED;
        case FIELDS_BYTECOMPRESSED:
            return DataImage2.FIELDS_BYTECOMPRESSED;
        default:
            return DataImage2.FIELDS_UNKNOWN;
        }
    }

    /**
     * @return the name of a transaction indicator: BEGIN, MIDDLE, END, WHOLE
     *         or UNKNOWN
     */
    public static String getTxIndicatorName(int txIndicator) {
        return TxState.getState(txIndicator).toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append("Table: ").append(tableName).append("\n");
        for (DataImage2 img : images) {
            // an image of unknown field compression has no name to print
            if (img.getFieldCompressionType() != DataImage2.FIELDS_UNKNOWN) {
                sb.append(img.isBefore() ? "Before image. " : "After image. ").append(img);
            }
        }
        return sb.toString();
    }
}
