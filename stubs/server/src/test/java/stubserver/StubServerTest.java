// Tests of the rules of the stand-in of the app's server (a stand-in for local runs and tests).
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    private final HttpClient client = HttpClient.newHttpClient();
    private StubServer server;

    @Before
    public void start() {
        server = StubServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.baseUrl() + "/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonObject login(String email, String password) throws Exception {
        HttpResponse<String> r = call("POST", "v1/user/login", null,
                Json.obj("applicationKey", "k", "username", email, "password", password, "isTesting", false).toString());
        assertEquals(r.body(), 200, r.statusCode());
        return Json.parseObject(r.body());
    }

    private static String token(JsonObject login) {
        return login.get("accessToken").getAsString();
    }

    @Test
    public void loginChecksPasswordAndIssuesATokenWithExpiry() throws Exception {
        HttpResponse<String> wrong = call("POST", "v1/user/login", null, Json.obj("username", "dana@acme.example", "password", "nope").toString());
        assertEquals(401, wrong.statusCode());
        assertFalse(Json.parseObject(wrong.body()).get("wrongSignInMethod").getAsBoolean());
        HttpResponse<String> ssoOnly = call("POST", "v1/user/login", null, Json.obj("username", "omar@acme.example", "password", "x").toString());
        assertTrue(Json.parseObject(ssoOnly.body()).get("wrongSignInMethod").getAsBoolean());

        JsonObject ok = login("dana@acme.example", "dana-pass-1");
        String payload = new String(Base64.getUrlDecoder().decode(token(ok).split("\\.")[1]), StandardCharsets.UTF_8);
        long exp = Json.parseObject(payload).get("exp").getAsLong();
        assertTrue(exp > System.currentTimeMillis() / 1000 + 3600);
        assertEquals(0, ok.getAsJsonObject("userDetails").getAsJsonArray("licensedFeatures").size());
    }

    @Test
    public void tokenIsRequiredRefreshableAndEndsAtLogout() throws Exception {
        assertEquals(401, call("GET", "v1/home/recent-calls?scope=my", null, null).statusCode());
        assertEquals(401, call("GET", "v1/home/recent-calls?scope=my", "not.a.token", null).statusCode());
        JsonObject login = login("dana@acme.example", "dana-pass-1");
        assertEquals(200, call("GET", "v1/home/recent-calls?scope=my", token(login), null).statusCode());

        String refreshBody = Json.obj("refreshToken", login.get("refreshToken").getAsString()).toString();
        HttpResponse<String> refreshed = call("POST", "v1/user/refresh-token", null, refreshBody);
        String newToken = Json.parseObject(refreshed.body()).get("accessToken").getAsString();
        assertEquals(200, call("GET", "v1/user/list", newToken, null).statusCode());

        assertEquals(200, call("POST", "v1/user/logout", token(login), refreshBody).statusCode());
        assertEquals(401, call("GET", "v1/user/list", newToken, null).statusCode());
        assertEquals(401, call("POST", "v1/user/refresh-token", null, refreshBody).statusCode());
    }

    @Test
    public void postedCommentShowsInTheNextReadOnlyToWhoMaySeeIt() throws Exception {
        String dana = token(login("dana@acme.example", "dana-pass-1"));
        String lee = token(login("lee@acme.example", "lee-pass-2"));
        String draft = Json.obj("text", "Follow up on the WMS question", "visibilityType", "PRIVATE", "pointInTimeSec", 120).toString();
        assertEquals(200, call("POST", "v1/call/comments?call-id=3101", dana, draft).statusCode());

        String read = call("GET", "v1/call/comments-and-chat-messages?call-id=3101&include-team-mentions=true", dana, null).body();
        assertTrue(read.contains("Follow up on the WMS question"));
        String othersRead = call("GET", "v1/call/comments-and-chat-messages?call-id=3101", lee, null).body();
        assertFalse(othersRead.contains("Follow up on the WMS question"));
    }

    @Test
    public void searchByPhrasePagesByTheRequestedLength() throws Exception {
        String dana = token(login("dana@acme.example", "dana-pass-1"));
        JsonObject first = Json.parseObject(call("GET", "v1/home/search-by-phrase?query-text=PRICING&page-length=20&current-page=0", dana, null).body());
        int total = first.get("totalHits").getAsInt();
        assertTrue(total > 20);
        assertEquals(20, first.getAsJsonArray("pageOfCalls").size());
        JsonObject second = Json.parseObject(call("GET", "v1/home/search-by-phrase?query-text=pricing&page-length=20&current-page=1", dana, null).body());
        JsonArray rest = second.getAsJsonArray("pageOfCalls");
        assertEquals(total - 20, rest.size());
        for (JsonElement c : rest) {
            String snippet = c.getAsJsonObject().getAsJsonArray("searchFragments").get(0).getAsJsonObject().get("snippet").getAsString();
            assertTrue(snippet.toLowerCase().contains("pricing"));
        }
    }

    @Test
    public void ssoSecretSignsInOnce() throws Exception {
        JsonObject sso = Json.parseObject(call("POST", "v1/user/sso_request", null, Json.obj("loginProvider", "Office365", "clientType", "ANDROID").toString()).body());
        HttpResponse<String> provider = client.send(HttpRequest.newBuilder(URI.create(sso.get("url").getAsString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, provider.statusCode());
        String location = provider.headers().firstValue("Location").orElseThrow();
        assertTrue(location, location.startsWith("gong://login_callback?gongLoginSecret=") && location.endsWith("&companySubdomain=acme"));
        String secret = location.substring(location.indexOf('=') + 1, location.indexOf('&'));
        String body = Json.obj("gongLoginSecret", secret, "state", sso.get("state").getAsString(), "loginProvider", "Office365").toString();
        HttpResponse<String> first = call("POST", "v1/user/sso_login", null, body);
        assertEquals(200, first.statusCode());
        assertEquals("omar@acme.example", Json.parseObject(first.body()).getAsJsonObject("userDetails").get("emailAddress").getAsString());
        assertEquals(401, call("POST", "v1/user/sso_login", null, body).statusCode());
        assertEquals(400, call("GET", "v1/user/allowed-login-methods?email=" + URLEncoder.encode("x@nowhere.example", StandardCharsets.UTF_8), null, null).statusCode());
    }
}
