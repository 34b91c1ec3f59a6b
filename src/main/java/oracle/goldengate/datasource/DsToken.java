package oracle.goldengate.datasource;

import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a single token value.
 *
 * A token's key usually refers to some unique identifier associated with the
 * token's value.
 */
public class DsToken
    implements Comparable
{
    protected static enum TokenStatus { UNSET, HAS_VALUE, VALUE_NULL }
    private static final Logger logger = LoggerFactory.getLogger(DsToken.class);
        
    private final String key, value;
    private final TokenStatus stat;

    /**
     * Create a token that has a value
     *
     * @param key token name
     * @param val token value
     */
    public DsToken(String key, String val) {
        this(key, val,TokenStatus.HAS_VALUE);
    }

    /**
     * Create a token with the given value and internal state.
     *
     * The constructor is protected. 
     * The status of the {@link DsToken} cannot be set by users.
     *
     * @param key name of the token
     * @param val value of the token
     * @param stat token status
     */
    protected DsToken(String key, String val, TokenStatus stat) {
        // A null value always gives VALUE_NULL, whatever status was passed, so isSet is false for
        // null values.
        this.stat = val == null ? TokenStatus.VALUE_NULL : stat;
        this.key = key == null ? "" : key;
		// Null key and null value are both stored as "", so a token made with a null value and one
		// made with "" differ only in status.
		this.value = (val == null)? "" : val;
		
		if(logger.isDebugEnabled()) {
			logger.debug("create token, key='" + key
                + "' (" + this.key + "), value=" + val
                + " (" + this.value + "), isSet="
                + stat + " (" + this.stat + ")"
                + ((key == null || val == null)? " (converted nulls to \"\")" : ""));
		}

        // The check runs after the fields are set and the message is logged. A null status with a
        // non-null value is rejected here. With a null value, the status has already been replaced
        // by VALUE_NULL, but this check still throws.
        if (stat == null)
            throw new IllegalArgumentException("Valid values for "
                + "DsToken status : "+ Convert.arrayToString(TokenStatus.values()));
    }

    /**
     * Get the key of the token
     *
     * @return token's key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the token's value
     *
     * @return token value
     */
    public String getValue() {
        return value;
    }

    /**
     * Check to see if the token has been set.
     *        
     * @return Returns {@code true} if the token has a value.
     * Otherwise, returns {@code false}.
     */
    public boolean isSet() {
        return stat == TokenStatus.HAS_VALUE;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 31 * hash + (this.value != null ? this.value.hashCode() : 0);
        // The status is part of the hash, so it agrees with equals, which compares status as well.
        hash = 31 * hash + this.stat.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DsToken other = (DsToken) obj;
        if (this.stat != other.stat) {
            return false;
        }
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        if ((this.value == null) ? (other.value != null) : !this.value.equals(other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Object obj) {
        if (this == obj) return 0;
        // Throws ClassCastException for anything that is not a DsToken, and NullPointerException
        // for null.
        final DsToken other = (DsToken) obj;

        int c = this.key.compareTo(other.key);
        if (c == 0)
            c = this.value.compareTo(other.value);
        // When key and value match, status decides the order: VALUE_NULL comes before UNSET, which
        // comes before HAS_VALUE.
        if (c == 0) {
            if (this.stat == other.stat) {
                c = 0;
            } else if (this.stat == TokenStatus.VALUE_NULL) {
                    c = -1;
            } else if (this.stat == TokenStatus.UNSET) {
                    c = other.stat == TokenStatus.HAS_VALUE ? -1 : 1;
            } else {
                    c = 1;
            }
        }
        return c;
    }
}
