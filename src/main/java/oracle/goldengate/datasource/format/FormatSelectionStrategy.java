package oracle.goldengate.datasource.format;

import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * The purpose of the format selection strategy is to decouple the formatting stategies from the
 * database target. This way we can reuse existing selection strategies, or
 * define a custom rule set for selecting our format.
 *
 */
public interface FormatSelectionStrategy {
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
     * The default formatter is whatever the implementation falls back on;
     * FormatSelectionStrategyAdapter does not support one and throws.
     */
    void setDefault(DsFormatter f);

    DsFormatter getDefault();

    /**
     * Implementations may throw UnsupportedOperationException instead of listing their formatters.
     */
    List<DsFormatter> getFormatters() throws UnsupportedOperationException;

    /**
     * Used when formatting per operation; it must return a formatter for each call.
     */
    DsFormatter getFormatter(DsTransaction tx, DsOperation op, TableMetaData tMeta);

    /**
     * Used for the transaction-level calls begin, format and end.
     */
    DsFormatter getFormatter(DsTransaction tx, DsMetaData dbMeta);
}
