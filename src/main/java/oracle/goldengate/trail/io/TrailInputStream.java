package oracle.goldengate.trail.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import oracle.goldengate.io.trail.TrailNameFilter;

/**
 * One stream over the trail files of a directory: the files whose names match
 * the trail prefix, read in name (sequence number) order. Each file is opened
 * only when the previous one is exhausted.
 */
public class TrailInputStream
    extends GGInputStream
{
    private static final int END_OF_INPUT = -2;

    private final String dataDir;
    private final String trailPrefix;
    private final File[] files;

    private int fileIndex = -1;
    private InputStream current = null;
    private long position = 0;

    /**
     * @param dataDir the directory of the trail files
     * @param trailPrefix a trail name prefix, without number
     */
    public TrailInputStream(String dataDir, String trailPrefix) {
        this.dataDir = dataDir;
        this.trailPrefix = trailPrefix;
        // listFiles gives null for a missing or unreadable directory. An empty list makes the
        // first read return -2.
        final File[] found = new File(dataDir).listFiles(new TrailNameFilter(trailPrefix));
        files = (found == null) ? new File[0] : found;
        // File order is lexicographic path order. It matches sequence order only while all numbers
        // have the same digit count.
        Arrays.sort(files);
    }

    private boolean nextFile() throws IOException {
        // The previous file is closed first. Position restarts at 0 because it is an offset within
        // the current file.
        close();
        if (fileIndex + 1 >= files.length) {
            return false;
        }
        ++fileIndex;
        current = new BufferedInputStream(new FileInputStream(files[fileIndex]));
        position = 0;
        return true;
    }

    /**
     * Fills the requested length from the current file. A file that is
     * exhausted before anything was read gives way to the next file; one that
     * ends part way gives a short count.
     *
     * @return the number of bytes read, or -2 after the last file
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            if (current == null && !nextFile()) {
                break;
            }
            final int n = current.read(b, off + total, len - total);
            // End of file: a partly filled buffer is returned short, so one read never joins bytes
            // from two files. With nothing read yet, the next file is tried.
            if (n < 0) {
                if (total > 0) {
                    break;
                }
                close();
                continue;
            }
            total += n;
            position += n;
        }
        // -2 only when nothing was read for a positive length; a zero-length read returns 0.
        return (total == 0 && len > 0) ? END_OF_INPUT : total;
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        // At end of input this single-byte read returns -1, not -2.
        return (read(b, 0, 1) == 1) ? (b[0] & 0xff) : -1;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public String getFileName() {
        // Null until the first read opens a file. After the last file it keeps that file's name.
        return (fileIndex < 0) ? null : files[fileIndex].getPath();
    }

    @Override
    public void close() throws IOException {
        // Only the current file is closed. fileIndex is kept, so a later read opens the following
        // file.
        if (current != null) {
            current.close();
            current = null;
        }
    }

    @Override
    public String toString() {
        return "TrailInputStream(dir=" + dataDir + ", prefix=" + trailPrefix
                + ", file=" + getFileName() + ", position=" + position + ")";
    }
}
