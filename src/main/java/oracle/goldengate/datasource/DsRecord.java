/*
 * Holds one operation's ordered columns together with a token store. Column values are added by
 * index and either join an existing column or open a new composite column at the end. Every token
 * and environment method passes straight through to the token store. Whether any column changed is
 * worked out once and then cached.
 */
package oracle.goldengate.datasource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import oracle.goldengate.util.Convert;

/**
 * The column values and tokens of one operation.
 */
public class DsRecord implements Iterable<DsColumn>, Serializable {

    /**
     * Constructors that take a list keep that same list rather than a copy, and getColumns and
     * iterator expose it directly.
     */
    private final List<DsColumn> columns;
    private final TokenStore tokenStore;
    /**
     * Null means not yet computed; isChanged fills it in on first call.
     */
    private Boolean isChanged = null;

    
    protected DsRecord() {
            this(new ArrayList<DsColumn>(), TokenStoreFactory.getTokenStore());
    }

    /**
     * Capacity is sized to the array, then every element is appended in array order.
     */
    public DsRecord(DsColumn[] columns) {
        this(new ArrayList<DsColumn>(columns.length),
             TokenStoreFactory.getTokenStore());

        this.columns.addAll(Arrays.asList(columns));
    }

    public DsRecord(List<DsColumn> cols) {
        this(cols, TokenStoreFactory.getTokenStore());
    }

    public DsRecord(List<DsColumn> cols, TokenStore tStore) {

        this.columns = cols;
        this.tokenStore = tStore;

    }

    /**
     * Wraps the text and bytes as an after value and goes through addColumnValue, so the same
     * index rules apply.
     */
    public void addColumnAfterValue(int colIndex, String val, byte[] img) {

        addColumnValue(colIndex, new DsColumnAfterValue(val, img));

    }

    public void addColumnBeforeValue(int colIndex, String val, byte[] img) {

        addColumnValue(colIndex, new DsColumnBeforeValue(val, img));
    }

    /**
     * With size 2, index 0 or 1 adds the value to that existing column (for example a before and
     * an after value for one column), index 2 appends a new composite, and index 3 throws. A
     * negative index passes the first test and then fails in columns.get.
     */
    public void addColumnValue(int colIndex, DsColumnValue col) {

        if (colIndex < columns.size()) {

            DsColumn columnValue = columns.get(colIndex);
            columnValue.add(col);

        } else if (colIndex == columns.size()) {
            DsColumn composite = new DsColumnComposite();
            composite.add(col);
            columns.add(composite);

        } else if (colIndex > columns.size()) {
            throw new UnsupportedOperationException("Columns must be added sequentially to Record");
        }
    }

    /**
     * Appends without any index check, so the column always lands after the current last one.
     */
    protected final void addColumnComposite(DsColumnComposite col) {
        columns.add(col);
    }

    public DsColumn getColumn(int index) {

        return columns.get(index);
    }

    public String getBeforeValue(int colIndex) {

        return columns.get(colIndex).getBeforeValue();
    }

    public String getAfterValue(int colIndex) {

        return columns.get(colIndex).getAfterValue();
    }

    /**
     * Returns the environment value of the given type and key from the token store.
     */
    public String getEnv(String type, String key) {
        return tokenStore.getEnv(type, key);
    }

    /**
     * Sets an environment value of the given type and key in the token store.
     */
    public void setEnv(String type, String key, String value) {
        tokenStore.setEnv(type, key, value);
    }

    protected void setUserToken(String key, String value) {
        tokenStore.setUserToken(key, value);
    }

    protected void setGGToken(String key, String value) {
        tokenStore.setGGToken(key, value);
    }

    public Set<String> getTokenKeys() {
        return tokenStore.getTokenKeys();
    }

    public DsToken getToken(String key) {
        return tokenStore.getToken(key);
    }

    public DsToken getUserToken(String key) {
        return tokenStore.getUserToken(key);
    }

    public DsToken getGGToken(String key) {
        return tokenStore.getGGToken(key);
    }

    protected  Map<String, DsToken> getTokens(){
        return tokenStore.getTokens();
    }

    protected  Map<String, DsToken> getUserTokens(){
        return tokenStore.getUserTokens();
    }

    protected Map<String, DsToken> getGGTokens(){
        return tokenStore.getGGTokens();
    }

    public DsColumn[] toArray(){
        return columns.toArray( new DsColumn[ columns.size() ] );
    }

    public List<DsColumn> getColumns(){
        return columns;
    }

    public int size(){
        return columns.size();
    }

    // The result is computed once and cached.
    public boolean isChanged(){

        // Once cached, the value is returned without rescanning, so columns or values added after
        // the first call do not change the result.
        if (isChanged != null) {
            return isChanged;
        }

        // iterate through all of the columns, as soon as we see
        // a differentiation in before/after value, return true
        // else we'll return false at the end.

        for (DsColumn c : columns) {
            // Stops at the first changed column; an empty record yields false.
            if ( c.isChanged() ) {
                isChanged = true;
                return isChanged;
            }
        }

        isChanged = false;
        return isChanged;
    }

    private String columnsToString(){

        // Each column is followed by ", ", including the last, e.g. "Columns (2): a, b, ".
        String s = "Columns (" + columns.size() + "): ";

        for (DsColumn c: columns) {
            s += c.toString() + ", ";
        }

        return s;
    }

    @Override
    public String toString() {

        String s = "GGTokens: ";
        // GG tokens and user tokens are listed on separate lines, each showing "None" when its map
        // is empty.
        s += getGGTokens().isEmpty() ? "None" : Convert.mapToString(getGGTokens());
        s += "\n";
        s += "User-Tokens: ";
        s += getUserTokens().isEmpty() ? "None" : Convert.mapToString(getUserTokens());
        s += "\n";
        s += "Record: " + columnsToString();

        return s;
    }

    @Override
    public ListIterator<DsColumn> iterator() {
        return columns.listIterator();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DsRecord) {

            DsRecord r = (DsRecord) o;
            // Only columns are compared; tokens and the cached change flag play no part, which
            // matches hashCode.
            return r.columns.equals(columns);

        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // For an empty list the list hash is 1, giving 89 * 7 + 1 = 624.
        hash = 89 * hash + (this.columns != null ? this.columns.hashCode() : 0);
        return hash;
    }
}
