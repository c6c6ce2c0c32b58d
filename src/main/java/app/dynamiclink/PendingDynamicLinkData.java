/*
 * Wraps resolved dynamic-link data and exposes its deep-link target as a Uri. A null input gives
 * an object whose getLink returns null, which handleUri then logs as a null uri.
 */
package app.dynamiclink;

import android.net.Uri;

import com.google.android.gms.common.util.DefaultClock;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.firebase.dynamiclinks.internal.DynamicLinkUTMParams;

public class PendingDynamicLinkData {

    private final DynamicLinkData metadata;
    private final DynamicLinkUTMParams params;

    public PendingDynamicLinkData(DynamicLinkData linkData) {
        if (linkData == null) {
            metadata = null;
            params = null;
            return;
        }
        // A missing click timestamp is filled in with the current time
        if (linkData.getClickTimestamp() == 0L) {
            linkData.setClickTimestamp(DefaultClock.getInstance().currentTimeMillis());
        }
        metadata = linkData;
        params = new DynamicLinkUTMParams(linkData);
    }

    public Uri getLink() {
        DynamicLinkData data = this.metadata;
        if (data == null) {
            return null;
        }
        // Returns null when the data carries no deep-link string; otherwise the string goes to
        // Uri.parse, which does not validate it.
        String link = data.getDeepLink();
        if (link != null) {
            return Uri.parse(link);
        }
        return null;
    }
}
