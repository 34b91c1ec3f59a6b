package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * The purpose of the formatting class is to decouple the formatting stategy from the
 * database target. This way we can reuse existing formatting strategies.
 *
 */
public interface DsFormatter {

    /**
     * This method will initialize the current formatting with the configuration objects and
     * the metadata. Using this method to initilize will simplify the need to initialize
     * with multiple "setters".
     *
     * @param conf for the datasource operation handler
     * @param meta for the database (table schemas)
     */
    void init(DsConfiguration conf, DsMetaData meta);

    /**
     * Writes any leading text for the output; the adapter's default writes nothing, and useHeader
     * reports whether a caller should invoke it.
     */
    void header(PrintWriter output);

    /**
     * Writes any trailing text for the output; the adapter's default writes nothing, and useFooter
     * reports whether a caller should invoke it.
     */
    void footer(PrintWriter output);

    /**
     * The flags are only advisory here; nothing in this interface calls header or footer on its
     * own.
     */
    boolean useHeader();
    boolean useFooter();
    void setUseFooter(boolean b);
    void setUseHeader(boolean b);

    /**
     * If the user wants to define a new timezone for the transaction commit timestamp, this method
     * will set it. If not defined, the default timezone is used. The timezone should match 
     * that the source database is using or has set on the host system
     *
     * @param tz instance of {@link java.time.ZoneId}, e.g,  "Europe/Berlin"
     */
    void setSourceTimeZone(String tz);

    /**
     * Sets the timezone the transaction commit timestamp is converted to.
     *
     * @param tz instance of {@link java.time.ZoneId}, e.g,  "Europe/Berlin"
     */
    void setTargetTimeZone(String tz);

    /**
     * This method will convert use the source and target timezones to convert the transaction 
     * commit timestamps.
     * 
     * @param b true/false
     */
    void setConvertTimeZone(boolean b);


    /**
     * Called at the beginning of a transaction.
     * @param output 
     */
    void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

    /**
     * This method should provide the logic for formatting all operations in a transaction.
     * @param output 
     */
    void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

    /**
     * Called at the end of a transaction.
     * @param output 
     */
    void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

    /**
     * This method will return true when formatting per operation.
     *
     * @return true when using per operation formatting strategy, false when using per transaction formatting.
     */
    boolean isOperationMode();

    /**
     * True selects per-operation formatting and false per-transaction, so this and setMode write
     * the same state and the last call wins.
     */
    void setOperationMode(boolean useOpMode);

    /**
     * Takes the mode as the TxOpMode value directly; isOperationMode reflects whatever was set
     * here.
     */
    void setMode(TxOpMode mode);

    TxOpMode getMode();

    /**
     * This method should provide the logic for formatting each operation in a transaction.
     * @param output 
     */
    void formatOp(DsTransaction tx, DsOperation op, TableMetaData table, PrintWriter output);

    /**
     * Human-readable text for logs; it is not meant to be parsed.
     */
    String getDescription();

}
