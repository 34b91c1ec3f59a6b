package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.ConfigException;

import org.apache.commons.lang.StringUtils;

/**
 * An implementation of a primary key constuctor. This implementation
 * offers following features:
 * <ul>
 *     <li>configurable delimiter character</li>
 *     <li>escaping of any delimiter characters in the string values of primary key columns</li>
 *     <li>any data types represented as strings in a {@link oracle.goldengate.datasource.adapt.Op}</li>
 *     <li>null values are joined as empty strings in the primary key construction</li>
 *     <li>works with multi column primary keys</li>
 * </ul>
 *
 */
public class OGGPrimaryKeyImpl implements OGGPrimaryKey{

    //the default separator
    private String separator="_";

    //the default pattern matches this separator
    private Pattern pattern = Pattern.compile("(["+Matcher.quoteReplacement(separator)+"])");

    //set the separator in the constructor
    public OGGPrimaryKeyImpl() {
        // The no-argument form still goes through setSeparator, so the pattern is always built
        // from the same separator that joins the key.
        this.setSeparator("_");
    }

    /**
     * The separator is validated at construction, so a longer delimiter fails here rather than on
     * the first key.
     */
    public OGGPrimaryKeyImpl(String separator) {
        this.setSeparator(separator);
    }

    /**
     * configure the delimiter for primary key construction
     * @param sep the delimiter, must not be empty
     */
    public void setSeparator(String sep) {
        // Only the upper bound is checked. Each separator character in a value is escaped, and a
        // multi-character separator would not fit in the single-character class built below.
        if (sep.length() > 1)
            throw new ConfigException("Delimiter for primary key construction cannot be more than one character. Found delimiter ["+sep+"]");
        this.separator=sep;
        // The pattern captures one separator character. getKey writes it back behind a backslash,
        // so values can be told apart from the joins between them.
        this.pattern=Pattern.compile("(["+Pattern.quote(sep)+"])");
    }

    /**
     * get a primary key from an op
     * @param tm Table Metadata
     * @param op The operation
     * @param beforePK flag to indicate whether a before key should be constructed or after key
     * @return the primary key
     */
    @Override
    public String getKey(TableMetaData tm, Op op, boolean beforePK) {
        //construct a list of primary key values
        List<String> primKeyVals = new ArrayList<>();
        // Key values are collected in column order. A key column that contributes no value is
        // skipped rather than kept as an empty slot, so the joined key then has fewer parts.
        Iterator<Col> it = op.iterator();
        while (it.hasNext()){ //iterate through all the columns
            Col col = it.next();
            // Missing columns are dropped before the key-column check, so a missing key column
            // adds nothing.
            if (col.isMissing()) continue; //this is a missing column

            //we only care about key columns
            if (!col.getMeta().isKeyCol())  {
                continue;
            }

            if (beforePK) {
                if (col.hasBeforeValue()) {
                    // A null value is kept as a null entry. StringUtils.join writes null as an
                    // empty string, so a null part still sits between two separators.
                    if ( col.getBefore().isValueNull()) {
                        primKeyVals.add(null);
                    } else {
                        //get the value as string
                        String val = col.getBeforeValue();

                        //add the string value to the primary key, escaping any delimiters, if needed
                        primKeyVals.add(pattern.matcher(val).replaceAll("\\\\$1"));
                    }
                }
            } else {
                if (col.hasAfterValue()) {
                    // With separator "_", after values "a_b" and "c" give the key "a\_b_c".
                    if ( col.getAfter().isValueNull()) {
                        primKeyVals.add(null);
                    } else {
                        //get the value as string
                        String val = col.getAfterValue();

                        //add the string value to the primary key, escaping any delimiters, if needed
                        primKeyVals.add(pattern.matcher(val).replaceAll("\\\\$1"));
                    }
                } else if ((op.getOperationType().isUpdate() && col.hasBeforeValue())) {//for a PK Update, there could be a before value without an after value
                    // An after key for an update falls back to the before value when a key column
                    // has no after value.
                    if ( col.getBefore().isValueNull()) {
                        primKeyVals.add(null);
                    } else {
                        //get the value as string
                        String val = col.getBeforeValue();

                        //add the string value to the primary key, escaping any delimiters, if needed
                        primKeyVals.add(pattern.matcher(val).replaceAll("\\\\$1"));
                    }
                }
            }


        }
        // An op with no usable key column values joins to an empty string.
        return StringUtils.join(primKeyVals,separator);
    }
}
