/*
 * Turns incoming intents into one pending deep link held by a single process-wide instance.
 * handleIntent resolves dynamic links asynchronously through DynamicLinks and handles direct links
 * inline. Both routes end in handleUri, which keeps a link only if its path is supported, converts
 * the URI to JSON and records a source. A later reader checks getPendingPath, then calls
 * parsePendingLink, which clears the link and maps its JSON onto a LinkParams subclass. The fields
 * are volatile so that a link stored on one thread is visible to readers on another.
 */
package app.deeplink;

import android.content.Intent;
import android.net.Uri;

import app.dynamiclink.DynamicLinks;
import app.dynamiclink.PendingDynamicLinkData;
import app.util.AppLog;
import app.util.AppUtils;

import com.google.gson.JsonObject;

public class DeepLinkManager {
    /**
     * The holder class is initialized on the first getInstance call, which makes creation of the
     * single instance lazy and thread-safe.
     */
    private final static class Holder{
        public final static  DeepLinkManager INSTANCE = new DeepLinkManager();
    }

    private volatile PendingLink pendingLink;
    private volatile String source;

    public boolean hasPendingLink() {
        return this.pendingLink != null;
    }

    public String getPendingJson() {
        return this.hasPendingLink() ? this.pendingLink.json : null;
    }

    public String getPendingPath() {
        return this.hasPendingLink() ? this.pendingLink.path : null;
    }

    public String getSource() {
        return source;
    }

    /**
     * Expects a pending link to exist, since consumePendingLink reads it directly. The link is
     * cleared before parsing, so a failed parse still discards it. A thrown exception is logged
     * with the JSON; in that case, and when Gson returns null, an error is also logged and the
     * method returns null.
     */
    public synchronized <T> T parsePendingLink(Class<T> cls) {
        String json = consumePendingLink();
        try {
            T link = AppUtils.getGson().fromJson(json, cls);
            if (link != null) {
                return link;
            }
        } catch (RuntimeException e) {
            AppLog.logException(new RuntimeException("Failed to parse deep-link json: " + json, e));
        }
        AppLog.error("Failed to parse deep-link json:\n" + json);
        return null;
    }

    private DeepLinkManager() {
    }
    /**
     * Replaces any earlier pending link, so only the latest supported URI is kept.
     */
    private void setPendingLink(String path, String json) {

        AppLog.debug("Setting pending deep link with path=" + path + ", json = " + json);
        this.pendingLink = new PendingLink(path, json);
    }

    /**
     * Runs when the dynamic-link task succeeds. A null result is logged with its elapsed time and
     * nothing is stored. The callback fires in both cases.
     */
    private void onDynamicLinkSuccess(long startNanos, Callback callback, PendingDynamicLinkData pendingDynamicLinkData) {

            if (pendingDynamicLinkData != null) {
                AppLog.logTiming("Processed dynamic link successfully: " + pendingDynamicLinkData.getLink(), startNanos);
                handleUri(pendingDynamicLinkData.getLink());
            } else {
                AppLog.logTiming("FB failed to process dynamic link - pendingDynamicLinkData = null (we're probably offline)", startNanos);
            }
            callback.onComplete();

    }
    /**
     * For dynamic links the callback runs from the task's success or failure listener; otherwise
     * it runs right away. The dynamic check must come first because such intents also pass
     * isDeepLinkIntent, and the early return stops them from being handled twice.
     */
    public void handleIntent(Intent intent, Callback callback) {
        if (isDynamicLinkIntent(intent)) {
            AppLog.debug("Got dynamic link: " + intent.getData());
            long nanoTime = System.nanoTime();
            DynamicLinks.getInstance().getDynamicLink(intent)
                    .addOnSuccessListener(pendingDynamicLinkData -> onDynamicLinkSuccess(nanoTime, callback, pendingDynamicLinkData))
                    .addOnFailureListener(e -> onDynamicLinkFailure(nanoTime, callback, e));

            return;
        }
        if (isDeepLinkIntent(intent)) {
            if (intent.getData() != null) {
                AppLog.debug("Got deep link: " + intent.getData());
                // Direct links from any other host are ignored, but the callback still runs.
                if ("app.company.example".equals(intent.getData().getHost())) {
                    handleUri(intent.getData());
                }
            } else {
                AppLog.error("Got null uri from deep link");
            }
        }
        callback.onComplete();
    }
    /**
     * Logs the elapsed time and the exception, then still completes the callback so the caller is
     * not left waiting.
     */
    private static void onDynamicLinkFailure(long startNanos, Callback callback, Exception e) {
        AppLog.logTiming("FB failed to process dynamic link: " + e.toString(), startNanos);
        AppLog.logException(e);
        callback.onComplete();
    }
    private void handleUri(Uri uri) {
        if (uri != null) {
            String path = uri.getPath();
            AppLog.debug("deepLinkPath = " + path);
            // An unsupported path leaves the current pending link and source untouched.
            if (isSupportedPath(path)) {
                String json = AppUtils.uriToJson(uri);
                setPendingLink(path, json);
                // source is set together with the pending link, and consuming the link does not
                // clear it.
                source = extractSource(json);
                return;
            }
            return;
        }
        AppLog.error("Got a deep-link intent with a null uri");
    }
    private String extractSource( String json) {
        JsonObject query = AppUtils.parseJsonObject(json);
        // Takes the source parameter from the link's query when present; a link without it yields
        // "deep_link".
        return query.has("g_ajs_param_source_comp") ? query.get("g_ajs_param_source_comp").getAsString() : "deep_link";
    }

    private boolean isDynamicLinkIntent(Intent intent) {
        // Matches only the dynamic-link host; an intent with no data or no host returns false.
        return intent != null && intent.getData() != null && intent.getData().getHost() != null && intent.getData().getHost().equals("link.company.example");
    }

    private boolean isDeepLinkIntent(Intent intent) {
        return intent != null && intent.getData() != null;
    }
    private boolean isSupportedPath(String path) {
        if (path == null) {
            AppLog.error("Got null deep link path");
            return false;
        }
        // The match is exact, so "/calls/" or any longer path falls to the default branch, which
        // logs an exception and returns false.
        switch (path) {
            case "/call":
            case "/calls":
            case "/deals":
            case "/go/account":
            case "/account":
                return true;
            default:
                AppLog.logException(new IllegalArgumentException("Go unsupported deep-link path: " + path));
                return false;
        }
    }
    /**
     * Reads and clears in two steps; its only caller, parsePendingLink, runs it inside a
     * synchronized method.
     */
    private String consumePendingLink() {
        String json = this.pendingLink.json;
        this.pendingLink = null;
        return json;
    }

    public static DeepLinkManager getInstance() {
        return Holder.INSTANCE;
    }

    public interface Callback{
        public void onComplete();
    }

    private static class PendingLink {
        String json;
        String path;

        /**
         * The parameter order is path then json, the reverse of the field order above.
         */
        PendingLink(String path, String json) {
            this.path = path;
            this.json = json;
        }
    }

}
