package oracle.goldengate.datasource;

import java.util.Map;

/**
 * The token store behind <code>gg.tokens=userexit</code>. The host sets the
 * tokens of the record it is about to deliver on the configured store; the
 * data source gives each operation {@link #newStore(boolean)}, a copy of the
 * configured store's tokens at that moment, with the GG tokens only when they
 * are to be included.
 */
public class UserExitTokenStore extends TokenStoreFactory.MapTokenStore {
    private static final long serialVersionUID = 1L;

    /** The configured store the host fills; this store itself for the configured one. */
    private final UserExitTokenStore source;

    public UserExitTokenStore() {
        // The configured store is its own source, so every copy made through newStore snapshots
        // the tokens the host set on it.
        this.source = this;
    }

    private UserExitTokenStore(UserExitTokenStore source, boolean gg) {
        this.source = source;
        for (Map.Entry<String, DsToken> e : source.getTokens().entrySet()) {
            final String name = e.getKey();
            final DsToken token = e.getValue();
            // Tokens are sorted by object identity into the map that holds them, so an equal but
            // distinct object falls through to the next test. GG tokens are copied only when gg is
            // true. Tokens in neither map go through the general setter.
            if (source.getGGTokens().get(name) == token) {
                if (gg) {
                    setToken(getGGTokens(), name, token);
                }
            } else if (source.getUserTokens().get(name) == token) {
                setToken(getUserTokens(), name, token);
            } else {
                setToken(name, token);
            }
        }
    }

    @Override
    public TokenStore newStore() {
        return newStore(false);
    }

    @Override
    public TokenStore newStore(boolean gg) {
        // Copies read from source, not from this store, so a copy's newStore still snapshots the
        // configured store.
        return new UserExitTokenStore(source, gg);
    }
}
