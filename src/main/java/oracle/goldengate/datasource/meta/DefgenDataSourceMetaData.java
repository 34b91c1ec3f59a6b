/*
 * Builds table metadata by reading a line-oriented definitions text. The constructors hand a
 * reader to parseFile, which scans every line, keeps the "Definitions created/modified" value and,
 * on each "Definition for table" line, calls readEntry. readEntry reads the next three lines as
 * record length, syskey and column count, then exactly that many column lines, each turned into a
 * ColumnMetaData by parseLine. Each resulting TableMetaData goes into the inherited map through
 * setTableMetaData, so a later definition whose name compares equal replaces an earlier one. A
 * static counter is incremented on construction and decremented in close.
 */
package oracle.goldengate.datasource.meta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefgenDataSourceMetaData extends DsMetaData {

    private static final Logger logger = LoggerFactory.getLogger(DefgenDataSourceMetaData.class);

    /**
     * Separate from the base class counter: construction increments both (the base one through
     * super()), and close decrements both.
     */
    private static final InstanceCounter counter = new InstanceCounter(1, DefgenDataSourceMetaData.class);

    protected static InstanceCounter getCounter() {
        return counter;
    }

    private String modificationDate;

    private String headerTimestamp = "*" + "\n" + "* Definitions created/modified  ";

    private String[] headerFieldDesc = new String[]{
        "*" + "\n" + "*  Field descriptions for each column entry:" + "\n",
        "*     1    Name", "*     2    Data Type",
        "*     3    External Length", "*     4    Fetch Offset", "*     5    Scale",
        "*     6    Level", "*     7    Null", "*     8    Bump if Odd",
        "*     9    Internal Length", "*    10    Binary Length", "*    11    Table Length",
        "*    12    Most Significant DT", "*    13    Least Significant DT", "*    14    High Precision",
        "*    15    Low Precision", "*    16    Elementary Item", "*    17    Occurs", "*    18    Key Column", "*    19    Sub Data Type", "*", "*"
    };

    // Position of each whitespace-separated field in a column entry line
    protected enum ColProp {
        ColumnName("ColumnName", 0),
        DataType("DataType", 1),
        ExternalLength("ExternalLength", 2),
        FetchOffset("FetchOffset", 3),
        Scale("Scale", 4),
        Level("Level", 5),
        Nullable("Nullable", 6),
        BumpIfOdd("BumpIfOdd", 7),
        InternalLength("InternalLength", 8),
        BinaryLength("BinaryLength", 9),
        TableLength("TableLength", 10),
        MostSignificantDT("MostSignificantDT", 11),
        LeastSignificantDT("LeastSignificantDT", 12),
        HighPrecision("HighPrecision", 13),
        LowPrecision("LowPrecision", 14),
        ElementaryItem("ElementaryItem", 15),
        Occurs("Occurs", 16),
        KeyColumn("KeyColumn", 17),
        SubDataType("SubDataType", 18);
        private String name;
        private int offset;

        ColProp(String name, int offset) {
            this.name = name;
            this.offset = offset;
        }

        /**
         * Zero-based position in the array produced by splitting a column line on whitespace; for
         * example, DataType is the second token.
         */
        public int index() {
            return offset;
        }
    }

    /**
     * Each constant holds a regex prefix for one line kind. matches appends ".*" because
     * String.matches needs the whole line to match, and the leading ^ ties the prefix to the line
     * start.
     */
    protected enum Record {
        START_DEF("^Definition for table\\s+"), // Definition for table TBLSTRESS.BIGTABLE
        RECORD_LENGTH("^Record length:\\s+"),
        SYS_KEY("^Syskey:\\s+"),
        COLUMNS("^Columns:\\s+"),
        /**
         * Matches a token starting with a word character, then whitespace, then a digit: a column
         * name followed by its numeric fields.
         */
        COL_ENTRY("^\\w\\S*\\s+[0-9]"),
        END_DEF("^End of definition *"),
        DEF_MODIFICATION_DATE("^\\* *Definitions created/modified *");
        private final String header;

        Record(String pattern) {
            header = pattern;
        }

        public boolean matches(String line) {
            return line.matches(header + ".*");
        }

        public String getValue(String line) {
            // A column entry has no label to strip, so the whole line is its value. Other kinds
            // drop the first match of the prefix, so "Record length:  120" yields "120".
            String ret = (header.equals(COL_ENTRY.header)) ? line : line.replaceFirst(header, "");
            return ret.trim();
        }
    }

    /**
     * Needs at least 19 whitespace-separated tokens; fewer throw ArrayIndexOutOfBoundsException,
     * and a non-numeric field throws NumberFormatException. The line must begin with the name,
     * because leading whitespace yields an empty first token and shifts every field by one.
     */
    private static ColumnMetaData parseLine(int colNum, String colDef) {
        String[] fields = colDef.split("\\s+");

        DsType.GGType ggType = DsType.GGType.valueOf(Integer.parseInt(fields[ColProp.DataType.index()]));
        DsType.GGSubType ggSubType = DsType.GGSubType.valueOf(Integer.parseInt(fields[ColProp.SubDataType.index()]));

        String columnName = fields[ColProp.ColumnName.index()];
        int highPrecision = Integer.parseInt(fields[ColProp.HighPrecision.index()]);
        int lowPrecision = Integer.parseInt(fields[ColProp.LowPrecision.index()]);

        int externalLength = Integer.parseInt(fields[ColProp.ExternalLength.index()]);
        int binaryLength = Integer.parseInt(fields[ColProp.BinaryLength.index()]);
        short fraction = Short.parseShort(fields[ColProp.Scale.index()]);
        // Any nonzero value counts as true, so "1" marks the column nullable and "0" does not.
        boolean isNullable = (Integer.parseInt(fields[ColProp.Nullable.index()]) != 0);
        boolean isKeyColumn = (Integer.parseInt(fields[ColProp.KeyColumn.index()]) != 0);

        int fetchOffset = Integer.parseInt(fields[ColProp.FetchOffset.index()]);
        int level = Integer.parseInt(fields[ColProp.Level.index()]);
        int bumpIfOdd = Integer.parseInt(fields[ColProp.BumpIfOdd.index()]);

        int internalLength = Integer.parseInt(fields[ColProp.InternalLength.index()]);
        int tableLength = Integer.parseInt(fields[ColProp.TableLength.index()]);
        int mostSignificantDT = Integer.parseInt(fields[ColProp.MostSignificantDT.index()]);
        int leastSignificantDT = Integer.parseInt(fields[ColProp.LeastSignificantDT.index()]);
        int elementaryItem = Integer.parseInt(fields[ColProp.ElementaryItem.index()]);
        int occurs = Integer.parseInt(fields[ColProp.Occurs.index()]);

        // The data source type is derived from the type code, the subtype, the scale and the
        // external length together.
        DsType dstype = DsType.getDsType(ggType, ggSubType, fraction, externalLength);

        ColumnMetaData.Meta moreMeta
                = new ColumnMetaData.Meta(fetchOffset, level, bumpIfOdd,
                        internalLength, tableLength, mostSignificantDT,
                        leastSignificantDT, elementaryItem, occurs);

        // The nullable and key flags are narrowed to 0 or 1 shorts, and the zero-based colNum is
        // passed in two argument positions.
        ColumnMetaData clMeta
                = new ColumnMetaData(columnName,
                        colNum, columnName.length(), (short) ggType.getJDBCType(), (short) ggType.getValue(), (short) ggSubType.getValue(),
                        (short) (isNullable ? 1 : 0), (short) (isKeyColumn ? 1 : 0), (short) colNum,
                        externalLength,
                        binaryLength, highPrecision, fraction, (short) -1,
                        moreMeta
                );

        // These checks only run with assertions enabled (-ea). They confirm that the constructors
        // kept the parsed values.
        assert clMeta.isKeyCol() == isKeyColumn;
        assert clMeta.getColumnLength() == externalLength;
        assert clMeta.getNullable() == isNullable;
        assert clMeta.getBinaryLength() == binaryLength;

        assert moreMeta.getFetchOffset() == fetchOffset;
        assert moreMeta.getLevel() == level;
        assert moreMeta.getBumpIfOdd() == bumpIfOdd;

        assert moreMeta.getTableLength() == tableLength;
        assert moreMeta.getMostSignificantDT() == mostSignificantDT;
        assert moreMeta.getLeastSignificantDT() == leastSignificantDT;
        assert moreMeta.getElementaryItem() == elementaryItem;
        assert moreMeta.getOccurs() == occurs;

        return clMeta;

    }

    private DefgenDataSourceMetaData() {
    }

    /**
     * FileReader opens the file before delegation, so a missing file surfaces here as
     * FileNotFoundException, not as ConfigException.
     */
    public DefgenDataSourceMetaData(File sourceDefFile) throws FileNotFoundException, ConfigException {
        // The reader is closed once parsed.
        this(new BufferedReader(new FileReader(sourceDefFile)));
    }

    public DefgenDataSourceMetaData(BufferedReader defGenFile) throws ConfigException {
        super();
        counter.increment();
        // try-with-resources on the parameter closes the reader whether parsing succeeds or
        // throws. NumberFormatException and other runtime exceptions from parsing are not caught
        // and pass through unwrapped.
        try (defGenFile) {
            parseFile(defGenFile);
        } catch (FileNotFoundException fe) {
            // The message shows the reader's toString, not a file path.
            String msg = "Could not find sourcedefs file: " + defGenFile + ", " + fe;
            logger.warn(msg);
            throw new ConfigException(msg, fe);
        } catch (IOException ioe) {
            String msg = "Problems reading sourcedefs file: " + defGenFile + ", " + ioe;
            logger.warn(msg);
            throw new ConfigException(msg, ioe);
        }
    }

    /**
     * Parse DefGen file
     *
     */
    private final void parseFile(BufferedReader sourceDefsInput) throws IOException {
        String line;

        while ((line = sourceDefsInput.readLine()) != null) {
            // These are two separate checks, not else-if. The START_DEF branch consumes further
            // lines from the same reader, so the loop resumes after that table's last column line.
            // Lines such as "End of definition" simply match nothing. If several date lines
            // appear, the last one wins.
            if (Record.DEF_MODIFICATION_DATE.matches(line)) {
                setModificationDate(Record.DEF_MODIFICATION_DATE.getValue(line));
            }
            if (Record.START_DEF.matches(line)) {
                TableName tname = new TableName(Record.START_DEF.getValue(line));
                setTableMetaData(readEntry(tname, sourceDefsInput));
            }

        }
    }

    /**
     * Assumes the three header lines follow immediately and in order. A line without the expected
     * prefix keeps its label and makes parseInt throw. End of input gives a null line, which
     * throws NullPointerException in getValue or parseLine.
     */
    private static final TableMetaData readEntry(TableName tname, BufferedReader in) throws IOException {

        try {

            String line = in.readLine();

            int recordLength = Integer.parseInt(Record.RECORD_LENGTH.getValue(line));

            line = in.readLine();

            int syskey = Integer.parseInt(Record.SYS_KEY.getValue(line));

            line = in.readLine();

            int numCols = Integer.parseInt(Record.COLUMNS.getValue(line));

            // A column count of zero yields a table with no columns. A negative count makes the
            // ArrayList constructor throw IllegalArgumentException.
            ArrayList<ColumnMetaData> tmpList = new ArrayList<ColumnMetaData>(numCols);

            for (int colNum = 0; colNum < numCols; colNum++) {
                line = in.readLine();

                ColumnMetaData colMeta = parseLine(colNum, line);
                tmpList.add(colMeta);
            }

            return new TableMetaData(tname, tmpList);
        } catch (IOException e) {
            logger.warn("Exception thrown while parsing sourcedefs file: " + e);
            throw e;
        }

    }

    @Override
    public String toString() {
        String tmp = "MetaData (" + "numTables=" + getTableNames().size() + ", hash=" + this.hashCode() + ")" + "" + "\n";
        // The modification date prints as "null" when no matching line was read.
        String s = tmp + "SourceDefs (" + getModificationDate() + ")" + "\n";

        // For each table in the map
        for (Map.Entry<TableName, TableMetaData> e : this.getTableMetaData()) {
            TableName tname = e.getKey();
            TableMetaData meta = e.getValue();
            s += "TableName: " + tname + "\n";
            s += "  MetaData: " + meta + "\n";
        }

        return s;
    }

    /**
     * @return the modificationDate
     */
    private String getModificationDate() {
        return modificationDate;
    }

    /**
     * @param date the modificationDate to set
     */
    private void setModificationDate(String date) {
        this.modificationDate = date;
    }

    /**
     * close out this object
     */
    @Override
    public void close() {
        // super.close() decrements the base counter and then this class's counter is decremented.
        // Nothing guards a second call, which would decrement both again.
        super.close();
        logger.debug("closing: " + counter);

        counter.decrement();
    }
}
