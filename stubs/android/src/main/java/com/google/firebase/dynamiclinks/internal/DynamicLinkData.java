// Stand-in of firebase-dynamic-links (com.google.firebase.dynamiclinks.internal.DynamicLinkData),
// which no registry here serves: only the members the app calls.
package com.google.firebase.dynamiclinks.internal;

/** A resolved dynamic link: the deep link it carries and when it was clicked. */
public class DynamicLinkData {
    private final String deepLink;
    private long clickTimestamp;

    public DynamicLinkData(String deepLink, long clickTimestamp) {
        this.deepLink = deepLink;
        this.clickTimestamp = clickTimestamp;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public long getClickTimestamp() {
        return clickTimestamp;
    }

    public void setClickTimestamp(long clickTimestamp) {
        this.clickTimestamp = clickTimestamp;
    }
}
