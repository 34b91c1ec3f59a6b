/*
 * Wraps one replicated column value together with its column metadata. Name, index and type come
 * from the metadata, while values, null flags and change state come from the wrapped column. The
 * before and after value strings of a date-time column are reformatted when the configuration
 * turns on formatted date columns. Structural calls (add, remove, getChild) throw, and equality
 * follows the wrapped column alone.
 */
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.format.GGDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for the DsColumn to provide the DsMetaData as well.
 *
 * @see Op
 */
public class Col implements DsColumn, DsAdapter<DsColumn> {

    private final static Logger logger = LoggerFactory.getLogger(Col.class);
    /**
     * Read once when the class loads, so a later change to the log level does not turn these trace
     * calls on or off.
     */
    private final static boolean isTraceEnabled = logger.isTraceEnabled();

    private final DsColumn col;
    private final ColumnMetaData meta;
    /**
     * Null unless a non-null configuration enables formatted date columns; a null here makes both
     * value getters return the raw string.
     */
    private final GGDateFormat dateFormatter;

    public Col(DsColumn c, ColumnMetaData m, DsConfiguration config) {
        this.col = c;
        this.meta = m;
        this.dateFormatter = (config != null && config.useFormattedDateColumn())
                ? config.getDateFormatter()
                : null;

        if (isTraceEnabled) logger.trace("Create Col(" + c + ", " + m + "date="
                + m.getDataType().isDateTime() + "), using date formatter=" + dateFormatter);
    }

    /**
     * Asked only after the cheaper value checks pass, so the trace line fires only for date-time
     * columns that actually get reformatted.
     */
    private boolean isColumnDate() {
        boolean isDate = meta.getDataType().isDateTime();
        if (isDate && isTraceEnabled) logger.trace("Col is date?  " + isDate + ":  " + col);
        return isDate;
    }

    /**
     * Delegates to getAfterValue so that plain value reads get the same date reformatting as
     * explicit after-value reads.
     */
    public String getValue() {
        return getAfterValue();
    }

    public String getBase64() {
        return getAfter().getBase64();
    }

    public DsColumn getBefore() {
        return col.getBefore();
    }

    /**
     * A column with no before image reports false here, not true, so callers cannot use this to
     * detect an absent before value.
     */
    public boolean isBeforeNull() {
        return col.getBefore() != null ? col.getBefore().isValueNull() : false;
    }

    public boolean isNull() {
        return col.getAfter() != null ? col.getAfter().isValueNull() : false;
    }

    public boolean isMissing() {
        return col.isMissing();
    }

    public boolean hasValue() {
        return hasAfterValue();
    }

    public ColumnMetaData getMeta() {
        return meta;
    }

    public String getName() {
        return meta.getColumnName();
    }

    public int getIndex() {
        return meta.getIndex();
    }

    public String getOriginalName() {
        return meta.getOriginalColumnName();
    }

    public DsType getDataType() {
        return meta.getDataType();
    }

    /**
     * All four conditions must hold before reformatting: a formatter exists, a before value
     * exists, it is not a SQL null, and the type is date-time. Any other case falls through to the
     * raw string unchanged.
     */
    public String getBeforeValue() {
        if (isTraceEnabled)
            logger.trace("getBeforeValue(): this={" + this + "}, col.toString={" + col.toString() + "}, col.getBeforeValue()={" + col.getBeforeValue() + "}");

        String s;

        if (dateFormatter != null
                && col.hasBeforeValue()
                && !col.getBefore().isValueNull()
                && isColumnDate()) {
            String tmp = col.getBeforeValue();
            s = dateFormatter.parseAndFormat(tmp);
            if (isTraceEnabled)
                logger.trace("getBeforeValue(): reformat String to Date, formatter=(" + dateFormatter + "): [" + tmp + "] => [" + s + "]");
        } else {
            s = col.getBeforeValue();
        }

        return s;
    }

    /**
     * Same rule as getBeforeValue applied to the after image; a null after value is passed through
     * rather than parsed.
     */
    public String getAfterValue() {
        if (isTraceEnabled)
            logger.trace("getAfterValue(): this={" + this + "}, col.toString={" + col.toString() + "}, col.getAfterValue()={" + col.getAfterValue() + "}");

        String s;

        if (dateFormatter != null
                && col.hasAfterValue()
                && !col.getAfter().isValueNull()
                && isColumnDate()) {
            String tmp = col.getAfterValue();
            s = dateFormatter.parseAndFormat(tmp);
            if (isTraceEnabled)
                logger.trace("getAfterValue(): reformat String to Date, formatter=(" + dateFormatter + "): [" + tmp + "] => [" + s + "]");
        } else {
            s = col.getAfterValue();
        }

        return s;
    }

    public DsColumn getAfter() {
        return col.getAfter();
    }

    public boolean isValueNull() {
        return col.isValueNull();
    }

    public boolean hasBinaryValue() {
        return col.hasBinaryValue();
    }

    public byte[] getBinary() {
        return col.getBinary();
    }

    public DsColumn.BeforeAfter getBeforeOrAfter() {
        return col.getBeforeOrAfter();
    }

    public boolean hasAfterValue() {
        return col.hasAfterValue();
    }

    public boolean hasBeforeValue() {
        return col.hasBeforeValue();
    }

    /**
     * Same answer as hasBeforeValue; both names exist for callers of either interface.
     */
    public boolean hasBefore() {
        return col.hasBeforeValue();
    }

    public boolean hasAfter() {
        return col.hasAfterValue();
    }

    /**
     * The column set of a wrapped value is fixed, so mutation is refused rather than silently
     * ignored.
     */
    public void add(DsColumn c) {
        throw new UnsupportedOperationException("'add' column not supported.");
    }

    public void remove(DsColumn c) {
        throw new UnsupportedOperationException("'remove' column not supported.");
    }

    @Override
    public DsColumn getChild(final DsColumn.BeforeAfter beforeOrAfter) {
        throw new UnsupportedOperationException("Can not 'getChild' on column value, use getBefore() or getAfter().");
    }

    @Override
    public String toString() {
        return col.toString();
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Compares Col by <em>logical</em> if the other Object is of type Col.
     */
    @Override
    public boolean equals(Object o) {
        // Metadata and formatter are ignored, so two Col objects over equal columns are equal even
        // with different metadata; hashCode below keeps this consistent.
        if (o == this)
            return true;

        if (!(o instanceof Col))
            return false;

        DsColumn otherCol = ((Col) o).getData();
        return col.equals(otherCol);
    }

    @Override
    public int hashCode() {
        return col.hashCode();
    }

    @Override
    public DsColumn getData() {
        return col;
    }

    @Override
    public boolean isChanged() {
        return col.isChanged();
    }

} // Col
