/*
 * Reads trail files from a configured directory and turns their records into transaction and
 * operation events on this data source. The constructor only stores the directory and trail-name
 * prefix. init opens each matching file, in sorted name order, as a list of streams, and start
 * runs init and then readTrail. readTrail calls getRecord until it returns null. getRecord
 * delegates to Util.testReadRecord, which loads one record from the head of the stream list and
 * fires begin, operation and commit events according to its transaction state. Util also holds a
 * framed-record reader, a record printer and header helpers.
 */
package oracle.goldengate.io.trail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import oracle.goldengate.datasource.AbstractDataSource;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsRecord;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.io.GGInputStream;
import oracle.goldengate.trail.io.TrailInputStream;
import oracle.goldengate.trail.tao.DataOperation;
import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.RecoveryOperation;
import oracle.goldengate.trail.util.TrailUtil;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source which reads trail files and emits transactions.
 */
public class TrailDataSource
    extends AbstractDataSource
{
    private static final Logger logger =
                    LoggerFactory.getLogger(TrailDataSource.class);

    /**
     * Counts live TrailDataSource instances. The constructor increments it, close decrements it,
     * and its value is printed in log messages and in toString.
     */
    private static final InstanceCounter counter =
                    new InstanceCounter(1, TrailDataSource.class);


    private File dataDir;
    private String trailPrefix;
    private SequenceInputStream sequence;
    /**
     * Used by dump and closed by close; it is only created in init, so dump needs init to have run
     * first.
     */
    private TrailInputStream trailInputStream;
    /**
     * Open streams for the matching trail files in name order. testReadRecord closes and drops
     * exhausted streams from the front, so reading moves from one file to the next.
     */
    private ArrayList<FileInputStream> fList;




    /**
     * Only reads configuration here; no file is listed or opened until init, so construction does
     * not depend on the directory's contents.
     */
    public TrailDataSource(DataSourceConfig conf, DsMetaData meta) {
        super(conf, meta);

        counter.increment();

        logger.debug("Creating TrailDataSource: " + counter);

        dataDir = conf.getDataDirectory();

        trailPrefix = conf.getTrailPrefix();

        logger.info("TrailDataSource created, using "
                + " datdaDir=" + dataDir
                + ", trailPrefix: " + trailPrefix
                   );
    }


    /**
     * This method calls the filename filter, then turns the array of files
     * into an ArrayList of FileInputStreams.
     *
     * @param dataDir   the directory of trail files
     * @param trailPrefix a trail name prefix, without number
     *
     * @return the list of FileInputStreams
     */
    private final static ArrayList<FileInputStream> loadFilesAsFIS(
                    final File dataDir, 
                    final String trailPrefix)
    {
        // Load up the filter:
        final File[] trailFiles = dataDir.listFiles(new TrailNameFilter(trailPrefix));
        // listFiles returns null when the directory cannot be listed.
        if (trailFiles == null) {
            throw new ConfigException("Can't list trail directory: '" + dataDir.getAbsolutePath() + "'");
        }
        // in name (sequence number) order, as they are read
        Arrays.sort(trailFiles);

        // The list keeps the sorted order, which follows the sequence number because the filter
        // accepts only a fixed digit width; for prefix aa, aa000009 sorts before aa000010.
        ArrayList<FileInputStream> fileList = new ArrayList<>();
        for (File f : trailFiles) {
            try {
                logger.debug("Including trail: " + f.getAbsolutePath());
                fileList.add( new FileInputStream(f) );
            }
            catch (FileNotFoundException ex) {
                logger.warn("can't read trail file " + "'"+f.getAbsolutePath()+"'"
                        + ", " + ex);
                // On the first file that cannot be opened, the streams already opened by this call
                // are closed before the ConfigException is thrown.
                closeAll(fileList);

                throw new ConfigException("Can't open trail file: "
                                          + "'"+f.getAbsolutePath()+"'"
                                          + ", " + ex);
            }
        }

        return fileList;
    }

    /**
     * Closes each stream in turn; a failure on one is logged and the remaining streams are still
     * closed.
     */
    private static void closeAll(List<FileInputStream> streams) {
        for (FileInputStream fis : streams) {
            try {
                fis.close();
            } catch (IOException e) {
                logger.warn("trail file had problems closing: " + e);
            }
        }
    }




    public InputStream getInputStream() {
        return sequence;
    }

    /**
     * Prints every record of trailInputStream to standard output, followed by totals and rates.
     */
    public void dump() {
        Util.blockAndPrintRecords( trailInputStream );
    }

    @Override
    public String toString() {
        // Shows this class's live count next to the total count of data sources kept by
        // AbstractDataSource.
        return getName() + ", trail=\"" + trailPrefix + "\""
                + ", dir=\"" + dataDir + "\""
                + ", of " + counter
                + "  (DataSources created: "
                        + AbstractDataSource.getCounter().getCount() + ")";
    }



    @Override
    public void close() {
        logger.debug("TrailDataSource closing, " + counter);

        // The null checks let close run even when init never did. Close errors are logged rather
        // than thrown, so the counter decrement and super.close still run.
        if (fList != null) {
            closeAll(fList);
        }
        if (trailInputStream != null) {
            try {
                trailInputStream.close();
            } catch (IOException e) {
                logger.warn("InputStream had problems closing: " + e);
                e.printStackTrace();
            }
        }

        // deregister this instance as an active datasource
        counter.decrement();

        super.close();
    }

    @Override
    public String getStatusReport() {
        logger.debug("get status.");

        return "======= Data Source ==========\n" + toString();
    }



    /**
     * Drives the whole trail on the calling thread. Each getRecord call has already fired that
     * record's events, so the loop body only traces the record.
     */
    public void readTrail() {

        DsRecord sampleRec = null;

        // Reading continues until getRecord returns null at end of trail; an error is thrown.
        while( (sampleRec = getRecord() )!= null) {
            if (logger.isTraceEnabled()) {
                String rec = sampleRec.toString();
                logger.trace("==================\n" + rec + "==================" + "\n");
            }
        }
    }


    /**
     * Read a single record from the trail and emit the matching
     * transaction and operation events.
     *
     * @return the record read, or null at end of trail
     * @throws TrailException on a read error or an invalid record
     */
    public DsRecord getRecord() {

        // The end of trail is turned into a null return; a TrailException is logged and thrown.
        Record rec = null;

        DsRecord dsrec = null;
        try {
            // Passes this source so Util can read its current transaction and fire events on it.
            dsrec = Util.testReadRecord(fList, getMetaData(), this);
            logger.trace("=== read dsrec: " + dsrec);
        } catch (EndOfTrailException eot) {
            // EndOfTrailException extends TrailException, so this clause must come before the
            // TrailException clause for end of trail to become a null return.
            logger.debug("at end of trail, " + eot);
        } catch (TrailException te) {
            logger.warn("trail exception." + te);
            throw te;
        } catch (Exception e) {
            // Any other exception is also treated as end of input: it is logged and null is
            // returned, which stops readTrail.
            logger.warn("at end of trail file.");
        }

        return dsrec;
    }

    /**
     * Signals that bytes ran out while a record was loading; getRecord maps it to a null return,
     * while other TrailExceptions propagate.
     */
    static class EndOfTrailException
            extends TrailException
    {
        private static final long serialVersionUID = 1L;

        public EndOfTrailException(String m) {
            super(m);
        }

        public EndOfTrailException(String m, Exception cause) {
            super(m, cause);
        }
    }



    /**
     *  Inner class for Trail Utility functions.
     */
    static class Util
    {
        private Util() {}


        /**
         * Returns null when there are no trail files; otherwise it reads one record, fires its
         * events on dataSource and returns it. A BufferUnderflowException becomes
         * EndOfTrailException. Every other exception, including the IllegalStateException for a
         * second open transaction, is wrapped in a TrailException.
         */
        public static DsRecord testReadRecord(ArrayList<FileInputStream> fList,
                        DsMetaData dbMeta,
                        TrailDataSource dataSource)
            throws TrailException
        {

            TrailRecord dsrec = null;
            try {

                ByteOrder.nativeOrder();

                // With an empty list the message goes to standard output and null is returned,
                // which ends readTrail without error.
                if (fList.size() < 1) {
                    System.out.println("no input files to read.");
                    return null;
                }

                // A trail file read to its end gives way to the next one.
                while (fList.size() > 1 && fList.get(0).getChannel().position() >= fList.get(0).getChannel().size()) {
                    // The last stream is never removed, so the list keeps at least one entry. With
                    // files A, B and C where A and B are fully read, both are closed and reading
                    // continues in C.
                    fList.remove(0).close();
                }

                dsrec = new TrailRecord();
                // The returned state decides below whether a transaction is opened, extended,
                // committed, or opened and committed for this one record.
                TxState txState = dsrec.loadRecord(fList, dbMeta);

                // ========== obtain transaction and operation.
                DsTransaction tx = null;
                DsOperation op = null;

                switch (txState) {
                case BEGIN:
                    {
                        logger.debug("BEGIN TX: " + dsrec);
                        // =========
                        // This is a "BEGIN": check the current tx; if not null there are several BEGINs.

                        // existing TX?
                        tx = dataSource.getCurrentTx();
                        // A current transaction at a BEGIN means the previous one was never
                        // committed. The resulting IllegalStateException reaches the caller
                        // wrapped in a TrailException.
                        if (tx != null) {
                            // error: second BEGIN ??
                            final String msg = "Multiple Begin-Transaction Operations received before a commit.";
                            logger.warn(msg);
                            throw new IllegalStateException(msg);
                        }

                        // The transaction takes its id and start instant from this first record.
                        // The operation built from the same record becomes its first operation.
                        tx = new DsTransaction(
                                        dsrec.getTranID(),
                                        dsrec.getAuditTimestamp().getInstant());
                        dataSource.fireTransactionBegin(tx);


                        // Operation metadata is looked up in the source's metadata by the record's
                        // table name.
                        op = new DsOperation(
                                        dsrec.getTableName(),
                                        dataSource.getMetaData().getTableMetaData(dsrec.getTableName()),
                                        dsrec.getOpType(),
                                        dsrec.getAuditTimestamp(),
                                        dsrec.getSeqNo(),
                                        dsrec.getRba(),
                                        dsrec);

                        tx.addOperation(op);
                        dataSource.fireOperationAdded(tx, op);
                    }

                    break;


                case MIDDLE:
                    {
                        logger.debug("MIDDLE TX: " + dsrec);
                        // =========
                        // This is "MIDDLE": just get the curr tx and add an operation
                        tx = dataSource.getCurrentTx();

                        // MIDDLE and END add to whatever getCurrentTx returns, so a BEGIN must
                        // already have opened the transaction.
                        op = new DsOperation(
                                        dsrec.getTableName(),
                                        dataSource.getMetaData().getTableMetaData(dsrec.getTableName()),
                                        dsrec.getOpType(),
                                        dsrec.getAuditTimestamp(),
                                        dsrec.getSeqNo(),
                                        dsrec.getRba(),
                                        dsrec);
                        tx.addOperation(op);
                        dataSource.fireOperationAdded(tx, op);
                    }
                    break;


                case END:
                    {
                        logger.debug("END TX: " + dsrec);
                        // =========
                        // "END" : get the cur tx, add the final op, and emit commit.
                        tx = dataSource.getCurrentTx();

                        op = new DsOperation(
                                        dsrec.getTableName(),
                                        dataSource.getMetaData().getTableMetaData(dsrec.getTableName()),
                                        dsrec.getOpType(),
                                        dsrec.getAuditTimestamp(),
                                        dsrec.getSeqNo(),
                                        dsrec.getRba(),
                                        dsrec);
                        tx.addOperation(op);
                        dataSource.fireOperationAdded(tx, op);

                        // Commit is fired only after the final operation has been added and
                        // announced.
                        dataSource.fireTransactionCommit(tx);
                    }
                    break;

                case WHOLE:
                    {
                        logger.debug("WHOLE TX: " + dsrec);
                        // A WHOLE record is a single-operation transaction: begin, the one
                        // operation and commit are all fired for this record, with the same
                        // open-transaction check as BEGIN.
                        tx = dataSource.getCurrentTx();
                        if (tx != null) {
                            // error: multiple txs open??
                            final String msg = "Multiple Begin-Transaction Operations received before a commit.";
                            logger.warn(msg);
                            throw new IllegalStateException(msg);
                        }

                        tx = new DsTransaction(
                                        dsrec.getTranID(),
                                        dsrec.getAuditTimestamp().getInstant());
                        dataSource.fireTransactionBegin(tx);


                        op = new DsOperation(
                                        dsrec.getTableName(),
                                        dataSource.getMetaData().getTableMetaData(dsrec.getTableName()),
                                        dsrec.getOpType(),
                                        dsrec.getAuditTimestamp(),
                                        dsrec.getSeqNo(),
                                        dsrec.getRba(),
                                        dsrec);

                        tx.addOperation(op);
                        dataSource.fireOperationAdded(tx, op);
                        dataSource.fireTransactionCommit(tx);
                    }
                default:
                    break;
                }


            } catch (BufferUnderflowException bue) {
                // Running short of bytes while loading is reported as end of trail rather than as
                // a corrupt record.
                throw new EndOfTrailException("End of Trail Exception: "
                               + bue.getLocalizedMessage(), bue);
            } catch (Exception e) {
                throw new TrailException("Trail Exception: "
                               + e.getLocalizedMessage(), e);
            }

            return dsrec;
        }




        /**
         * Read a Record from the InputStream. The Data or Recovery Operation
         * is returned.
         */
        static Record readRecord(GGInputStream in)
            throws GGException
        {
            Record o = null;

            // total record bytes; to be passed to DataOperation.
            byte[] allRecordBytes = null;

            byte[] record = null;
            boolean finished = false;
            try {

                // begin read first record.
                long startPos = in.getPosition();
                // Reads one logical record, which may span several pieces. Each piece is framed by
                // a 4-byte token whose bytes 2-3 hold the big-endian total length, and pieces are
                // joined while the trail utility reports the record incomplete. startPos is taken
                // before the loop so the position range covers all pieces.
                while (!finished) {

                    byte[] recToken = new byte[4];
                    int numRead = in.read( recToken );

                    // A read of exactly 4 bytes continues. A result of -2 from the stream means no
                    // record and yields null, and any other count is end of trail.
                    if (numRead != 4 && numRead != -2) {
                        numRead = -1;
                        throw new GGException( GGException.END_OF_TRAIL
                            , "End of Trail when waiting for record on "
                            + in
                        );
                    } else if (numRead == -2) {
                        return null;
                    }


                    // record must start with the 'G' token
                    if (recToken[0] != 71 ) {
                        numRead = -1;
                        throw new GGException( GGException.INVALID_RECORD
                            , "Expected Record to begin with 71[G] token on "
                            + in
                        );
                    }

                    // The length counts the whole piece, token and trailer included. For len 32
                    // the next read fills indexes 4 to 31, record[28] must hold 90, and indexes
                    // 30-31 must read 32 again.
                    int len = TrailUtil.bytesToBigEndianShort(recToken, 2);


                    // create the record to be read
                    // include recToken in length.
                    record = new byte[len];
                    // Reading starts at index 4 so the token bytes can be copied into indexes 0-3
                    // after validation.
                    numRead = in.read( record, 4, len-4 );  	// copy recToken later
                    if (numRead != len-4) {
                        numRead = -1;
                        throw new GGException( GGException.INVALID_RECORD
                            , "Not enough bytes for record on "
                            + in
                        );
                    }


                    // check last 4 bytes: [Z] and short ending len.
                    if (record[record.length-4] != 90) {
                        numRead = -1;
                        throw new GGException( GGException.INVALID_RECORD
                            , "Expected Record to end with 90[Z] token on "
                            + in
                        );
                    }

                    final int endLen = TrailUtil.bytesToBigEndianShort(record, record.length-2);
                    // The length repeated in the last two bytes must match the leading one, which
                    // catches a truncated or misaligned piece.
                    if (len != endLen) {
                        throw new GGException( GGException.INVALID_RECORD
                            , "Mismatched lengths ("
                            + len + " <> " + endLen + ") on "
                            + in
                        );
                    }

                    // copy record token
                    record[0] = recToken[0];
                    record[1] = recToken[1];
                    record[2] = recToken[2];
                    record[3] = recToken[3];

                    if (allRecordBytes == null) {
                        allRecordBytes = record;
                    }
                    else {
                        // Later pieces are appended after earlier ones, so the operation
                        // constructor receives all bytes in trail order.
                        allRecordBytes = byteJoin(allRecordBytes, record);
                    }

                    // loop marker; loop until end-of-operation marker.
                    finished = true;


                    if (TrailUtil.isReadForwardRecordIncomplete(record)) {
                    	// multi-part operation, keep reading the next "record".
                    	finished = false;
                    }
                }
                // ========== end read record.

                // For each record type, construct the Xxx operation
                // form the record.
                if ( isDataOperation(allRecordBytes) ) {
                    // The IO type at byte offset 0 of the joined bytes picks the class. Data types
                    // are checked first, and anything matching neither list is rejected.
                    o = new DataOperation( allRecordBytes );
                }
                else if ( isRecoveryOperation(allRecordBytes) ) {
                    o = new RecoveryOperation( allRecordBytes );
                }
                else {
                    throw new GGException( GGException.INVALID_RECORD
                        , "Unsupported IO type " + TrailUtil.getIOType(allRecordBytes, 0) + " on " + in
                    );
                }


                // The stream position is one past the last byte read, so subtracting 1 makes the
                // end position inclusive.
                long endPos = in.getPosition() - 1;

                o.setStartPosition( startPos );
                o.setEndPosition( endPos );
                o.setTrailName(in.getFileName());

            }
            catch (IOException ioe) {
                // I/O failures are rethrown as GGException with the IO_ISSUE code.
                throw new GGException(GGException.IO_ISSUE, ioe);
            }

            return o;
        }
        // ========= end readRecord()




        public static byte[] byteJoin( byte[] first, byte[] second )
        {
            // Copies first and then second into a new array without changing either input. For
            // lengths 3 and 2 the result has length 5, and second starts at index 3.
            byte[] retBytes = new byte[first.length + second.length];
            for (int i=0; i<first.length; i++) {
                retBytes[i] = first[i];
            }

            for (int i=0; i<second.length; i++) {
                retBytes[first.length + i] = second[i];
            }
            return retBytes;
        }




        /**
         * Reads and prints records until readRecord returns null or throws. Any exception ends the
         * loop and is printed as the expected end of file, and then totals and rates are printed.
         */
        public static void blockAndPrintRecords(GGInputStream fis) {
            // Load up first record

            int count = 0;
            long bytes = 0;

            // measure rate
            final long bytesPerRateCheck = 1000000;
            long byteCount = 0;

            long start = new Date().getTime();

            Record rec = null;
            try {
                while ( (rec = readRecord(fis)) != null ) {

                    System.out.println("=========================== "
                                + rec.getClass() + " ============");
                    System.out.println(rec.toString());
                    System.out.println("=========================== ============= ============");

                    int recBytes = rec.getBytes().length;
                    bytes += recBytes;
                    byteCount += recBytes;


                    // A progress line prints each time more than 1,000,000 bytes have accumulated
                    // since the last one. Resetting to 0 drops the overshoot, and count here is
                    // the number of records before the current one.
                    if (byteCount > bytesPerRateCheck) {
                        byteCount = 0;
                        long mid = new Date().getTime();
                        long midTime = mid - start;
                        System.out.println("Record: " + count + " bytes so far: " + bytes
                            + " in " + midTime);
                    }
                    ++count;

                }
            }
            catch (Exception e) {
                System.out.println("Expect end of file: " + e);
            }

            long end = new Date().getTime();
            // Elapsed time is floored at 1 ms so the rate division never divides by zero; for
            // example, 500 records in 250 ms print 2000 records/s.
            long time = Math.max(1, end-start);
            System.out.println("\n*** TOTAL: " + count + " records " + bytes + " bytes.");
            System.out.println("\n*** RATE: " + count*1000/time + " records/s "
                + bytes*1000/time + " bytes/s");

        }




        public static String headerToString(byte[] bytes, int offset) {
            String hdr = new String("GoldenGate Data Header:\n");
            // Field offsets are relative to hdrOff, 8 bytes past the given offset. Each field is
            // rendered by a TrailUtil formatter at a fixed offset and width.
            int hdrOff = offset + 8;

            hdr += "Hdr-Ind     :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 0, 1)
                    + "   "
                    + "Partition   :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 1, 1)
                    + "\n";
            hdr += "UndoFlag    :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 2, 1)
                    + "   "
                    + "BeforeAfter :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 3, 1)
                    + "\n";

            hdr += "Reclength   :   "
                    + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 4, 2) + "   "
                    + "IO Time     :   "
                    + TrailUtil.bytesContainingJulianLongToString(bytes, hdrOff + 8, 8)
                    + "\n";
            hdr += "IOType      :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 6, 1)
                    + "   "
                    + "OrigNode    :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 7, 1)
                    + "\n";

            hdr += "TransInd    :   "
                    + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 28, 1)
                    + "   "
                    + "FormatType  :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 29, 1)
                    + "\n";
            hdr += "SysKeyLen   :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 30, 1)
                    + "   "
                    + "Incomplete  :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 31, 1)
                    + "\n";
            hdr += "AuditRBA    :   "
                    + TrailUtil.bytesToLongString(bytes, hdrOff + 24, 4)
                    + "   "
                    + "AuditPos    :   "
                    + TrailUtil.bytesToLongString(bytes, hdrOff + 16, 8)
                    + "\n";
            hdr += "Continued   :   "
                    + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 32, 1)
                    + "   "
                    + "RecCount    :   "
                    + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 33, 1)
                    + "\n";

            return hdr;
        }
        // ======= end headerToString ==============




        public static Date headerTimestampToDate(byte[] bytes, int offset) {
            // Uses the same 8-byte shift as headerToString, so the 8-byte IO time is read starting
            // at offset + 16.
            int hdrOff = offset + 8;

            // IO time is stored at byte 8 of the header
            return TrailUtil.bytesContainingJulianLongToDate(bytes, hdrOff + 8, 8);
        }




        public static boolean isDataOperation(byte[] bytes) {
            // Reads the IO type at offset 0 and accepts only the listed values.
            byte ioType = TrailUtil.getIOType(bytes, 0);

            if (ioType != 3 && ioType != 5 && ioType != 100 && ioType != 10
                    && ioType != 11 && ioType != 15 && ioType != 115) {
                return false;
            }
            return true;
        }




        public static boolean isRecoveryOperation(byte[] bytes) {
            // Java bytes are signed, so the IO type is compared against negative values here.
            // readRecord only consults this check after isDataOperation has returned false.
            byte ioType = TrailUtil.getIOType(bytes, 0);

            if (ioType != -104 && ioType != -106 && ioType != -105) {
                return false;
            }
            return true;
        }
    }




    /**
     * Converts a count of microseconds since the Julian epoch into a Date. It splits off
     * milliseconds, seconds, minutes, hours and days, rebases the days to 1970, and rebuilds a
     * millisecond value.
     */
    public static Date julianLongToDate(long julianLong) {
        if (logger.isTraceEnabled()) {
            logger.trace("julianLongToDate: " + julianLong);
        }

        // strip sub-millisecond storage and get the unit values
        julianLong /= 1000;
        final long milli = julianLong%1000;

        julianLong /= 1000;
        final long secs = julianLong%60;

        julianLong /= 60;
        final long mins = julianLong%60;

        julianLong /= 60;
        final long hours = julianLong%24;

        // return long value in days
        julianLong /= 24;

        // Julian day number of the Java epoch (1/1/1970)
        final long daysSince1_1_4713BC_to_1_1_1970 = 2440588L;

        // For 210866803200000000, which is 2440588 days in microseconds, every remainder is 0 and
        // the days become 0. The 12-hour noon offset then gives 43200000 ms, that is 12:00 UTC on
        // 1 January 1970.
        julianLong -= daysSince1_1_4713BC_to_1_1_1970;        // days since 1/1/1970

        // add back hrs, mins
        julianLong *= 24;
        julianLong += hours + 12;           // 12: Julian days begin at noon.

        julianLong *= 60;
        julianLong += mins;

        // add back secs, millisecs
        julianLong *= 60;
        julianLong += secs;

        julianLong *= 1000;
        julianLong += milli;

        // use millisecond long value to create the Date
        final Date d = new Date(julianLong);

        if (logger.isTraceEnabled()) {
            logger.trace("new Date(" + julianLong + "): " + d);
        }

        return d;
    }





    /**
     * Checks the configuration and opens the trail input streams.
     */
    public void init() {
        // Check the properties before continuing.
        if (trailPrefix == null) {
            // The prefix is required to build the file-name filter; without it init logs the
            // directory and stops with a ConfigException naming the property key.
            String msg = "Trail prefix not set in properties; "
                    + "directory='" + dataDir + "', "
                    + PropertyOption.Prop.TRAIL_PREFIX.getKey() + "=" + trailPrefix;

            logger.error(msg);
            throw new ConfigException(
                            "Trail prefix not set in properties: "
                                  + PropertyOption.Prop.TRAIL_PREFIX.getKey());
        }


        // dataDir comes from the configuration and must be non-null at this point.
        String dataDirStr = dataDir.getPath();

        // create the trail input stream
        trailInputStream = new TrailInputStream(dataDirStr, trailPrefix);

        // create the list of individual file input streams:
        fList = loadFilesAsFIS(dataDir, trailPrefix);
    }


    @Override
	public void start() {

		// Runs on the calling thread: start returns only after readTrail reaches end of trail or a
		// TrailException escapes.
		init();

		readTrail();
	}



	@Override
	public void suspend() {
		// Suspend and resume are not supported; both calls always throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void resume() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
