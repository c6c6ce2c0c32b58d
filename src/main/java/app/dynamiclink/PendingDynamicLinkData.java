package app.dynamiclink;

import android.net.Uri;

import b9.c_2;

import k6.h_2;

public class PendingDynamicLinkData {

    private final b9.a_2 metadata;
    private final c_2 params;

    /**
     * Null input builds an object whose getLink() returns null. Otherwise the passed object is
     * stored and may be modified.
     */
    public PendingDynamicLinkData(b9.a_2 linkData) {
        if (linkData == null) {
            metadata = null;
            params = null;
            return;
        }
        // A missing click timestamp is filled in with the current time
        if (linkData.c() == 0L) {
            linkData.b0(h_2.c().a());
        }
        metadata = linkData;
        params = new c_2(linkData);
    }

    /**
     * Returns null when built from null data or when the link string is absent.
     */
    public Uri getLink() {
        b9.a_2 data = this.metadata;
        if (data == null) {
            return null;
        }
        String link = data.s();
        if (link != null) {
            return Uri.parse(link);
        }
        return null;
    }
}
