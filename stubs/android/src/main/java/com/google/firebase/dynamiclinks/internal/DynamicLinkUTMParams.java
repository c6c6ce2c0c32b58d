// Stand-in of firebase-dynamic-links (com.google.firebase.dynamiclinks.internal.DynamicLinkUTMParams),
// which no registry here serves: only the members the app calls.
package com.google.firebase.dynamiclinks.internal;

/** The campaign parameters of a resolved dynamic link. */
public class DynamicLinkUTMParams {
    private final DynamicLinkData data;

    public DynamicLinkUTMParams(DynamicLinkData data) {
        this.data = data;
    }
}
