package oracle.goldengate.trail.tao;

/**
 * One column of a data image: its index and the bytes that follow its
 * 2-byte index and 2-byte length in the record.
 */
public class DataImageColumn
{
    /**
     * The array is stored and returned as given; getBytes does not copy it.
     */
    private final int index;
    private final byte[] bytes;

    public DataImageColumn(int index, byte[] bytes) {
        this.index = index;
        this.bytes = bytes;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
