package flags;

import android.text.TextUtils;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;

import app.util.AppLog;
import app.util.PreferencesCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Feature flags of the current session. The server grants them in the access token's "features"
 * claim (a list of flag names); they are read again whenever the session's token changes. Without
 * a session, or when the token can't be decoded, no flag is on.
 */
public final class SessionRefresher {

    static final String FEATURES_CLAIM = "features";

    private static volatile Set<String> enabledFeatures = Collections.emptySet();
    /**
     * The access token the flags were read from.
     */
    private static String sessionToken;

    private SessionRefresher() {
    }

    /**
     * Reads the flags of the session stored from an earlier run.
     */
    public static void start() {
        refresh();
    }

    /**
     * Re-reads the flags if the session's token changed since they were last read (a sign-in or
     * token refresh happened meanwhile).
     */
    public static synchronized void checkSessionState() {
        String token = PreferencesCache.getInstance().getAccessToken();
        if (!TextUtils.equals(token, sessionToken)) {
            AppLog.debug("Session changed - refreshing feature flags");
            refresh();
        }
    }

    /**
     * Reads the flags from the current access token.
     */
    public static synchronized void refresh() {
        String token = PreferencesCache.getInstance().getAccessToken();
        sessionToken = token;
        Set<String> features = new HashSet<>();
        if (!TextUtils.isEmpty(token)) {
            try {
                Claim claim = new JWT(token).getClaim(FEATURES_CLAIM);
                List<String> names = claim.asList(String.class);
                if (names != null) {
                    features.addAll(names);
                }
            } catch (DecodeException e) {
                AppLog.error("Failed to read feature flags from access token: " + e);
            }
        }
        enabledFeatures = Collections.unmodifiableSet(features);
        AppLog.debug("Feature flags: " + enabledFeatures);
    }

    public static boolean isFeatureEnabled(String featureName) {
        return enabledFeatures.contains(featureName);
    }
}
