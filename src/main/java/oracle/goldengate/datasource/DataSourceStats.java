/*
 * Collects counters and accumulated timings for a data source and turns them into a templated
 * status report. Callers count received and sent operations and transactions through the increment
 * methods, and add elapsed System.nanoTime intervals to the private TimeStat accumulators. start()
 * must run before update(), which copies every value into the TemplateLanguage engine, derives
 * overall and per-processing-second rates, tracks peaks and minimums, and restarts the sent-delta
 * windows. getStatus() returns the engine's rendered string, and reset() zeroes the counters and
 * clears the template so that start() registers the handlers again. A separate memory summary
 * comes from the JVM Runtime figures.
 */
package oracle.goldengate.datasource;

import java.util.Date;
import java.util.List;

import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Units;
import oracle.goldengate.util.template.TemplateLanguage;
import oracle.goldengate.util.template.TemplateLanguageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to gather data source statistical data and generate formatted messages to be printed on report.
 */
public class DataSourceStats {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceStats.class);
    /**
     * Read once at class load from a JVM system property; Boolean.getBoolean is true only when the
     * property holds "true", ignoring case. When set, getMemoryStatus skips the Runtime queries.
     */
    public static final boolean disableStatusReport = Boolean.getBoolean("oracle.goldengate.disableStatusReport");

    static{
        // Logged once per class load, since the final flag cannot change afterwards.
        if (disableStatusReport) {
            logger.warn("Memory status reporting is disabled");
        }
    }

    /**
     * Accumulates nanosecond intervals and the longest single interval under one label; every
     * method except toString is synchronized on the instance, so totals and maxima are read
     * consistently with additions.
     */
    private static final class TimeStat{
        private long duration_nano = 0;
        private long largest_delta = 0;
        private final String desc;

        public TimeStat(String desc) {
            this.desc = desc;
        }

        /**
         * Add the time between 'now' and the 'beginTime' to cumulative time
         * @param beginTime_nano previously saved start time
         */
        public synchronized void addToTime_nano(final long beginTime_nano){
            // The interval is measured against System.nanoTime, so beginTime_nano must come from
            // the same clock. Example: a begin of 1,000,000 and a now of 4,500,000 add 3,500,000
            // ns to the total and raise largest_delta to 3,500,000 if it was lower.
            long delta = System.nanoTime()-beginTime_nano;
            duration_nano += delta;
            largest_delta = Math.max(largest_delta,delta);
            // Both levels are checked so the string building happens only when trace output is
            // actually written.
            if (logger.isDebugEnabled() && logger.isTraceEnabled()){
                long ms= Convert.toMillis(delta);
                logger.trace(desc + " => adding="+ ms +"ms; total="+ Convert.formatElapsedTimeNano(duration_nano));
            }
        }

        /**
         * @return duration converted to milliseconds
         */
        public synchronized long getMillis(){
            return Convert.toMillis(duration_nano);
        }
        /**
         * @return largest single delta converted to milliseconds
         */
        public synchronized long getLargestDelta(){
            return Convert.toMillis(largest_delta);
        }
        /**
         * @return instance of pre-calculated time unit values
         */
        public synchronized TimeUnit getTimeUnit(){
            // Builds a fresh breakdown from the current total, tagged as nanoseconds so TimeUnit
            // converts it to milliseconds.
            return new TimeUnit(duration_nano,Units.TIME.ns);
        }

        /**
         * @return human-friendly formatted description of stat accumulation
         */
        @Override
        public String toString() {
            return desc + " => "+ Convert.formatElapsedTimeNano(duration_nano) + " (largest delta: "+ Convert.formatElapsedTimeNano(largest_delta)+ ")";
        }
    }

    /**
     * Precomputed breakdown of a time duration into whole units and remainders.
     */
    private static final class TimeUnit {
        /**
         * All values derive from time_ms in the constructor; whole totals come from successive
         * integer division, and the mod_ fields are the remainders within the next larger unit.
         */
        private final long time_ms;
        private final long time_sec;
        private final long time_sec_DIV;
        private final long time_min;
        private final long time_hr;
        private final long time_day;
        private final String time_str;
        //remainder values
        private final long time_mod_days;
        private final long time_mod_hrs;
        private final long time_mod_mins;
        private final long time_mod_secs;
        private final long time_mod_ms;

        public TimeUnit(final long ms){
            this(ms,Units.TIME.ms);
        }

        /**
         * @param ms time duration expressed in given time unit
         * @param unit unit of time value given
         */
        public TimeUnit(final long ms, Units.TIME unit){
            // Zero or negative input yields all-zero values. Example: 90,061,001 ms gives 90,061
            // s, 1,501 min, 25 h and 1 day, with remainders of 1 day, 1 h, 1 min, 1 s and 1 ms.
            time_ms = (ms>0)? unit.toMillis(ms): 0;
            time_sec = time_ms/1000;
            // Clamped to 1 so rate calculations can divide by it: 400 ms gives time_sec 0 but
            // time_sec_DIV 1.
            time_sec_DIV = Math.max(1,time_sec);
            time_min = time_sec/60;
            time_hr = time_min/60;
            time_day = time_hr/24;
            // Days wrap at 365, so a 400-day duration reports a day remainder of 35.
            time_mod_days =  time_day%365;
            time_mod_hrs =  time_hr%24;
            time_mod_mins =  time_min%60;
            time_mod_secs =  time_sec%60;
            time_mod_ms =  (time_ms%1000);
            time_str=Convert.formatElapsedTime(time_ms);
        }

        /**
         * @return whole seconds, at least 1 so it can be used as a divisor
         */
        public final long getSeconds() {
            return time_sec_DIV;
        }

        /**
         * @return milliseconds
         */
        public final long getMillis() {
            return time_ms;
        }

        /**
         * @return 0~999
         */
        public final long getRemainderMillis(){
            return time_mod_ms;
        }
        /**
         * @return 0~59
         */
        public final long getRemainderSeconds(){
            return time_mod_secs;
        }
        /**
         * @return 0~59
         */
        public final long getRemainderMinutes(){
            return time_mod_mins;
        }
        /**
         * @return 0~23
         */
        public final long getRemainderHours(){
            return time_mod_hrs;
        }
        /**
         * @return 0~364
         */
        public final long getRemainderDays(){
            return time_mod_days;
        }

        /**
         * @return formatted duration
         */
        @Override
        public String toString() {
            return time_str;
        }

        /**
         * Unlike getSeconds, this returns 0 for durations under one second.
         */
        public final long getSecondsActual() {
            return time_sec;
        }

        public final long getMinutes() {
            return time_min;
        }

        public final long getHours() {
            return time_hr;
        }

        public final long getDays() {
            return time_day;
        }

        /**
         * @return human-friendly formatted duration
         */
        public final String getFormattedString() {
            return time_str;
        }
    }

    /**
     * These counters are raised by the increment methods and zeroed by reset(); update() publishes
     * them, and the getters below throw once a value has gone negative.
     */
    private long countOpsBegin = 0;
    private long countOpsMiddle = 0;
    private long countOpsEnd = 0;
    private long countOpsWhole = 0;
    private long countOpsReceived = 0;
    private long countOpsSent = 0;
    /**
     * Each _delta counter counts sends since its matching _time_nano start point; update() turns
     * each pair into a per-second rate and then restarts both.
     */
    private long countOpsSent_delta = 0;
    private long countTxSent_delta = 0;
    private long countOpsSent_time_nano = 0;
    private long countTxSent_time_nano = 0;
    private long rateOpsSent_perSecond = 0;
    private long rateTxSent_perSecond = 0;
    private long countTxReceived = 0;
    private long tableMetaDataReceived = 0;
    private long columnMetaDataReceived = 0;
    private long countTxSent = 0;

    /**
     * Peak and minimum rates observed across update() calls; minimums start at Long.MAX_VALUE so
     * the first positive rate replaces them, and the report shows Long.MAX_VALUE until one is
     * seen.
     */
    private long peak_op_rate_per_sec=0;
    private long min_op_rate_per_sec=Long.MAX_VALUE;
    private long peak_tx_rate_per_sec=0;
    private long min_tx_rate_per_sec=Long.MAX_VALUE;
    private long peak_op_rate_event_per_sec=0;
    private long min_op_rate_event_per_sec=Long.MAX_VALUE;
    private long peak_tx_rate_event_per_sec=0;
    private long min_tx_rate_event_per_sec=Long.MAX_VALUE;
    private long max_event_time_ms=0;

    private final long initTime = System.currentTimeMillis();
    /**
     * Zero means not started: start() records a value only while it is zero, update() refuses to
     * run while it is zero, and reset() sets it back to zero. It comes from System.nanoTime, not
     * the wall clock, so it is only meaningful as a difference.
     */
    private long startTime_ms = 0;
    /**
     * Stays 0 until the first update(); getStatus() uses that to decide whether any report has
     * been produced yet.
     */
    private long current_ms = 0;
    /**
     * Each accumulator collects time through its own add method below, and update() publishes
     * their formatted totals.
     */
    private TimeStat processingTime = new TimeStat("processing events");
    private TimeStat seqIdGenTime = new TimeStat("generating sequence IDs");
    private TimeStat checkPointingTime = new TimeStat("checkpointing");
    private TimeStat waitingTime = new TimeStat("waiting");
    private TimeStat metadataTime = new TimeStat("metadata");


    /**
     * Keys under which update() and start() place values in the template, so a report template
     * refers to values by these names.
     */
    public static final String REPORT_DATE = "report_date";
    public static final String TOTAL_MS = "total_ms";
    public static final String TOTAL_SEC = "total_sec";
    public static final String TOTAL_MIN = "total_min";
    public static final String TOTAL_HR = "total_hr";
    public static final String TOTAL_DAY = "total_day";
    public static final String TOTAL_TIME = "total_time";
    public static final String METADATA_TOTAL_TIME = "metadata_total_time";
    public static final String CHECKPOINT_TOTAL_TIME = "checkpoint_total_time";
    public static final String WAITING_TOTAL_TIME = "waiting_total_time";
    public static final String SEQID_TOTAL_TIME = "gen_seqid_total_time";
    public static final String MOD_MS = "mod_ms";
    public static final String MOD_SEC = "mod_sec";
    public static final String MOD_MIN = "mod_min";
    public static final String MOD_HR = "mod_hr";
    public static final String MOD_DAY = "mod_day";
    public static final String HANDLER_TOTAL_TIME = "handler_total_time";
    public static final String HANDLER_TOTAL_SEC = "handler_total_sec";
    public static final String HANDLER_TOTAL_MS = "handler_total_ms";
    public static final String HANDLER_MOD_MS = "handler_mod_ms";
    public static final String OP_RECEIVED = "op_received";
    public static final String OP_BEGIN = "op_begin";
    public static final String OP_MIDDLE = "op_middle";
    public static final String OP_END = "op_end";
    public static final String OP_WHOLE = "op_whole";
    public static final String OP_SENT = "op_sent";
    public static final String OP_SENT_DELTA = "op_sent_delta";
    public static final String TX_SENT_DELTA = "tx_sent_delta";
    public static final String OP_RATE = "op_rate";
    public static final String TX_RATE = "tx_rate";
    public static final String TX_RECEIVED = "tx_received";
    public static final String TX_SENT = "tx_sent";
    public static final String TABLE_META_RECEIVED = "table_meta_count";
    public static final String COLUMN_META_RECEIVED = "column_meta_count";
    public static final String OP_RATE_OVERALL = "op_rate_overall";
    public static final String TX_RATE_OVERALL = "tx_rate_overall";
    public static final String PEAK_OP_RATE = "peak_op_rate";
    public static final String PEAK_TX_RATE = "peak_tx_rate";
    public static final String MIN_OP_RATE = "min_op_rate";
    public static final String MIN_TX_RATE = "min_tx_rate";
    public static final String PEAK_OP_RATE_PER_EVENT = "peak_op_rate_per_event";
    public static final String PEAK_TX_RATE_PER_EVENT = "peak_tx_rate_per_event";
    public static final String MIN_TX_RATE_PER_EVENT = "min_tx_rate_per_event";
    public static final String MIN_OP_RATE_PER_EVENT = "min_op_rate_per_event";
    public static final String MAX_EVENT_TIME = "max_event_time_ms";
    public static final String TX_RATE_PER_EVENT = "tx_rate_per_event";
    public static final String OP_RATE_PER_EVENT = "op_rate_per_event";
    public static final String HANDLERS = "handlers";

    //reporting template
    private final String pathToReportTemplate;
    /**
     * Engine chosen from the report template path; it holds every published value and renders the
     * report text.
     */
    protected final TemplateLanguage temple;

    private final GGDataSource ds;
    /**
     * Defaults to true, so the received-versus-sent mismatch warning appears only at debug level
     * unless a caller turns this off.
     */
    private boolean ignoreStatsWarnings = true;

    /**
     * Data source statistics instance, initialized with configuration parameters found in source property file
     * with the objective of preparing the dynamic output report.  The statistical data is then tallied using
     * the methods provided in this class.
     *
     * @param conf Configurations from '{@link GGDataSource}.props' file corresponding to data-source subclass instance
     *             this statistics class is used for
     * @param ds implementation of {@link GGDataSource}, associated to this statistics reporting class.
     *           Its event handlers are made available to the report template.
     */
    public DataSourceStats(final DataSourceConfig conf, final GGDataSource ds) {
        this.ds = ds;
        pathToReportTemplate = conf.getReportTemplate();
        // A missing template path stops construction with a ConfigException naming the property to
        // set.
        if (pathToReportTemplate==null){
            throw new ConfigException("Report format template is unset. See property: "+ PropertyOption.Prop.REPORT_FORMAT);
        }
        logger.debug("initialize statistics ("+new Date()+") using reporting template: \""+pathToReportTemplate+"\"");
        // The engine type is picked from the template path, then initialized with the full data
        // source property set.
        this.temple=TemplateLanguageType.getEngine(pathToReportTemplate);
        temple.init(conf.getProperties());
    }

    /**
     * Begin collecting statistics: records the start time (only once until reset) and registers the data source
     * listeners with the report template.
     */
    public final synchronized void start(){
        // Guarded so repeated calls keep the first start time; after reset() the guard opens again
        // and handlers are re-registered into the cleared template.
        if (startTime_ms == 0) {
            startTime_ms= Convert.toMillis(System.nanoTime());
            // Both delta windows start here, so the first OP_RATE and TX_RATE cover the time since
            // start.
            countOpsSent_time_nano = countTxSent_time_nano = System.nanoTime();
            //initialize handlers
            final List<DataSourceListener> list = ds.getDataSourceListeners();
            // Listeners are published as a list and also one by one under each listener's own
            // name, so a template can address a specific handler; two listeners with the same name
            // leave only the last one under that key.
            temple.put(HANDLERS,list);
            for(DataSourceListener h:list){
                temple.put(h.getName(),h);
            }
        }
    }

    /**
     * Ignore printing additional warnings/messages related to number of operations/transactions received/sent.
     */
    public final void ignoreStatsWarnings(boolean ignore){
        ignoreStatsWarnings=ignore;
    }

    /**
     * Reset all statistical metrics and counters.
     * Effectively, set metric values to zero, such that a new cycle begins with zero.
     * */
    public final synchronized void reset(){
        // Only counters and the start time are zeroed; the TimeStat totals, the peak and minimum
        // rates and current_ms keep their values, and start() must be called again before update()
        // will run.
        this.startTime_ms = 0;
        this.countOpsBegin = 0;
        this.countOpsMiddle = 0;
        this.countOpsEnd = 0;
        this.countOpsWhole = 0;
        this.countOpsReceived = 0;
        this.countOpsSent = 0;
        this.countOpsSent_delta = 0;
        this.countTxSent_delta = 0;
        this.countTxReceived = 0;
        this.countTxSent = 0;
        this.tableMetaDataReceived=0;
        this.columnMetaDataReceived=0;
        //TODO: Reset WARN message counters?

        temple.clear();
    }

    /**
     * Update logical transactions received counter.
     */
    public final void txRecv(){
        countTxReceived++;
    }

    /**
     * Update logical transactions sent (delivered) counter.
     */
    public final void txSent(){
        countTxSent++;
        // The running total and the current rate window grow together.
        countTxSent_delta++;
    }

    /**
     * Update number of operations received.
     */
    public final void opRecv(){
        countOpsReceived++;
    }
    /**
     * Update number of operations sent.
     */
    public final void opSent(){
        countOpsSent++;
        countOpsSent_delta++;
    }
    /**
     * Update number of operations sent.
     * @param i number of operations to add as sent.
     */
    public final void opSent(int i){
        // Adds a batch at once: opSent(25) after delivering 25 operations raises both the total
        // and the delta by 25.
        countOpsSent+=i;
        countOpsSent_delta+=i;
        // Debug output puts received and sent totals side by side to help spot mismatches.
        if (logger.isDebugEnabled())
            logger.debug("to opSent, add "+i+" (total opSent=" + countOpsSent +
                    " / sentDelta="+ countOpsSent_delta +
                    ", opRecv="+countOpsReceived + ") txRecv="+countTxReceived + " / txSent="+countTxSent);
    }

    /**
     * Update number of begin operations received.
     */
    public final void opBegin() {
        countOpsBegin++;
    }
    /**
     * Update number of middle operations received.
     */
    public final void opMiddle() {
        countOpsMiddle++;
    }
    /**
     * Update number of end operations received.
     */
    public final void opEnd() {
        countOpsEnd++;
    }
    /**
     * Update number of whole operations received.
     */
    public final void opWhole() { countOpsWhole++;}
    /**
     * Reset the transactions-sent delta counter and its start time.
     */
    public final void resetTxSentDelta() {
        // Restarting the clock together with the count keeps the next rate a count over its own
        // window.
        countTxSent_time_nano = System.nanoTime();
        countTxSent_delta = 0;
    }
    /**
     * Reset the operations-sent delta counter and its start time.
     */
    public final void resetOpSentDelta() {
        countOpsSent_time_nano = System.nanoTime();
        countOpsSent_delta = 0;
    }

    public final void tableMetaDataReceived(int numCols){
        // One call counts one table and adds its column count, so columnMetaDataReceived is the
        // sum of numCols over all calls.
        tableMetaDataReceived++;
        columnMetaDataReceived+=numCols;
    }

    public final long getOpRecv() {
        // countOpsReceived only ever grows by one, so a negative value means the long wrapped past
        // Long.MAX_VALUE; the current report is logged via getStatus() before the ConfigException
        // is thrown.
        if(countOpsReceived<0) {
            logger.error("Statistics overflow, current total number of operations received=" + countOpsReceived+ ". " + getStatus());
            throw new ConfigException("Statistics overflow, current total number of operations received=" + countOpsReceived);
        }
        return countOpsReceived;
    }
    public final long getOpSent() {
        // Same negative-value check as getOpRecv, applied to the delivered total.
        if(countOpsSent<0) {
            logger.error("Statistics overflow, current total number of operations delivered=" + countOpsSent+ ". " + getStatus());
            throw new ConfigException("Statistics overflow, current total number of operations delivered=" + countOpsSent);
        }
        return countOpsSent;
    }

    public final long getOpSentDelta() {
        // Same negative-value check, applied to the operations delivered in the current rate
        // window.
        if(countOpsSent_delta<0) {
            logger.error("Statistics overflow, current total number of operations delivered=" + countOpsSent_delta+ ". " + getStatus());
            throw new ConfigException("Statistics overflow, current total number of operations delivered=" + countOpsSent_delta);
        }
        return countOpsSent_delta;
    }
    public final long getTxSentDelta() {
        // Same negative-value check, applied to the transactions delivered in the current rate
        // window.
        if(countTxSent_delta<0) {
            logger.error("Statistics overflow, current total number of transactions delivered=" + countTxSent_delta+ ". " + getStatus());
            throw new ConfigException("Statistics overflow, current total number of transactions delivered=" + countTxSent_delta);
        }
        return countTxSent_delta;
    }

    /**
     * Adds the time elapsed since the given start time to event processing time.
     * @param beginTime_nano start time taken from {@link System#nanoTime()}
     */
    public synchronized void addToProcessingTimeNano(final long beginTime_nano){
        // The accumulator's own lock guards the addition; holding this instance's lock too keeps
        // it ordered with update().
        processingTime.addToTime_nano(beginTime_nano);
    }
    /**
     * Adds the time elapsed since the given start time to sequence ID generation time.
     * @param beginTime_nano start time taken from {@link System#nanoTime()}
     */
    public synchronized void addToSeqIdGeneration(final long beginTime_nano){
        seqIdGenTime.addToTime_nano(beginTime_nano);
    }

    /**
     * @return Total time elapsed with relation to operations processing in milliseconds.
     */
    public synchronized long getProcessingTimeMillis(){
        return processingTime.getMillis();
    }

    /**
     * Adds time elapsed to metadata processing.
     * @param beginTime_nano start time taken from {@link System#nanoTime()}
     */
    public synchronized void addToMetadataProcessingTimeNano(final long beginTime_nano){
        metadataTime.addToTime_nano(beginTime_nano);
    }

    /**
     * @return Total time elapsed with relation to metadata processing in milliseconds.
     */
    public synchronized long getMetadataProcessingTimeMillis(){
        return metadataTime.getMillis();
    }
    /**
     * Adds time elapsed to waiting.
     * @param beginTime_nano start time taken from {@link System#nanoTime()}
     */
    public synchronized void addToWaitingTimeNano(final long beginTime_nano){
        waitingTime.addToTime_nano(beginTime_nano);
    }
    /**
     * @return Total time spent waiting in milliseconds.
     */
    public synchronized long getWaitingTimeMillis(){
        return waitingTime.getMillis();
    }

    /**
     * @return formatted report with latest statistics; updates first if never updated.
     */
    public String getStatus(){
        // The lock spans both the possible first update and the rendering, so another thread's
        // update cannot change values mid-render.
        synchronized (this) {
            // Only the first call after construction forces an update; later calls render whatever
            // the last update() published, so callers wanting fresh numbers call update() first.
            if (current_ms == 0)
                this.update();
            return temple.getString();
        }
    }

    /**
     * Update status & reports.
     */
    public synchronized void update() {

        // start() must have run since construction or since the last reset().
        if (startTime_ms==0){
            logger.error("Start Time not initialized for data source statistics.");
            throw new ConfigException("Start Time not initialized for statistics.");
        }

        // Taken from the same nanoTime clock as startTime_ms, so their difference is the elapsed
        // run time.
        this.current_ms= Convert.toMillis(System.nanoTime());

        // Clamped at zero before breaking the run time into totals and remainders.
        final TimeUnit total = new TimeUnit(Math.max(current_ms -startTime_ms,0));
        temple.put(REPORT_DATE,new Date());
        temple.put(TOTAL_TIME,total.getFormattedString());
        temple.put(TOTAL_MS,total.getMillis());
        temple.put(TOTAL_SEC,total.getSeconds());
        temple.put(TOTAL_MIN,total.getMinutes());
        temple.put(TOTAL_HR,total.getHours());
        temple.put(TOTAL_DAY,total.getDays());
        temple.put(MOD_MS,total.getRemainderMillis());
        temple.put(MOD_SEC,total.getRemainderSeconds());
        temple.put(MOD_MIN,total.getRemainderMinutes());
        temple.put(MOD_HR,total.getRemainderHours());
        temple.put(MOD_DAY,total.getRemainderDays());
        // Only the formatted text of these accumulators is published, while processing time also
        // gets numeric fields below.
        temple.put(METADATA_TOTAL_TIME,metadataTime.getTimeUnit().getFormattedString());
        temple.put(CHECKPOINT_TOTAL_TIME,checkPointingTime.getTimeUnit().getFormattedString());
        temple.put(WAITING_TOTAL_TIME,waitingTime.getTimeUnit().getFormattedString());
        temple.put(SEQID_TOTAL_TIME,seqIdGenTime.getTimeUnit().getFormattedString());
        TimeUnit procTime = processingTime.getTimeUnit();
        temple.put(HANDLER_TOTAL_MS,procTime.getMillis());
        // HANDLER_TOTAL_SEC uses the unclamped seconds and so shows 0 under one second, while the
        // rate divisions below use the clamped value.
        temple.put(HANDLER_TOTAL_SEC,procTime.getSecondsActual());
        temple.put(HANDLER_MOD_MS,procTime.getRemainderMillis());
        temple.put(HANDLER_TOTAL_TIME,procTime.getFormattedString());

        temple.put(OP_RECEIVED,countOpsReceived);
        temple.put(OP_BEGIN,countOpsBegin);
        temple.put(OP_MIDDLE,countOpsMiddle);
        temple.put(OP_END,countOpsEnd);
        temple.put(OP_WHOLE,countOpsWhole);
        temple.put(OP_SENT,countOpsSent);
        temple.put(TX_RECEIVED, countTxReceived);
        temple.put(TX_SENT, countTxSent);

        // Both rates divide by clamped seconds, so the divisor is never zero. Example: 1,200
        // operations over 60 s of run time give 20 per second, and over 4 s of processing time
        // give 300 per second.
        long op_rate_overall_per_sec=countOpsReceived/total.getSeconds();
        long op_rate_event_per_sec=countOpsReceived/procTime.getSeconds();
        // A rate of zero is left out of peak and minimum tracking, so idle periods never pull the
        // minimum down to zero.
        if (op_rate_overall_per_sec<Long.MAX_VALUE && op_rate_overall_per_sec>0 ){
            peak_op_rate_per_sec=Math.max(op_rate_overall_per_sec, peak_op_rate_per_sec);
            min_op_rate_per_sec=Math.min(op_rate_overall_per_sec, min_op_rate_per_sec);
        }
        if (op_rate_event_per_sec<Long.MAX_VALUE && op_rate_event_per_sec>0) {
            peak_op_rate_event_per_sec = Math.max(op_rate_event_per_sec, peak_op_rate_event_per_sec);
            min_op_rate_event_per_sec = Math.min(op_rate_event_per_sec, min_op_rate_event_per_sec);
        }
        temple.put(OP_RATE_OVERALL,op_rate_overall_per_sec);
        temple.put(OP_RATE_PER_EVENT,op_rate_event_per_sec);
        temple.put(PEAK_OP_RATE,peak_op_rate_per_sec);
        temple.put(PEAK_OP_RATE_PER_EVENT,peak_op_rate_event_per_sec);
        temple.put(MIN_OP_RATE,min_op_rate_per_sec);
        temple.put(MIN_OP_RATE_PER_EVENT,min_op_rate_event_per_sec);

        // Transactions follow the same scheme as operations, using countTxReceived as the
        // numerator.
        long tx_rate_overall_per_sec=countTxReceived/total.getSeconds();
        long tx_rate_event_per_sec=countTxReceived/procTime.getSeconds();
        if ( tx_rate_overall_per_sec<Long.MAX_VALUE && tx_rate_overall_per_sec>0){
            peak_tx_rate_per_sec=Math.max( tx_rate_overall_per_sec, peak_tx_rate_per_sec);
            min_tx_rate_per_sec=Math.min( tx_rate_overall_per_sec, min_tx_rate_per_sec);
        }
        if (tx_rate_event_per_sec<Long.MAX_VALUE && tx_rate_event_per_sec>0){
            peak_tx_rate_event_per_sec= Math.max(tx_rate_event_per_sec, peak_tx_rate_event_per_sec);
            min_tx_rate_event_per_sec=Math.min(tx_rate_event_per_sec, min_tx_rate_event_per_sec);
         }
        temple.put(TX_RATE_OVERALL, tx_rate_overall_per_sec);
        temple.put(TX_RATE_PER_EVENT,tx_rate_event_per_sec);
        temple.put(PEAK_TX_RATE,peak_tx_rate_per_sec);
        temple.put(PEAK_TX_RATE_PER_EVENT,peak_tx_rate_event_per_sec);
        temple.put(MIN_TX_RATE, min_tx_rate_per_sec);
        temple.put(MIN_TX_RATE_PER_EVENT,min_tx_rate_event_per_sec);

        //TODO: should this be tallied per-cycle instead of overall?
        max_event_time_ms = processingTime.getLargestDelta();
        // Largest single processing interval since construction, in milliseconds; reset() does not
        // clear it.
        temple.put(MAX_EVENT_TIME, max_event_time_ms);


        // Deltas are published before the windows restart below, so the report shows counts for
        // the window just ended.
        temple.put(OP_SENT_DELTA, countOpsSent_delta);
        temple.put(TX_SENT_DELTA, countTxSent_delta);
        {
            // Window length in whole seconds, truncated: 2,999 ms counts as 2 s.
            final long elapsed_time_op_secs =
                    (current_ms -Convert.toMillis(countOpsSent_time_nano))/ 1000;
            // -1 marks a window shorter than one second. Example: 500 operations sent in a 10 s
            // window give 50 per second.
            this.rateOpsSent_perSecond= (elapsed_time_op_secs ==0) ? -1 :
                    countOpsSent_delta /elapsed_time_op_secs;
            temple.put(OP_RATE, rateOpsSent_perSecond);
            // Restarting here makes each update report the rate since the previous update rather
            // than since start.
            this.resetOpSentDelta();
        }
        {
            // Same windowed calculation for transactions, with -1 for a window under one second.
            final long elapsed_time_tx_secs =
                    (current_ms -Convert.toMillis(countTxSent_time_nano))/1000;
            this.rateTxSent_perSecond= (elapsed_time_tx_secs ==0) ?
                    -1 :
                    countTxSent_delta /elapsed_time_tx_secs;
            temple.put(TX_RATE, rateTxSent_perSecond);
            this.resetTxSentDelta();
        }
        temple.put(TABLE_META_RECEIVED, tableMetaDataReceived);
        temple.put(COLUMN_META_RECEIVED, columnMetaDataReceived);


        //
        // logging/warnings/validation
        //

        if(logger.isDebugEnabled()) {
            // Each received operation is expected to be counted as one of begin, middle, end or
            // whole; a differing sum is only checked and warned about at debug level.
            long tmpCnt = countOpsBegin + countOpsEnd + countOpsMiddle + countOpsWhole;
            if(countOpsReceived != tmpCnt) {
                logger.warn("Operations received (" + countOpsReceived + ") != number of begin+middle+end+whole operations (" + tmpCnt + ").");
            }

            if (logger.isTraceEnabled()) {
                logger.trace("OP_RECEIVED=" + OP_RECEIVED + "=" + countOpsReceived +
                        ", OP_SENT=" + OP_SENT + "=" + countOpsSent +
                        ", TX_RECEIVED=" + TX_RECEIVED + "=" + countTxReceived +
                        ", TX_SENT=" + TX_SENT + "=" + countTxSent +
                        ", TX_RATE_OVERALL=" + TX_RATE_OVERALL + "=" + tx_rate_overall_per_sec +
                        ", TX_RATE_PER_EVENT=" + TX_RATE_PER_EVENT + "=" + tx_rate_event_per_sec +
                        ", PEAK_TX_RATE=" + PEAK_TX_RATE + "=" + peak_tx_rate_per_sec +
                        ", PEAK_TX_RATE_PER_EVENT=" + PEAK_TX_RATE_PER_EVENT + "=" + peak_tx_rate_event_per_sec +
                        ", MIN_TX_RATE=" + MIN_TX_RATE + "=" + min_tx_rate_per_sec +
                        ", MIN_TX_RATE_PER_EVENT=" + MIN_TX_RATE_PER_EVENT + "=" + min_tx_rate_event_per_sec +
                        ", MAX_EVENT_TIME=" + MAX_EVENT_TIME + "=" + max_event_time_ms +
                        ", OP_SENT_DELTA=" + OP_SENT_DELTA + "=" + countOpsSent_delta +
                        ", TX_SENT_DELTA=" + TX_SENT_DELTA + "=" + countTxSent_delta +
                        ", total.Seconds=" + total.getSeconds() +
                        ", procTime.Seconds=" + procTime.getSeconds() +
                        ", max_event_time_ms=" + processingTime.getLargestDelta() +
                        ", sequenceIdGeneration=" + seqIdGenTime.toString());
            }
        }

        // Example: 100 received and 90 sent produce the "greater" wording; 90 received and 100
        // sent produce "less".
        if((!ignoreStatsWarnings||logger.isDebugEnabled()) && countOpsReceived != countOpsSent) {
            final String msg = "Number of operations received (incoming="+countOpsReceived+") "+
                    ((countOpsReceived < countOpsSent) ? "less" : "greater")+
                    " than the number of operations delivered/committed (outgoing="+countOpsSent+").";
            logger.warn(msg);
        }

        // Called last so the template sees the complete set of values from this pass.
        temple.apply();
    }

    /**
     * Positional arguments: four memory figures printed with two decimals, and the unit name
     * reused as argument 5 after each figure.
     */
    private static final String mem_fmt = "Max: %1$.2f %5$s, Total: %2$.2f %5$s, Free: %3$.2f %5$s, Used: %4$.2f %5$s";

    private static final int power=2;// values are divided by 1024^power; unit[power] names the result
    /**
     * Indexed by power, so index 2 selects MB.
     */
    private static final String[] unit = { "(bytes)","KB","MB","GB" };

    /**
     * @return a formatted String of memory statistics
     */
    public String getMemoryStatus(){
        // When disabled, the pattern itself is returned without formatting, and no Runtime figures
        // are read.
        if (disableStatusReport) {
            return mem_fmt;
        }
        else {
            long maxMemoryBytes = Runtime.getRuntime().maxMemory();
            long totalMemoryBytes = Runtime.getRuntime().totalMemory();
            long freeMemoryBytes = Runtime.getRuntime().freeMemory();
            // Used memory is the currently allocated heap minus its free part; maxMemory is the
            // upper limit the JVM may grow the heap to.
            long usedMemoryBytes = totalMemoryBytes - freeMemoryBytes;

            // Example: 268,435,456 bytes divided by 1024 squared prints as 256.00 MB.
            double maxMemory = maxMemoryBytes / Math.pow(1024, power);
            double totalMemory = totalMemoryBytes / Math.pow(1024, power);
            double freeMemory = freeMemoryBytes / Math.pow(1024, power);
            double usedMemory = usedMemoryBytes / Math.pow(1024, power);

            return String.format(mem_fmt, maxMemory, totalMemory, freeMemory, usedMemory, unit[power]);
        }
    }
}
