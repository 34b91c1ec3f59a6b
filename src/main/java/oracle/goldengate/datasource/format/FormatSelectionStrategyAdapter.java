package oracle.goldengate.datasource.format;

import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * This is a base class used to retrieve a specific formatter that
 * will then be used to format the current data.
 */
 public class FormatSelectionStrategyAdapter implements  FormatSelectionStrategy {
    /**
     * Both stay null until init is called; the getters return them unchanged, null included.
     */
    private DsConfiguration conf;
    private DsMetaData meta;


    @Override
    public void init(DsConfiguration config, DsMetaData metaData) {
        this.conf = config;
        this.meta = metaData;
    }

    protected DsConfiguration getConfig() {
        return conf;
    }

    protected DsMetaData getMetaData() {
        return meta;
    }

    /**
     * Returns the formatter class that should be used for a particular
     * set of input parameters. These parameters are for a particular operation,
     * in the context of a transaction and database.
     * 
     * The default implementation throws an UnsupportedOperationException.
     * 
     * @return DsFormatter to use.
     */
    public DsFormatter getFormatter(DsTransaction tx, DsOperation op, TableMetaData tMeta) {
        // Subclasses override this or the transaction variant, matching the mode their proxy runs
        // in; a proxy calling the one left alone fails at runtime.
        throw new UnsupportedOperationException("Selecting a formatting strategy based on operation is not supported.");
    }

    /**
     * Returns the formatter class that should be used for a particular
     * transaction, in the context of a database.
     * 
     * The default implementation throws an UnsupportedOperationException.
     * 
     * @return DsFormatter to use.
     */
    public DsFormatter getFormatter(DsTransaction tx, DsMetaData dbMeta) {
        // FormatProxy routes beginTx, formatTx and endTx through this variant, so a strategy for
        // transaction mode must override it.
        throw new UnsupportedOperationException("Selecting a formatting strategy based on transaction is not supported.");
    }

    /**
     * Set the default formatter to use. The default implementation throws
     * an UnsupportedOperationException.
     * 
     * @param f DsFormatter to use as default.
     */
    public void setDefault(DsFormatter f) {
        // The message names the runtime subclass, so a subclass that leaves this alone is
        // identified in the error.
        throw new UnsupportedOperationException("Unable to set a default format for the strategy '" + this.getClass().getSimpleName() + "'");
    }
    

    /**
     * Get the defualt formatter.
     * @return the defualt formatter.
     */
    public DsFormatter getDefault() {
        // A subclass that supports setDefault must override this too, or reading the default back
        // still throws.
        throw new UnsupportedOperationException("No default strategy has been defined.");
    }

    /**
     * Get the list of formatters that this strategy knows about.
     * @return the list of formatters.
     */
    public List<DsFormatter> getFormatters() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Unable to return the list of all available formatters.");
    }
}
