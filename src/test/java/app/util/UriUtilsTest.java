/*
 * Checks three cases of UriUtils.buildUri. A base with a scheme plus encoded path segments and
 * query. A base without a scheme with encoding off. A null base with the two-argument overload.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/** The server URLs ServerApi asks for are built here: scheme, encoded path, encoded query. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // GongApplication comes in with the start
public class UriUtilsTest {
    @Test
    public void buildsEncodedServerUrls() {
        // LinkedHashMap keeps insertion order, which fixes the order of the query parameters in
        // the expected string.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("email", "a b@example.com");
        Uri uri = UriUtils.buildUri("http://127.0.0.1:8080/", new String[]{"v1", "user", "allowed login"}, params, true);
        // Spaces become %20 in both path and query, and @ becomes %40.
        assertEquals("http://127.0.0.1:8080/v1/user/allowed%20login?email=a%20b%40example.com", uri.toString());

        Uri raw = UriUtils.buildUri("127.0.0.1:8080", new String[]{"v1/call/details"}, null, false);
        // A base without a scheme is written as an authority after //. With encoding off, the
        // slashes inside the one segment stay as given.
        assertEquals("//127.0.0.1:8080/v1/call/details", raw.toString());
        // A null base yields Uri.EMPTY.
        assertEquals(Uri.EMPTY, UriUtils.buildUri(null, new String[]{"x"}));
    }
}
