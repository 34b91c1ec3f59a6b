/*
 * Groups change operations with the transaction's start and end times and the local time the
 * object was created. The start and end times are parsed from strings by a shared lenient
 * formatter. Operations are kept in the order they are added, and the duration between start and
 * end is worked out on demand.
 */
package oracle.goldengate.dbutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbTransaction {

    private static final Logger logger = LoggerFactory.getLogger(DbTransaction.class);
    private List operations;
    private Date readTime;
    private Date startTxTime;
    private Date endTxTime;
    /**
     * -1 marks the duration as not yet computed; getDuration replaces it with the real value once.
     */
    private long duration = -1;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    static {
        sdf.setLenient(true);
    }

    public DbTransaction(String startTxTimeAsString, String endTxTimeAsString) {
        logger.debug("New DbTransaction: " + startTxTimeAsString + " - " + endTxTimeAsString);
        readTime = new Date();
        setStartTxTimeFromString(startTxTimeAsString);
        setEndTxTimeFromString(endTxTimeAsString);
        logger.debug("End New DbTransaction");
    }

    public void addDbOperation(DbOperation op) {
        if ( operations == null ) operations = new ArrayList();
        operations.add(op);
    }

    /**
     * Returns null, not an empty collection, until the first operation is added.
     */
    public Collection getDbOperations() {
        return operations;
    }

    public int getNumDbOperations() {
        if (operations != null) return operations.size();
        return 0;
    }

    public Date getStartTxTime() {
        return startTxTime;
    }

    public String getStartTxTimeAsString() {
        return startTxTime == null ? null : sdf.format(startTxTime);
    }

    /**
     * A failed parse leaves the time unchanged (null from the constructor), for which the
     * AsString getters return null.
     */
    public void setStartTxTimeFromString(String txTimeAsString) {
        try {
            startTxTime = sdf.parse(txTimeAsString);
        } catch (ParseException e) {
        }
    }

    public Date getEndTxTime() {
        return endTxTime;
    }

    public String getEndTxTimeAsString() {
        return endTxTime == null ? null : sdf.format(endTxTime);
    }

    /**
     * Same rule as the start setter: a failed parse leaves the end time as it was.
     */
    public void setEndTxTimeFromString(String txTimeAsString) {
        try {
            endTxTime = sdf.parse(txTimeAsString);
        } catch (ParseException e) {
        }
    }

    public Date getReadTime() {
        return readTime;
    }

    public String getReadTimeAsString() {
        return sdf.format(readTime);
    }

    /**
     * Computes end minus start in milliseconds the first time both times are present, then caches
     * the result: start 10:00:00.000 and end 10:00:01.250 give 1250. Changing a time after that
     * does not update the cached value, and with either time missing it returns 0.
     */
    public long getDuration() {
        if ( duration == -1 && startTxTime != null && endTxTime != null ) {
            duration = endTxTime.getTime() - startTxTime.getTime();
        }
        if ( duration != -1 ) return duration; 
        return 0;
    }

    /**
     * Operations appear in insertion order, each rendered by its own toString, so the output nests
     * every column of every operation.
     */
    public String toString() {
        String txrep = "DbTransaction {";
        txrep = txrep + "NumDbOperations:" + getNumDbOperations() + ",";
        txrep = txrep + "StartTS:" + getStartTxTimeAsString() + ",";
        txrep = txrep + "EndTS:" + getEndTxTimeAsString() + ",";
        txrep = txrep + "ReadTS:" + getReadTimeAsString() + ",";
        txrep = txrep + "DbOperations:";

        if ( getNumDbOperations() == 0 ) {
            txrep = txrep + "NULL";
        } else {
            txrep = txrep + "{";
            Iterator it = operations.iterator();
            while ( it.hasNext() ) {
                txrep = txrep + it.next().toString();
            }
            txrep = txrep + "}";
        }
        txrep = txrep + "}";
        return txrep;
    }
}
