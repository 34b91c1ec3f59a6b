package oracle.goldengate.trail.tao;

/**
 * A recovery record (restart abend, restart OK, recovery end); it carries a
 * record header and no column data.
 */
public class RecoveryOperation
    extends Record
{
    /**
     * Only the raw bytes are kept. Record.toString prints the header fields.
     */
    public RecoveryOperation(byte[] allRecordBytes) {
        super(allRecordBytes);
    }
}
