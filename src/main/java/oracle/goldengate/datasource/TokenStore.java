package oracle.goldengate.datasource;

import java.util.Map;
import java.util.Set;

import oracle.goldengate.util.ContentRegexReplacer;
import oracle.goldengate.util.SchemaRegexReplacer;

/**
 * Abstraction for storing tokens (user and ggs) that are accessed
 * by concurrent threads during processing. A readerThread may call
 * {@link #setToken} to set or update token(s), while the writerThread
 * calls {@link #getToken} to access those tokens. This requires some thread
 * safety when updating the same token. Different implementations of token
 * stores may help with that.
 * <p><p>
 * As {@link #getToken} returns a {@link oracle.goldengate.datasource.DsToken},
 * every token can be accessed by type and value.
 */
public interface TokenStore {

    //getToken
    DsToken getToken(String token);

    //setToken
    void setToken(String name, String val);

    //getUserToken
    DsToken getUserToken(String name);

    /**
     * setUserToken and setGGToken take name/value strings, while reads return DsToken objects.
     */
    void setUserToken(String name, String value);

    //getGGToken
    DsToken getGGToken(String name);

    void setGGToken(String name, String value);

    //returns the set of all keys
    Set<String> getTokenKeys();

    /**
     * Environment entries are grouped by type, so the same name may hold different values under
     * different types.
     */
    void setEnv(String type, String name, String value);

    /**
     * getEnv looks up a name within its type only.
     */
    String getEnv(String type, String name);

    /**
     * getTokens and the two maps below return Map views of the stored tokens, keyed by token name.
     */
    Map<String, DsToken> getTokens();

    Map<String, DsToken> getUserTokens();

    Map<String, DsToken> getGGTokens();

    /**
     * create a new instance of this token store
     *
     * @return new TokenStore
     */
    TokenStore newStore();

    /**
     * create a new instance of this token store
     *
     * @param gg create store with GG tokens or not?
     * @return new TokenStore
     */
    TokenStore newStore(boolean gg);

    /**
     * reset clears the store's tokens and environment so the same store can be reused.
     */
    void reset();

    /**
     * Subclasses can implement for Content Regex Replace Token replacer
     *
     * @param contentRegexReplacer the content replacer to use
     */
    default void setContentRegexReplacer(ContentRegexReplacer contentRegexReplacer) {
    }

    /**
     * subclasses can implement for Schema/CatalogLevel Regex Token replacer
     *
     * @param schemaRegexReplacer the schema replacer to use
     */
    default void setSchemaRegexReplacer(SchemaRegexReplacer schemaRegexReplacer) {
    }

}
