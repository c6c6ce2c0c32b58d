// A stand-in of the app's server for local runs and tests: sign-in sessions, HS256 access tokens
// (JWTs with an exp claim the app decodes), refresh tokens and one-time SSO secrets.
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Tokens {
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    /** Session id -> user id of whoever signed in. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Pending SSO sign-ins: state -> provider, and one-time secrets -> {userId, state}. */
    final Map<String, String> ssoStates = new HashMap<>();
    final Map<String, String[]> ssoSecrets = new HashMap<>();
    volatile long accessTtlSeconds = 12 * 3600;

    private final Store store;

    Tokens(Store store) {
        this.store = store;
        random.nextBytes(key);
    }

    String random() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return B64.encodeToString(b);
    }

    /** Starts a session and returns {accessToken, refreshToken}. */
    String[] signIn(String userId) {
        String sid = random();
        sessions.put(sid, userId);
        String refresh = random();
        refreshTokens.put(refresh, sid);
        return new String[]{accessToken(userId, sid, null), refresh};
    }

    String accessToken(String userId, String sid, String impersonator) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = Json.obj("sub", userId, "sid", sid, "jti", random(), "iat", now, "exp", now + accessTtlSeconds);
        JsonObject user = store.user(userId);
        if (user != null && Json.has(user, "features")) {
            claims.add("features", user.get("features")); // the session's feature flags
        }
        if (impersonator != null) {
            claims.addProperty("imp", impersonator);
        }
        String signed = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(claims.toString());
        return signed + "." + B64.encodeToString(hmac(signed));
    }

    /** A new access token for the session of a refresh token, or null when it is unknown or ended. */
    String refresh(String refreshToken) {
        String sid = refreshToken == null ? null : refreshTokens.get(refreshToken);
        if (sid == null || !sessions.containsKey(sid)) {
            return null;
        }
        return accessToken(sessions.get(sid), sid, null);
    }

    /** Checks signature, expiry and session; returns the claims or null. */
    JsonObject verify(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] expected = hmac(parts[0] + "." + parts[1]);
        byte[] given;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        JsonObject claims = Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000 || !sessions.containsKey(Json.str(claims, "sid"))) {
            return null;
        }
        return claims;
    }

    /** Ends the session of a refresh token or of an access token's claims; false if neither names one. */
    boolean signOut(String refreshToken, JsonObject claims) {
        String sid = refreshToken != null ? refreshTokens.get(refreshToken) : null;
        if (sid == null && claims != null) {
            sid = Json.str(claims, "sid");
        }
        if (sid == null || sessions.remove(sid) == null) {
            return false;
        }
        refreshTokens.values().removeIf(sid::equals);
        return true;
    }

    private static String b64(String text) {
        return B64.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String sign(String text) {
        return B64.encodeToString(hmac("media:" + text)).substring(0, 22);
    }
}
