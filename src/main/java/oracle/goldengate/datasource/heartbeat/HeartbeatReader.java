package oracle.goldengate.datasource.heartbeat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to manage heartbeat information.
 */
public final class HeartbeatReader {

    /**
     * One mapper is shared by every load in this class; it is only read from after the static
     * initializer runs.
     */
    private static ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private HeartbeatReader() {
    }

    /**
     * Method retrieves heartbeat information from the heartbeat file.  The heartbeat is generated
     * from extract, routing network and replicate information.  This information is then output
     * to a string that can be displayed to the audit log or to system.out.
     * @param groupName     String containing the name of the extract to use.  Cannot be null or blank.
     * @param skipHeading   Set to true to skip output of the header fields.  If the heartbeat is to be displayed
     *                      to the audit log, then set this to true.  Otherwise, set to false.
     * @return String containing the information to be displayed.
     */
    public static String getHeartbeat(String groupName, boolean skipHeading) {

        //
        //  Get the name of the heartbeat file and ensure it exists.
        //
        String hbFileName = HeartbeatManager.getHeartbeatFileName(groupName.toUpperCase());
        // The file name comes from the upper-cased group, so "ext1" and "EXT1" read the same
        // heartbeat file.
        File hbFile = new File(hbFileName);
        if(!hbFile.exists())
            return "No Heartbeat found for " + groupName + ".";

        //
        //  Load the heartbeat file.
        //
        HeartbeatRecord hbRec;
        try {
            // Any failure here, whether a parse error or an IO error, is returned as text instead
            // of being thrown, so a caller that prints it always has output.
            hbRec = mapper.readValue(hbFile,HeartbeatRecord.class);
        } catch(Exception e) {
            return "Exception '" + e.getClass().getCanonicalName() + "' occurred loading Heartbeat History File '" + hbFileName +
                    "', Error is '" + e.getMessage() + "'.";
        }

        // Each inner list is one output row. When skipHeading is false, the title row must come
        // first because formatOutput prints rows in list order.
        List<List<String>> rows = new ArrayList<>();

        // Add the column header fields if needed.
        if(!skipHeading) {
            List<String> title = new ArrayList<>();
            title.add("LAG");
            title.add("AGE");
            title.add("FROM");
            title.add("TO");
            title.add("PATH");
            rows.add(title);
        }

        //
        //  Format the heartbeat information.
        //
        if(hbRec.getHeartbeatTimestamp() == null || hbRec.getHeartbeatTimestamp().isEmpty() ||
            hbRec.getOutgoingReplicatTs() == null || hbRec.getOutgoingReplicatTs().isEmpty())
            return "Heartbeat Record is missing required data.";

        // Lag is the time from the heartbeat timestamp to the outgoing replicat timestamp. Age is
        // the time from the heartbeat timestamp to now. Both are in milliseconds, so a heartbeat
        // at 10:00:00.000 applied at 10:00:02.500 gives a lag of 2500.
        long inbound = HeartbeatManager.convertDateTime(hbRec.getHeartbeatTimestamp());
        long outbound = HeartbeatManager.convertDateTime(hbRec.getOutgoingReplicatTs());
        long lag = outbound - inbound;
        long age = System.currentTimeMillis() - inbound;
        //
        //  each row as a list of column values.  Add the lag, age, from and to values to create an entire record.
        //
        List<String> cols = new ArrayList<>();
        // The five values added here must stay in the same order as the title columns LAG, AGE,
        // FROM, TO and PATH.
        cols.add(formatMillis(lag));
        cols.add(formatMillis(age));
        // These values may be null because the record omits null fields; like the path, they
        // then show "null".
        cols.add(String.valueOf(hbRec.getRemoteDatabase()));
        cols.add(String.valueOf(hbRec.getLocalDatabase()));
        cols.add(hbRec.getIncomingExtract() + " ==> " + hbRec.getOutgoingReplicat());
        rows.add(cols);

        //
        //  Format the information and output as a string to be displayed.
        //
        return formatOutput(rows);
    }

    /**
     * Method retrieves heartbeat history, summarized per history file.
     * @param groupName String containing the name of the extract.  May not be null.
     * @return String containing the history to be displayed.
     */
    public static String getHeartbeatHistory(String groupName) {

        //
        // Get a list of history files.  Does it exist and are there any history files?
        //
        List<File> histFiles = HeartbeatManager.getHistoryFiles(groupName.toUpperCase());
        // This catches the case where no history files exist. A file that is listed but cannot be
        // read or parsed is skipped later in the loop.
        if(histFiles.isEmpty()) {
            return "No Heartbeat History found for " + groupName + ".";
        }

        //
        //  Add the column heading.
        //
        List<List<String>> rows = new ArrayList<>();
        // The heading is always added, even when every file is skipped, so the result can be just
        // this one row.
        List<String> title = new ArrayList<>();
        title.add("DATE");
        title.add("MIN");
        title.add("AVG");
        title.add("MAX");
        rows.add(title);

        //
        //  For each history file, get a list of heartbeat records and summarize the information.
        //
        for(File file: histFiles) {

            //
            //  Get the date value from the file name.  If not found skip this file.
            //
            Optional<String> dateStrOpt = getDateFromFile(groupName.toUpperCase(), file);
            // The date is matched against the upper-cased group, so a listed file whose name uses
            // different case, or lacks the date suffix, is skipped.
            if(!dateStrOpt.isPresent())
                continue;
            String dateStr = dateStrOpt.get();

            //
            //  Load the records for this file.  Skip if no heartbeat records are found.
            //
            Optional<List<HeartbeatRecord>> hbOpt = getHistory(file);
            if(!hbOpt.isPresent())
                continue;

            //
            //  Iterate through each heartbeat record and summarize the information.
            //
            long totalLag = 0;
            // minLag and maxLag start at the far ends so that the first valid record sets both. A
            // file in which no record has both timestamps is skipped.
            long aveLag = 0;
            long maxLag = Long.MIN_VALUE;
            long minLag = Long.MAX_VALUE;
            List<HeartbeatRecord> recs = hbOpt.get();
            // Only records with both timestamps are counted, so a record missing either one does
            // not pull the average down.
            int count = 0;
            for(HeartbeatRecord hb: recs) {
                if (hb.getHeartbeatTimestamp() != null && !hb.getHeartbeatTimestamp().isEmpty() &&
                        hb.getOutgoingReplicatTs() != null && !hb.getOutgoingReplicatTs().isEmpty()) {
                    long inbound = HeartbeatManager.convertDateTime(hb.getHeartbeatTimestamp());
                    long outbound = HeartbeatManager.convertDateTime(hb.getOutgoingReplicatTs());
                    long diff = outbound - inbound;
                    totalLag += diff;
                    ++count;
                    if (diff > maxLag)
                        maxLag = diff;
                    if (diff < minLag)
                        minLag = diff;
                }
            }
            // avoid dividing by zero when there are no records.
            if(count == 0)
                continue;
            aveLag = totalLag / count;

            //
            //  Add the history record to the output total.
            //
            List<String> cols = new ArrayList<>();
            cols.add(dateStr);
            cols.add(formatMillis(minLag));
            cols.add(formatMillis(aveLag));
            cols.add(formatMillis(maxLag));
            rows.add(cols);

        }

        // Format the information that will be displayed.
        return formatOutput(rows);
    }

    /**
     * This method loads a file of heartbeat history records.
     * @param histFile  File containing history records.  May not be null.
     * @return Optional contains a value if loading the file was successful.
     */
    private static Optional<List<HeartbeatRecord>> getHistory(File histFile) {

        // Ensure file exists, if not return an empty Optional.
        if(!histFile.exists())
            return Optional.empty();

        // Load the file, return an empty Optional if an exception is encountered.
        HeartbeatHistoryRecord histRec;
        try {
            // A failure is reported on stderr and then the file is skipped, so one bad file does
            // not stop the rest of the history from being summarized.
            histRec = mapper.readValue(histFile, HeartbeatHistoryRecord.class);
        } catch (Exception e) {
            System.err.println("Exception " + e.getClass().getCanonicalName() +
                    " occurred loading Heartbeat History File '" + histFile.getAbsolutePath() +
                    "' Error is " + e.getMessage() + ".");
            return Optional.empty();
        }

        // return the list of records.
        return Optional.of(histRec.getRecords());
    }

    /**
     * This method retrieves the date value from a heartbeat history file name.
     * @param groupName String containing the name of the extract.  May not be null or blank.
     * @param file      File containing the history records.   May not be null or blank.
     * @return Optional contains a String if a date is found.
     */
    private static Optional<String> getDateFromFile(String groupName, File file) {

        //  Create a regex pattern, only files that match this pattern are valid history records.
        Pattern pattern = Pattern.compile(groupName + "-hb-(\\d{4})-(\\d{2})-(\\d{2}).json");
        // The group name is placed in the pattern without quoting, so any regex characters in it
        // act as regex. The '.' before json also matches any character.
        StringBuilder sb = new StringBuilder();

        // Determine if the file name matches the regex pattern, if not return an empty Optional.
        Matcher matcher = pattern.matcher(file.getName());
        // The pattern always has exactly three groups, so groupCount() == 3 holds whenever
        // matches() succeeds.
        if(matcher.matches() && matcher.groupCount() == 3) {

            // The years, months and days are in a group.  Create a date string and return it.
            sb.append(matcher.group(1));
            sb.append("-");
            sb.append(matcher.group(2));
            sb.append("-");
            sb.append(matcher.group(3));
            return Optional.of(sb.toString());
        }

        // file name is invalid, return an empty Optional.
        return Optional.empty();
    }

    /**
     * This method formats millis into <days>d <hours>h <minutes>m <seconds>.<millis>s.  Days, hours and
     * minutes are only included when they are non zero.
     * @param millis Number of milliseconds to format.
     * @return Formatted duration string.
     */
    private static String formatMillis(long millis) {

        // A negative duration, such as a lag under clock skew, is its size after a minus sign.
        if(millis < 0)
            return "-" + formatMillis(-millis);

        // Determine number of seconds.
        long sec = 0;
        // Each unit is divided from the full count of the unit below it, and the remainders are
        // taken afterwards. For 90061001 ms this gives sec 90061, min 1501, hr 25 and day 1,
        // printed as "1d 1h 1m 1.1s".
        if(millis > 999) {
            sec = millis / 1000;
        }

        // Determine number of minutes.
        long min = 0;
        if(sec > 59)
            min = sec / 60;

        // Determine number of hours.
        long hr = 0;
        if(min > 59)
            hr = min / 60;

        // Determine number of days.
        long day = 0;
        if(hr > 23)
            day = hr / 24;

        // Output the values, use mod to determine residual value of hr, minute, second and millie.
        long mod_milli = millis % 1000;
        long mod_sec = sec > 0 ? sec % 60 : 0;
        long mod_min = min > 0 ? min % 60 : 0;
        long mod_hr = hr > 0 ? hr % 24 : 0;

        // Create a string to contain the formatted timestamp.
        StringBuilder sb = new StringBuilder();

        // Add days if needed.
        if(day > 0)
            sb.append(day).append("d ");

        // Add hours next.
        if(mod_hr > 0)
            sb.append(mod_hr).append("h ");

        // Add minutes.
        if(mod_min > 0)
            sb.append(mod_min).append("m ");

        // Always add seconds and millis.
        sb.append(mod_sec).append(".").append(String.format("%03d", mod_milli)).append("s");

        return sb.toString();
    }

    /**
     * This method formats the rows into a string with columns.  Each groups of values in
     * a list are columns.  A new line is created after the entire group of columns are
     * written to the string.
     * @param vals Rows, each a list of column values.
     * @return Formatted string.
     */
    private static String formatOutput(List<List<String>> vals) {
        StringBuilder sb = new StringBuilder();

        // Determine the widest column.
        int maxColSize = 0;
        // A single width, taken from the widest cell in any row, is used for every column, so all
        // columns line up with one another.
        for(List<String> cols: vals) {
            for(String col: cols) {
                if(col.length() > maxColSize)
                    maxColSize = col.length();
            }
        }

        //
        //  Write the list of columns to the string with at least 2 spaces between each value.
        //
        for(List<String> cols: vals) {
            // Each cell is padded to the widest cell plus 2, so columns are separated by at least
            // two spaces.
            for(String col: cols)
                sb.append(pad(col, maxColSize + 2));

            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Helper method to ensure minimum padding is used.
     * @param val       Value to pad.
     * @param maxLength Length to pad the value to.
     * @return The value followed by at least one space.
     */
    private static String pad(String val, int maxLength) {
        // At least one space is always appended, even when the value already meets or exceeds
        // maxLength.
        int padLen = 1;
        if(val.length() < maxLength)
            padLen = maxLength - val.length();
        char[] pc = new char[padLen];
        Arrays.fill(pc, ' ');
        return val + new String(pc);
    }

    /**
     * Displays command help for HeartbeatReader.
     */
    private static void basicUsage() {
        System.out.println("\tValid Commands Are: ");
        System.out.println("\tLAG, ADD HEARTBEATTABLE, ALTER HEARTBEATTABLE and INFO HEARTBEATTABLE");
    }

    private static void addUsage() {
        System.out.println("Usage:");
        System.out.println("\tADD HEARTBEATTABLE [, FREQUENCY number in seconds] [, RETENTION_TIME number in days] | [, PURGE_FREQUENCY number in days]");
    }

    private static void alterUsage() {
        System.out.println("Usage:");
        System.out.println("\tALTER HEARTBEATTABLE [, FREQUENCY number in seconds] [, RETENTION_TIME number in days] | [, PURGE_FREQUENCY number in days]");
    }

    private static void infoUsage() {
        System.out.println("Usage:");
        System.out.println("\tINFO HEARTBEATTABLE");
    }

    private static void lagUsage() {
        System.out.println("Usage:");
        System.out.println("\tLAG <Group Name> | HISTORY");
    }

    private static void deleteUsage() {
        System.out.println("Usage:");
        System.out.println("\tDELETE HEARTBEATTABLE");
        System.out.println("\tDELETE HEARTBEATENTRY <Group Name>");
    }

    /**
     * Holds one key and value taken from a comma-separated argument segment.
     */
    private static class PropertyPair {
        public String key;
        public String value;

        public PropertyPair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The arguments from begin onward are joined with spaces and then split on commas. Each
     * segment must contain exactly two space-separated words. For example, "FREQUENCY 60 ,
     * RETENTION_TIME 30" gives two pairs, while "FREQUENCY 60 RETENTION_TIME 30" with no comma
     * fails.
     */
    private static List<PropertyPair> parseArgs(String[] args, int begin) throws InvalidPropertiesFormatException {
        // parse the parameters
        List<PropertyPair> ret = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for(int i = begin; i < args.length; ++i) {
            sb.append(args[i]).append(" ");
        }
        // Empty segments between consecutive commas are dropped by StringTokenizer. A segment made
        // only of spaces has zero tokens and throws an error.
        StringTokenizer st = new StringTokenizer(sb.toString(), ",");
        while(st.hasMoreTokens()) {
            String segment = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(segment, " ");
            if(st2.countTokens() != 2)
                throw new InvalidPropertiesFormatException("Invalid Property Segment '" + segment +
                        "' Specified, Ensure Properties are delimited with a Comma.");

            PropertyPair pair = new PropertyPair(st2.nextToken(), st2.nextToken());
            ret.add(pair);
        }
        return ret;
    }

    private static void doLag(String[] args) {

        // With no group given, every group is printed. Only the first one prints the heading, so
        // the rows form a single table.
        if(args.length == 1) {
            List<String> groups = HeartbeatManager.getHeartbeatGroupNames();
            if(groups.isEmpty()) {
                System.out.println("No Heartbeat records found.");
                return;
            }
            System.out.println("Lag Information From Heartbeat Table");
            boolean skip = false;
            for(String group: groups) {
                String hbOut = getHeartbeat(group, skip);
                System.out.print(hbOut);
                skip = true;
            }
            return;
        }


        if(args.length > 3) {
            System.out.println("Invalid Number of Parameters for Command.");
            lagUsage();
            return;
        }

        boolean showHistory = false;

        if(args.length > 2) {
            if (!args[2].equalsIgnoreCase("HISTORY")) {
                System.out.println("Invalid Parameters of " + args[2] + ".");
                lagUsage();
                return;
            }
            showHistory = true;
        }

        String groupName = args[1];
        // The heading is always shown for a single group.
        String hbOut = getHeartbeat(groupName, false);
        System.out.println("Lag Information From Heartbeat Table.");
        System.out.println(hbOut);
        if(showHistory) {
            System.out.println("\nLag History");
            System.out.println(getHeartbeatHistory(groupName));
        }
    }

    private static void doInfo(String[] args) {

        if(args.length != 2) {
            System.out.println("Invalid Number of Command Parameters.");
            infoUsage();
            return;
        }

        if(!args[1].equalsIgnoreCase("HEARTBEATTABLE")) {
            System.out.println("Invalid Subcommand '" + args[1] + "'.");
            infoUsage();
            return;
        }

        HeartbeatProperties props = HeartbeatProperties.getInstance();
        if(props.doesPropertiesExist()) {
            System.out.println(props.toString());
            return;
        }

        System.out.println("Heartbeat Properties do not exist.");
    }

    private static void doAddAlter(String[] args) {

        boolean addMode = false;

        if (args[0].equalsIgnoreCase("ADD"))
            addMode = true;

        if (args.length < 2) {
            System.out.println("Invalid Number of Command Parameters.");
            if (addMode)
                addUsage();
            else
                alterUsage();
            return;
        }

        // The form "HEARTBEATTABLE," is accepted so that a comma typed directly after the
        // subcommand does not reach the property parser.
        if (!(args[1].equalsIgnoreCase("HEARTBEATTABLE") || args[1].equalsIgnoreCase("HEARTBEATTABLE,"))) {
            System.out.println("Invalid Subcommand '" + args[1] + "'.");
            if (addMode)
                addUsage();
            else
                alterUsage();
            return;
        }

        HeartbeatProperties props = HeartbeatProperties.getInstance();
        // ADD only fails when the properties exist and are already enabled. ADD on properties that
        // exist but are disabled re-enables them and then applies the new values.
        if (props.doesPropertiesExist()) {
            if (addMode) {
                if (props.isHeartbeatEnabled()) {
                    System.out.println("Heartbeat Properties Already Exist, Use 'ALTER HEARTBEATTABLE' to modify the properties.");
                    return;
                }
                props.setHeartbeatEnabled(true);
            }
        } else if (addMode) {
            props.setHeartbeatEnabled(true);
        } else {
            System.out.println("Heartbeat Properties Does Not Exist, Use 'ADD HEARTBEATTABLE' to create the properties.");
            return;
        }

        List<PropertyPair> pairs;

        try {
            // No property is changed here until parsing has succeeded. After that, every pair is
            // attempted, so errors are collected for all of them before anything is saved.
            pairs = parseArgs(args, 2);
        } catch(InvalidPropertiesFormatException e) {
            System.out.println(e.getMessage());
            return;
        }

        boolean hasErrors = false;
        for(PropertyPair pair: pairs) {
            Optional<String> errors = props.modifyParameter(pair.key, pair.value);
            if(errors.isPresent()) {
                System.out.println(errors.get());
                hasErrors = true;
            }
        }
        if(hasErrors) {
            if(addMode)
                addUsage();
            else
                alterUsage();
            return;
        }

        try {
            props.save();
        } catch (IOException e) {
            System.out.println("An IO Error Occurred Saving the Heartbeat Properties, Error is " + e.getMessage() + ".");
            e.printStackTrace();
            return;
        }
        System.out.println(addMode ? "Heartbeat table is now enabled." : "Heartbeat table has been Altered.");
        System.out.println(props.toString());

    }

    private static void doDelete(String[] args) {
        if(args.length < 2) {
            System.out.println("Invalid Number of Command Parameters.");
            deleteUsage();
            return;
        }

        String groupName = null;
        boolean disableHeartbeat = true;

        // DELETE HEARTBEATTABLE only disables heartbeats and saves that state. It does not remove
        // any heartbeat files.
        switch (args[1].toUpperCase()) {
            case "HEARTBEATTABLE":
                break;
            case "HEARTBEATENTRY":
                if(args.length != 3) {
                    System.out.println("Invalid Number of Parameters for Command.");
                    deleteUsage();
                    return;
                }
                groupName = args[2].toUpperCase();
                disableHeartbeat = false;
                break;
            default:
                System.out.println("Invalid Subcommand '" + args[1] + "'.");
                deleteUsage();
                return;
        }

        if(disableHeartbeat) {
            HeartbeatProperties props = HeartbeatProperties.getInstance();
            props.setHeartbeatEnabled(false);
            try {
                props.save();
            } catch (IOException e) {
                System.out.println("IO Error Saving Heartbeat Properties, Error is " + e.getMessage() + ".");
                return;
            }
            System.out.println("Heartbeat Table is now Disabled.");
            return;
        }

        String hbFileName = HeartbeatManager.getHeartbeatFileName(groupName);
        File hbFile = new File(hbFileName);
        if(!hbFile.exists()) {
            System.out.println("No Heartbeat found for " + groupName + ".");
            return;
        }

        boolean hbDeleted = hbFile.delete();
        if(!hbDeleted) {
            System.out.println("Delete of Heartbeat File for " + groupName + " Failed, Will be Deleted When the Process Terminates.");
            hbFile.deleteOnExit();
        }
        List<File> histFiles = HeartbeatManager.getHistoryFiles(groupName);
        // count includes the heartbeat file and each history file only when actually deleted.
        int count = hbDeleted ? 1 : 0;
        for(File file: histFiles) {
            if (!file.delete()) {
                System.out.println("Delete of Heartbeat History File " + file.getName() + " Failed, Will be Deleted When the Process Terminates.");
                file.deleteOnExit();
            } else
                ++count;
        }
        System.out.println("Heartbeat File Entries for " + groupName + " has Been Removed, " + count + " Files Deleted.");
    }

    public static void main(String[] args) throws Exception {

        if(args.length < 1) {
            System.out.println("Invalid Number of Command Arguments.");
            basicUsage();
            return;
        }

        // Commands are case-insensitive. ADD and ALTER share one handler, which tells them apart
        // by args[0].
        String command = args[0].toUpperCase();

        switch(command) {

            case "LAG":
                doLag(args);
                break;
            case "INFO":
                doInfo(args);
                break;
            case "ADD":
            case "ALTER":
                doAddAlter(args);
                break;
            case "DELETE":
                doDelete(args);
                break;
            default:
                System.out.println("Invalid Command '" + args[0] + "' specified.");
                basicUsage();
                break;
        }
    }
}
