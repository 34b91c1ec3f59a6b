package oracle.goldengate.datasource.format;

import java.io.PrintWriter;
import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.format.GGDateFormat;
import oracle.goldengate.util.Config;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an abstract class used to convert operation data into a particular format
 * before delivering the data to the target datastore.
 *
 * Formatting is done either per operation ("op") or per transaction ("tx").
 *
 */
public abstract class DsFormatterAdapter implements DsFormatter {
    private static final Logger logger = LoggerFactory.getLogger(DsFormatterAdapter.class);
    /**
     * Shared across all subclasses and incremented without synchronization, so numbers are only a
     * trace aid and can repeat if formatters are built on several threads.
     */
    private static int instanceCounter = 0;
    private final int count;
    
    private DsConfiguration dataSourceConfig;
    private DsMetaData dataSourceMetaData;
    private boolean useFooter = false;
    private boolean useHeader = false;
    /**
     * Defaults to a bare line feed; setEndOfLine may replace it with a keyword mapping or with any
     * literal string.
     */
    protected String   EOL = "\n";

    private TxOpMode formatMode = TxOpMode.op;
    /**
     * Every formatter owns one converter, so its cache and its zones never leak between formatter
     * instances.
     */
    private TimestampConvert convertTS = new TimestampConvert();

    /**
     * XML fragments kept for subclasses that emit XML; this class does not use them.
     */
    protected static final String CONST_STR_TOKEN_END_TAG = "/>";
    protected static final String CONST_STR_TOKEN_VALUE_ATTR = " value=";
    protected static final String cdataStart = "<![CDATA[";
    protected static final String cdataEnd = "]]>";

    /**
     * Separate from formatMode: setOperationMode and setMode never touch this flag, so the two can
     * disagree.
     */
    protected boolean formatPerOp;

    public boolean isFormatPerOp() {
        return formatPerOp;
    }

    public void setFormatPerOp(boolean formatPerOp) {
        this.formatPerOp = formatPerOp;
    }

    //
    // private helper class
    //

    /**
     * This class is used to perform timezone conversions on a transaction commit timestamp
     */
    private static class TimestampConvert {

        /**
         * Used to print the converted commit timestamp unless a target format is set.
         */
        private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

        private GGDateFormat dateParser = GGDateFormat.getInstanceTrailDateParser();
        private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DEFAULT_DATE_FORMAT_PATTERN);
        /**
         * Without configuration the source is taken as the host zone and the target as UTC.
         */
        private ZoneId sourceTimeZone = ZoneId.systemDefault();
        private ZoneId targetTimeZone = ZoneId.of("UTC");
        private DsTransaction currTx = null;

        /**
         * These patterns are only applied when init runs, so setting them afterwards has no effect
         * until init is called again.
         */
        private String sourceFormat = null; // if sourceFormat is NULL, then use the trail date parser instead
        private String targetFormat = null; // if targetFormat is NULL, then use the default pattern instead

        private boolean enabled = false;
        private String currTS = null;
        private boolean init = false;

        public TimestampConvert() {}

        public TimestampConvert(String srcFormat, ZoneId srcTZ, String targFormat, ZoneId targTZ) {
            this.sourceFormat = srcFormat;
            this.targetFormat = targFormat;
            this.sourceTimeZone = srcTZ;
            this.targetTimeZone = targTZ;
        }

        /**
         * Prepares the contianer with valid time formatters.
         *
         * NOTE: if the values are wrong, an error will be thrown!
         */
        public void init() {
            // If the date formatters are not valid, an exception will be thrown.
            this.dateParser = ((this.sourceFormat == null) ? GGDateFormat.getInstanceTrailDateParser() : GGDateFormat.getInstance(this.sourceFormat));
            // An invalid pattern throws here, at init, rather than on the first transaction.
            this.dateFormat = DateTimeFormatter.ofPattern((this.targetFormat != null ? this.targetFormat : DEFAULT_DATE_FORMAT_PATTERN));
            init = true;
        }

        public String convert(DsTransaction tx) {
            // Only checked with assertions on; if init never ran, the default formatters set at
            // field creation are used.
            assert init : "timezone converter is initialized";
            if (!this.isEnabled()) {
                return tx.getTimestampAsString(); 
            } else {
                // opportunity to cache, already converted
                if ((currTx == tx)  && (currTS != null)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("not converting tx timestamp more than once per transaction. Using cached string='" +  currTS + "'");
                    }
                    return currTS; 
                }
                String oldTS = tx.getTimestampAsString();
                // The raw timestamp, e.g. "2020-01-01 12:00:00.000", is read by dateParser (the
                // trail parser unless a source format is set); its wall time is kept.
                Date parsed = (Date) this.dateParser.parseObject(oldTS, new ParsePosition(0));
                if (parsed == null) {
                    throw new IllegalStateException("Could not parse commit timestamp '" + oldTS + "' with " + this.dateParser);
                }
                LocalDateTime ldt = LocalDateTime.ofInstant(parsed.toInstant(), ZoneId.systemDefault());
                // Reads the wall time in the source zone and moves the same instant to the target
                // zone, e.g. 12:00 in Europe/Berlin in winter becomes 11:00 UTC.
                ZonedDateTime zdt = ldt.atZone(this.sourceTimeZone).withZoneSameInstant(this.targetTimeZone);
                currTS = zdt.format(this.dateFormat);
                // currTx is updated only once the conversion succeeded, so a failed one is never
                // answered from the cache with the previous transaction's value.
                currTx = tx;
                if (logger.isDebugEnabled()) {
                    logger.debug("converting timestamp timezone for tx=" + tx.getTranID() + ": from=" + oldTS + ", to=" + currTS + "");
                }
                return currTS;
            }
        }

        public void setSourceFormat(String pattern) {
            this.sourceFormat = pattern;
        }

        public void setTargetFormat(String pattern) {
            this.targetFormat = pattern;
        }

        public void setSourceTZ(String tz) {
            logger.debug("setting source timezone for transaction commit timestamp: (string) '" +  tz + "'");
            // ZoneId.of throws for an unknown or malformed zone id, so a bad setting fails here
            // rather than at conversion.
            this.setSourceTZ(ZoneId.of(tz));
        }


        public void setSourceTZ(ZoneId tz) {
            logger.info("setting source timezone for transaction commit timestamp: " + tz);
            this.sourceTimeZone = tz;
        }

        public void setTargetTZ(ZoneId tz) {
            logger.debug("setting target timezone for transaction commit timestamp: " + tz);
            this.targetTimeZone = tz;
        }

        public void setTargetTZ(String tz) {
            logger.debug("setting target timezone for transaction commit timestamp: (string) '" +  tz  + "'");
            this.setTargetTZ(ZoneId.of(tz));
        }

        public void setEnabled(boolean b) {
            this.enabled = b;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "timezone conversion " + (this.enabled ? "enabled" : "disabled") + ": "
              +"source tz=" + sourceTimeZone + " (parser=" + this.dateParser + "), "
              +"target tz=" + targetTimeZone + " (format=" + this.dateFormat + ")";
        }
    } // end timezone conversion helper class

    //
    // END private helper class
    //
    protected DsFormatterAdapter() {
       // Defaults to per-operation formatting.
       this(TxOpMode.op);
    }
    protected DsFormatterAdapter(final TxOpMode mode) {
        super();
        this.formatMode = mode;
        // The number is only used to tell instances apart in trace logs.
        count = ++instanceCounter;
        logger.trace("Created base class formatter (" + count + ") for " + this.getClass().getSimpleName());
    }

    @Override
    public final boolean isOperationMode() {
        return this.formatMode.isOperationMode();
    }

    @Override
    public final void setOperationMode(final boolean useOpMode) {
        this.formatMode = useOpMode ? TxOpMode.op : TxOpMode.tx;
        logger.debug("Setting operation mode (use operation mode? " + useOpMode + ")" + " => " + this.formatMode);
    }

    /**
     * TxOpMode.find decides how the text maps to a mode; this method is not called anywhere in the
     * class.
     */
    private final void setMode(final String op_OR_tx) throws IllegalArgumentException {
        this.formatMode = TxOpMode.find(op_OR_tx);
    }
    @Override
    public final void setMode(final TxOpMode op_OR_tx) {
        logger.debug("Try to setting operation mode (input=" + op_OR_tx + ")");
        this.formatMode = op_OR_tx;
        logger.debug("Setting operation mode  => " + this.formatMode);
    }

    @Override
    public final TxOpMode getMode() {
        return this.formatMode;
    }

    /**
     * Retains information about the source trail file, database, etc.
     *
     * @param conf Data source configuration class
     * @param meta Data source meta data
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        dataSourceConfig = conf;
        dataSourceMetaData = meta;

         // Validate that the user's desired format will work
        if (this.convertTS.isEnabled()) {
            // Formats are checked only when conversion is already enabled, so enabling it after
            // init leaves the formatters from construction in place.
            this.convertTS.init();
            logger.debug("timezone conversion enabled: " + this.convertTS);
        }
    }

    @Override
    public void header(PrintWriter output) {

    }

    @Override
    public void footer(PrintWriter output) {

    }

    public boolean useFooter() {
        return useFooter;
    }

    public void setUseFooter(boolean b) {
        logger.debug("setting useFooter to " + b + ", formatter: " + this.getClass());
        useFooter = b;
    }

    public boolean useHeader() {
        return useHeader;
    }

    public void setUseHeader(boolean b) {
        logger.debug("setting useHeader to " + b + ", formatter: " + this.getClass());
        useHeader = b;
    }

    /**
     * This can be used to over-ride the EOL string.
     * @param eolChar
     */
    public final void setEndOfLine(String eolChar) {
        this.EOL = eolChar;
        // The literal is kept unless it is one of these keywords, matched ignoring case: "cr",
        // "lf" and "n" all give a line feed, "crlf" gives CR+LF, and "eol" gives Config.EOL; a
        // null argument throws.
        if (eolChar.equalsIgnoreCase("cr") || eolChar.equalsIgnoreCase("lf")
                || eolChar.equalsIgnoreCase("n")) {
            EOL = "\n";
        } else if (eolChar.equalsIgnoreCase("crlf")) {
            EOL = "\r\n";
        } else if (eolChar.equalsIgnoreCase("eol")) {
            EOL = Config.EOL;
        }
    }

    public String getEOL() {
        return this.EOL;
    }


    public void setSourceTimeZone(String tz) {
        this.convertTS.setSourceTZ(tz);
    }

    public void setTargetTimeZone(String tz) {
        this.convertTS.setTargetTZ(tz);
    }

    public void setConvertTimeZone(boolean  b) {
        this.convertTS.setEnabled(b);
    }


    public void setSourceDateFormat(String pattern) {
        this.convertTS.setSourceFormat(pattern); 
    }

    public void setTargetDateFormat(String pattern) {
        this.convertTS.setTargetFormat(pattern);
    }

    protected String getCommitTS(DsTransaction tx) {
        // Repeats the enabled check done inside convert so that, when disabled, the raw timestamp
        // is returned without touching the converter.
        String ts = this.convertTS.isEnabled() ? this.convertTS.convert(tx) : tx.getTimestampAsString();
        return ts;
    }

    /**
     * This method should provide the logic for formatting each operation in a transaction.
     */
    abstract public void formatOp(DsTransaction tx, DsOperation op, TableMetaData table, PrintWriter output);

    /**
     * This method should provide the logic for formatting all operations in a transaction.
     * @param output 
     */
    abstract public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

    /**
     * Called at the beginning of a transaction; does nothing by default.
     * @param output 
     */
     @Override
     public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        // nop
     }

    /**
     * Called at the end of a transaction; does nothing by default.
     * @param output 
     */
    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        // nop
    }

    /**
     * Throws instead of returning null, so a subclass that overrides init without calling super
     * fails on first use with a clear message.
     */
    protected final DsMetaData getMetaData() {
        if (this.dataSourceMetaData == null) {
            logger.warn("Meta-data not initialized for formatter. Verify that DsFormatterAdapter.init() was called by subclasses");
            throw new ConfigException("Meta-data not initialized for formatter, " + getClass().getSimpleName());
        } else {
            return dataSourceMetaData;
        }
    }

    /**
     * Same rule as getMetaData: it is non-null only after the base init has run.
     */
    protected final DsConfiguration getConfig() {
        if (this.dataSourceConfig == null) {
            logger.warn("Configuration file not initialized for formatter. Verify that DsFormatterAdapter.init() is called by subclasses.");
            throw new ConfigException("Configuration file not initialized for formatter, " + getClass().getSimpleName());
        } else {
            return dataSourceConfig;
        }
    }

    @Override
    public String toString() {
        return "Formatter: " + this.getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Formatter=" + this.getClass().getSimpleName();
    }

    // OPTIONAL handler metrics
    private DsMetric handlerMetric;

    /**
     * Optional; getMetrics returns null until this is called.
     */
    public void setMetrics(final DsMetric handlerMetric) {
        this.handlerMetric = handlerMetric;
    }

    public DsMetric getMetrics() {
        return this.handlerMetric;
    }
} // end DsFormatterAdapter
