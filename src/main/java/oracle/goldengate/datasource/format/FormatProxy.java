package oracle.goldengate.datasource.format;

import java.io.PrintWriter;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to delegate formatting to a specific class
 * based on a specific strategy
 *
 */
public class FormatProxy extends DsFormatterAdapter {
    private static final Logger logger = LoggerFactory.getLogger(FormatProxy.class);

    /**
     * May stay null; delegating calls then fail with a NullPointerException, since getFmt does not
     * check it.
     */
    private FormatSelectionStrategy selector = null; // selectively choose the format
    /**
     * Set only when init found a selector; getStrategy merely logs when it is false and still
     * returns the selector.
     */
    private boolean isInitialized = false;

    /**
     * Constructs the Formatter, using operation based format.
     */
    public FormatProxy() {
       // A null strategy is stored here, so setStrategy must be called before init for delegation
       // to work.
       this(TxOpMode.op, null);
    }

    /**
     * Constructs the Formatter, using the given mode.
     */
    public FormatProxy(TxOpMode mode) {
       this(mode, null);
    }

    /**
     * Constructs the Formatter, with an explicit strategy, using operation based format.
     */
    public FormatProxy(FormatSelectionStrategy s) {
        this(TxOpMode.op, s);
    }
 
    public FormatProxy(TxOpMode mode, FormatSelectionStrategy s) {
        super(mode);
        setStrategy(s);
    }

    /**
     * Retains information about the source trail file, database, etc.
     *
     * @param conf Data source configuration class
     * @param meta Data source meta data
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        // call the adapter/parent method
        super.init(conf, meta);

        // call the selector, if we have one
        if (selector != null) {
            // Marked initialized before selector.init runs, so the flag is true even if the
            // selector's init throws.
            isInitialized = true;
            logger.debug("initializing formatter strategy: " + selector.getClass().getName());
            selector.init(conf, meta);
        } else {
            logger.warn("Formatter strategy has not been set, can not initialize formatters proxied by " + getClass().getName());
        }
    }

    public final void setStrategy(FormatSelectionStrategy strategy) {
        this.selector = strategy;
    }
    public final FormatSelectionStrategy getStrategy() {
        if (!isInitialized) {
            logger.error("Formatter has not been initialized: " + getClass().getName() + "; delegating to: " + selector);
        } 
        return selector;
    }

    private DsFormatter getFmt(DsTransaction tx, DsOperation op, TableMetaData tMeta) {
        // The selector decides per operation; FormatSelectionStrategyAdapter's default throws
        // UnsupportedOperationException.
        DsFormatter f =  this.selector.getFormatter(tx, op, tMeta);
        return f;
    }
    private DsFormatter getFmt(DsTransaction tx, DsMetaData dbMeta) {
        return this.selector.getFormatter(tx, dbMeta);
    }

    /**
     * Delegate the start of this transaction to the desired formatter.
     */
     @Override
     public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter w) {
        // The selector is asked again for each of beginTx, formatTx and endTx, so begin and end
        // reach the same formatter only if the selector answers the same way.
        getFmt(tx, dbMeta).beginTx(tx, dbMeta, w);
      }

    /**
     * Delegate the formatting of this transaction to the desired formatter.
     */
    @Override
    public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter w) {
        getFmt(tx, dbMeta).formatTx(tx, dbMeta, w);
    }

    /**
     * Delegate the end of this transaction to the desired formatter.
     */
     @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter w) {
        getFmt(tx, dbMeta).endTx(tx, dbMeta, w);
    }


    /**
     * Delegate the formatting of this operation to the desired formatter.
     */
    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter w) {
        getFmt(tx, op, tMeta).formatOp(tx, op, tMeta, w);
    }

    @Override
    public String getDescription() {
        // Calls getStrategy, which only logs before init; a null selector makes this throw.
        return "Formatter proxying to class '" + this.getStrategy().getClass().getName() + "'";
    }
} // end FormatProxy
