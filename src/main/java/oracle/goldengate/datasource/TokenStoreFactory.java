package oracle.goldengate.datasource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenStoreFactory {

    private static final Logger logger = LoggerFactory.getLogger(TokenStoreFactory.class);

    //initial number of entries:
    static final int DEFAULT_INITIAL_CAPACITY;

    static {
        // This is read once at class load. A non-numeric setting throws here, and the class then
        // cannot be initialized.
        DEFAULT_INITIAL_CAPACITY = Integer.parseInt(System.getProperty("gg.tokenStoreFactory.initialCapacity", "2"));
    }

    //env from GGS
    public static final String GGS_TOKENS_ENV = "GGS_TOKENS";
    //Sort alphabetically?
    public static final String SORT_TOKENS_ENV = "SORTTOKENS";
    //alternate token store
    private static final String USER_EXIT = "userexit";

    //the token store
    private static final TokenStore store;

    //Called via userexit library?
    static {
        // The environment is read once. Only the exact value "userexit" selects the reflectively
        // loaded store. An unset or different value gives a MapTokenStore.
        String tokensEnv = System.getenv(GGS_TOKENS_ENV);
        //see if it was called using userexit
        store = tokensEnv != null && tokensEnv.equals(USER_EXIT) ?
                (TokenStore) Util.newInstance("oracle.goldengate.datasource.UserExitTokenStore")
                : new MapTokenStore();
    }

    private TokenStoreFactory() {
    }

    public static TokenStore getTokenStore() {
        // Every caller gets the same store instance for the life of the JVM.
        return store;
    }

    /**
     * set any key-value pairs passed as default tokens
     *
     * @param defaultTokens those to set
     * @return a new token store holding the default tokens
     */
    public static TokenStore getTokenStore(Map<?, ?> defaultTokens) {
        // Unlike getTokenStore(), each call builds a fresh store. The defaults go into all tokens
        // only, not the user or GG maps. A null key or value fails on toString().
        MapTokenStore m = new MapTokenStore();
        for (Map.Entry<?, ?> e : defaultTokens.entrySet())
            m.setToken(e.getKey().toString(), e.getValue().toString());

        return m;
    }

    protected static class MapTokenStore implements TokenStore, Serializable {

        //map of resolved tokens
        private final Map<String, DsToken> allTokens;
        private final Map<String, DsToken> userTokens;
        private final Map<String, DsToken> ggTokens;

        //the environment from the library; can print tokens from that env:
        private final Map<String, Map<String, String>> env;

        //if set, use sorted maps for all tokens and the environment
        static final boolean sortTokens = System.getenv(SORT_TOKENS_ENV) != null;

        /**
         * Sorting is fixed per JVM by SORTTOKENS being set at all. The TreeMaps reject null keys,
         * and the HashMaps accept them. Per-type env maps are always HashMaps.
         */
        public MapTokenStore() {

            //use tree maps (since that supports mutations) when sorted:
            if (!sortTokens) {

                //use this as an initial capacity:
                this.allTokens = new HashMap<>(DEFAULT_INITIAL_CAPACITY);
                this.userTokens = new HashMap<>(DEFAULT_INITIAL_CAPACITY);
                this.ggTokens = new HashMap<>(DEFAULT_INITIAL_CAPACITY);
                this.env = new HashMap<>(DEFAULT_INITIAL_CAPACITY);

            } else {
                this.allTokens = new TreeMap<>();
                this.userTokens = new TreeMap<>();
                this.ggTokens = new TreeMap<>();
                this.env = new TreeMap<>();
            }
        }

        @Override
        public void reset() {
            // All four maps are cleared together, so all tokens stays in step with the user and GG
            // maps.
            this.allTokens.clear();
            this.userTokens.clear();
            this.ggTokens.clear();
            this.env.clear();
        }

        @Override
        public TokenStore newStore() {
            // The new store starts empty and shares no maps with this one.
            return new MapTokenStore();
        }

        @Override
        public String toString() {
            // Sizes and contents come from all tokens only. User and GG tokens show up there
            // because setting them also writes to all tokens.
            String s = "TokenStore[" + this.getTokens().size() + " entries] (" +
                    Convert.mapToString(this.getTokens()) + ")";
            
            //additional info: the environment
            String e = " Env[";
            boolean f = true;

            for (Map.Entry<String, Map<String, String>> entry : env.entrySet()) {
                e += (f ? "" : ", ") + "type=" + entry.getKey() + " " + Convert.mapToString(entry.getValue());
                f = false;
            }

            e += "]";
            return s + e;
        }

        /** checked method makes debugging easier: */
        protected DsToken getToken(Map<String, DsToken> m, String token) {

            DsToken ret = m.get(token);
            if (logger.isTraceEnabled())
                logger.trace("retrieve token for key='" + token + "', value='" + ret + "'");

            return ret;
        }

        @Override
        public DsToken getToken(String token) {
            return getToken(allTokens, token);
        }

        //returns the set of all keys
        @Override
        public Set<String> getTokenKeys() {
            // This is the live key view of all tokens, so it reflects later sets and reset().
            return allTokens.keySet();
        }

        @Override
        public DsToken getUserToken(String token) {
            return getToken(userTokens, token);
        }

        @Override
        public DsToken getGGToken(String token) {
            return getToken(ggTokens, token);
        }

        @Override
        public final void setToken(String name, String val) {
            setToken(allTokens, name, new DsToken(name, val));
        }

        protected final void setToken(String name, DsToken val) {
            setToken(allTokens, name, val);
        }

        /**
         * User and GG tokens are also put into all tokens under the bare name. A user and a GG
         * token with the same name therefore overwrite each other in getToken, but not in their
         * own maps.
         */
        @Override
        public final void setUserToken(String name, String val) {
            setToken(userTokens, name, new DsToken(name, val));
        }

        @Override
        public final void setGGToken(String name, String val) {
            setToken(ggTokens, name, new DsToken(name, val));
        }

        //put into all tokens, and also into the given map if it is a different one:
        protected final void setToken(Map<String, DsToken> m, String key, DsToken value) {
            //store in all tokens
            allTokens.put(key, value);
            //write to its own map, if different:
            if (m != this.allTokens)
                m.put(key, value);
        }

        //the get/set env methods:

        @Override
        public void setEnv(String type, String name, String value) {
            Map<String, String> mapForType = this.env.get(type);
            // The per-type map is created on first use for a type.
            if (mapForType == null) {
                //use HashMaps for env
                mapForType = new HashMap<>();
                this.env.put(type, mapForType);
            }
            // A repeated name replaces the earlier value, and the old value is only logged.
            String oldValue = mapForType.put(name, value);
            if (logger.isTraceEnabled()) {
                logger.trace("setting env value, type='" + type + "', map=" +
                        ((mapForType != null ? mapForType.size() + " entries" : "none")) +
                        ", value='" + value +
                        (oldValue != null ? "', old value='" + oldValue + "'" : "'"));
            }

        }

        @Override
        public String getEnv(String type, String name) {
            // Returns null when either the type or the name is unknown.
            Map<String, String> m = this.env.get(type);
            String ret = null;
            if (m != null)
                ret = m.get(name);

            if (logger.isTraceEnabled()) {
                logger.trace("getting cached map for env type='" + type + "', name='" + name +
                        "', map=" + ((m != null ? m.size() + " entries" : "none")) +
                        ", value='" + ret + "'");
            }
            return ret;
        }

        @Override
        public Map<String, DsToken> getTokens() {
            // These getters return the live backing maps, so callers' changes alter the store
            // directly.
            return this.allTokens;
        }

        @Override
        public Map<String, DsToken> getUserTokens() {
            return this.userTokens;
        }

        @Override
        public Map<String, DsToken> getGGTokens() {
            return this.ggTokens;
        }

        /**
         * create a new instance of this token store
         *
         * @param gg create store with GG tokens or not?
         * @return new TokenStore
         */
        @Override
        public TokenStore newStore(boolean gg) {
            // The gg flag is ignored. This store always yields an empty MapTokenStore.
            return newStore();
        }
    }

}
