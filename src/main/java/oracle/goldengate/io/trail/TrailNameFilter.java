package oracle.goldengate.io.trail;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Used to filter the dir.dat for the trails contained.
 */
public class TrailNameFilter
    implements FilenameFilter
{
    private Pattern pattern;
    private final String prefix;


    /**
     * Filters based on a trail name prefix AND NUMBER.
     *
     * This class uses a regular expression to recognize a prefix followed
     * by digits; the prefix and digits together are 8 characters long.
     *
     * @param prefix trail name prefix (case-insensitive)
     */
    public TrailNameFilter(String prefix) {
        this.prefix = prefix;

        final int prefixLen = prefix.length();
        // Prefix and digits together make 8 characters, so a 2-character prefix needs 6 digits; a
        // prefix longer than 8 gives a negative count and an invalid pattern.
        final int remaining = 8 - prefixLen;

        // for 2 char name prefix: 6 digits
        // for 4 char name prefix: 4 digits
        // for 8 char name prefix: 0 digits

        String regex = prefix  + "\\d{" + remaining + "}";
        this.pattern = Pattern.compile(regex,
                        Pattern.CASE_INSENSITIVE
                       );
    }


    /**
     * dirdat folder containing trail files.
     *
     * @param dirdat the folder to read
     * @param fname the name of each file in the dirdat folder
     *
     * @return true if the file name given is a trail
     */
    @Override
    public final boolean accept(File dirdat, String fname) {
        // matches requires the whole file name to fit, so names with extensions or extra
        // characters are excluded.
        return pattern.matcher(fname).matches();
    }


    public String getPattern() {
        return pattern.toString();
    }

    @Override
    public String toString() {
        return prefix;
    }
}
