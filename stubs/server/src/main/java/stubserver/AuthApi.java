// A stand-in of the app's server for local runs and tests: sign-in (password and a plain SSO
// provider stand-in), tokens, impersonation, the user's details and settings, push registration,
// NPS and play logs.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class AuthApi {
    /** SsoLoginRequest.LoginProvider wire names -> the LoginMethod the app lists for them. */
    private static final Map<String, String> PROVIDERS = Map.of("GoogleApps", "GOOGLE", "Office365", "MICROSOFT",
            "Salesforce", "SALESFORCE", "Okta", "CUSTOM_SAML", "Custom OIDC", "CUSTOM_OIDC");
    private final StubServer server;
    private final Store store;
    private final Tokens tokens;

    AuthApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        this.tokens = server.tokens;
    }

    void register() {
        server.route("GET", "v1/user/allowed-login-methods", false, this::allowedLoginMethods);
        server.route("POST", "v1/user/login", false, this::login);
        server.route("POST", "v1/user/sso_request", false, this::ssoRequest);
        server.route("GET", "sso/authorize", false, this::ssoProvider);
        server.route("POST", "v1/user/sso_login", false, this::ssoLogin);
        server.route("POST", "v1/user/refresh-token", false, this::refresh);
        server.route("POST", "v1/user/logout", false, this::logout);
        server.route("POST", "v1/user/impersonate", true, this::impersonate);
        // Any workspace-id: the user's details name their workspaces, and the app picks the first when its own is not one (impersonation).
        server.route("GET", "v1/user/user-and-company-details", true,
                r -> Json.obj("userDetails", store.extendedUser(r.user), "companySettings", store.companySettings(r.user)));
        server.route("GET", "v1/user/list", true, r -> Json.arr(colleagues(r.user).stream().map(store::userDetails).collect(Collectors.toList())));
        server.route("POST", "v1/user/lookup-users", true, this::lookupUsers);
        server.route("POST", "v1/user/register", true, this::registerPush);
        server.route("GET", "v1/user/push-notification-settings", true, r -> store.notificationSettings.get(r.userId()).deepCopy());
        server.route("PUT", "v1/user/push-notification-settings", true, this::updateNotificationSettings);
        server.route("POST", "v1/feedback/nps", true, this::nps);
        server.route("POST", "v1/system/report-play-log", true, this::playLog);
    }

    List<JsonObject> colleagues(JsonObject user) {
        return store.users.values().stream().filter(u -> Json.str(u, "companyId").equals(Json.str(user, "companyId"))).collect(Collectors.toList());
    }

    private Set<String> methodsOf(JsonObject user) {
        Set<String> methods = new LinkedHashSet<>();
        if (Json.has(user, "password")) {
            methods.add("GONG");
        }
        for (String p : Json.strings(user, "ssoProviders")) {
            methods.add(PROVIDERS.get(p));
        }
        return methods;
    }

    private Object allowedLoginMethods(Req r) {
        String email = r.need("email").trim();
        JsonObject user = store.userByEmail(email);
        JsonObject company = user != null ? store.companyOf(user) : null;
        if (company == null) {
            String domain = email.substring(email.indexOf('@') + 1);
            company = store.companies.values().stream().filter(c -> Json.strings(c, "emailDomains").contains(domain)).findFirst()
                    .orElseThrow(() -> new HttpError(400, "unknown e-mail domain"));
        }
        Set<String> methods = user != null ? methodsOf(user) : new LinkedHashSet<>(Json.strings(company, "loginMethods"));
        return Json.obj("isValid", !methods.isEmpty(), "methods", Json.arr(methods), "oidcName", Json.str(company, "oidcName"),
                "samlName", Json.str(company, "samlName"), "companySubdomain", Json.str(company, "subdomain"));
    }

    private JsonObject loginResponse(JsonObject user, String access, String refresh) {
        return Json.obj("refreshToken", refresh, "accessToken", access, "offlineAvailabilityMinutes", 1440, "wrongSignInMethod", false,
                "userDetails", store.extendedUser(user), "companySettings", store.companySettings(user));
    }

    private Object login(Req r) {
        JsonObject body = r.json();
        String email = Json.str(body, "username");
        String password = Json.str(body, "password");
        JsonObject user = email == null ? null : store.userByEmail(email);
        if (user != null && !Json.has(user, "password") && password != null) {
            return refused(true);
        }
        if (user == null || password == null || !password.equals(Json.str(user, "password"))) {
            return refused(false);
        }
        String[] t = tokens.signIn(Json.str(user, "id"));
        return loginResponse(user, t[0], t[1]);
    }

    /** 401 with a LoginResponse body, as the sign-in screen reads it. */
    private static StubServer.Raw refused(boolean wrongMethod) {
        JsonObject body = Json.obj("wrongSignInMethod", wrongMethod, "error", wrongMethod ? "use single sign-on" : "wrong e-mail or password");
        return new StubServer.Raw(401, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object ssoRequest(Req r) {
        JsonObject body = r.json();
        String provider = Json.str(body, "loginProvider");
        if (provider == null || !PROVIDERS.containsKey(provider)) {
            return Json.obj("error", "auth.unknown_provider", "state", null, "url", null);
        }
        String state = tokens.random();
        tokens.ssoStates.put(state, provider + "\n" + (Json.has(body, "oktaEmail") ? Json.str(body, "oktaEmail") : ""));
        return Json.obj("error", null, "state", state, "url", r.origin + "/sso/authorize?state=" + state);
    }

    /** The sign-in provider stand-in: signs in the user named by ?email (or the first allowed) and sends the app its secret. */
    private Object ssoProvider(Req r) {
        String pending = tokens.ssoStates.remove(r.need("state"));
        if (pending == null) {
            return redirect("gong://login_callback?error=invalid_state");
        }
        String provider = pending.split("\n", -1)[0];
        String email = r.q("email") != null ? r.q("email") : pending.split("\n", -1)[1];
        JsonObject user = email.isEmpty()
                ? store.users.values().stream().filter(u -> Json.strings(u, "ssoProviders").contains(provider)).findFirst().orElse(null)
                : store.userByEmail(email);
        if (user == null || !Json.strings(user, "ssoProviders").contains(provider)) {
            return redirect("gong://login_callback?error=access_denied");
        }
        String secret = tokens.random();
        tokens.ssoSecrets.put(secret, new String[]{Json.str(user, "id"), r.q("state")});
        return redirect("gong://login_callback?gongLoginSecret=" + secret + "&companySubdomain="
                + URLEncoder.encode(Json.str(store.companyOf(user), "subdomain"), StandardCharsets.UTF_8));
    }

    private static StubServer.Raw redirect(String location) {
        StubServer.Raw raw = new StubServer.Raw(302, "text/plain", new byte[0]);
        raw.headers.put("Location", location);
        return raw;
    }

    private Object ssoLogin(Req r) {
        JsonObject body = r.json();
        String[] pending = tokens.ssoSecrets.remove(String.valueOf(Json.str(body, "gongLoginSecret")));
        if (pending == null || (Json.has(body, "state") && !pending[1].equals(Json.str(body, "state")))) {
            throw new HttpError(401, "unknown or used login secret");
        }
        JsonObject user = store.user(pending[0]);
        String[] t = tokens.signIn(pending[0]);
        return loginResponse(user, t[0], t[1]);
    }

    private Object refresh(Req r) {
        String access = tokens.refresh(Json.str(r.json(), "refreshToken"));
        if (access == null) {
            throw new HttpError(401, "unknown or revoked refresh token");
        }
        return Json.obj("accessToken", access);
    }

    private Object logout(Req r) {
        String auth = r.headers.get("authorization");
        JsonObject claims = auth != null && auth.startsWith("Bearer ") ? tokens.verify(auth.substring(7).trim()) : null;
        String refresh = r.body.length > 0 ? Json.str(r.json(), "refreshToken") : null;
        if (!tokens.signOut(refresh, claims)) {
            throw new HttpError(401, "no session to end");
        }
        store.record("logout", Json.obj("userId", claims != null ? Json.str(claims, "sub") : null));
        return Json.obj("loggedOut", true);
    }

    private Object impersonate(Req r) {
        if (!Store.INTERNAL_COMPANY.equals(Json.str(r.user, "companyId"))) {
            throw new HttpError(403, "only internal users may impersonate");
        }
        JsonObject target = store.user(r.need("impersonated-user-id"));
        if (target == null) {
            throw new HttpError(404, "no such user");
        }
        String access = tokens.accessToken(Json.str(target, "id"), Json.str(r.claims, "sid"), r.userId());
        return loginResponse(target, access, null);
    }

    private Object lookupUsers(Req r) {
        JsonArray result = new JsonArray();
        for (String email : Json.strings(r.json(), "emailAddresses")) {
            JsonObject u = store.userByEmail(email);
            boolean colleague = u != null && Json.str(u, "companyId").equals(Json.str(r.user, "companyId"));
            result.add(Json.obj("email", email, "user", colleague ? store.extendedUser(u) : null));
        }
        return result;
    }

    private Object registerPush(Req r) {
        JsonObject body = r.json();
        if (!Json.has(body, "registrationToken") || !Json.has(body, "deviceId")) {
            throw new HttpError(400, "registrationToken and deviceId required");
        }
        body.addProperty("userId", r.userId());
        store.record("push-registration", body);
        return Json.obj("registered", true);
    }

    private Object updateNotificationSettings(Req r) {
        JsonObject settings = store.notificationSettings.get(r.userId());
        JsonObject body = r.json();
        for (String key : Store.defaultNotificationSettings().keySet()) {
            if (Json.has(body, key)) {
                settings.addProperty(key, body.get(key).getAsBoolean());
            }
        }
        return settings.deepCopy();
    }

    private Object nps(Req r) {
        JsonObject body = r.json();
        long score = Req.toLong(String.valueOf(Json.str(body, "score")), "score");
        if (score < 0 || score > 10) {
            throw new HttpError(400, "score must be 0 to 10");
        }
        store.record("nps", Json.obj("userId", r.userId(), "score", score, "comment", Json.str(body, "comment")));
        return Json.obj("received", true);
    }

    /** PlayLog {callId, startTime, playedSegments}: the listen position is where the last played segment ends. */
    private Object playLog(Req r) {
        JsonObject body = r.json();
        body.addProperty("userId", r.userId());
        store.record("play-log", body);
        JsonArray segments = Json.a(body, "playedSegments");
        if (!segments.isEmpty()) {
            JsonObject call = store.visibleCall(r.user, Json.lng(body, "callId", 0));
            double end = Json.dbl(segments.get(segments.size() - 1).getAsJsonObject(), "endTimeSec", 0);
            double sec = Math.min(end, Json.lng(call, "durationSec", 0));
            store.played.put(r.userId() + ":" + call.get("id").getAsLong(), sec);
        }
        return Json.obj("received", true);
    }
}
