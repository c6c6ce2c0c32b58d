// Stand-in of firebase-dynamic-links (com.google.firebase.dynamiclinks.internal.FirebaseDynamicLinksImpl),
// which no registry here serves. The app reaches it as app.dynamiclink.DynamicLinks through
// FirebaseApp.get (see FirebaseDynamicLinkRegistrar).
package com.google.firebase.dynamiclinks.internal;

import android.content.Intent;
import android.net.Uri;

import app.dynamiclink.DynamicLinks;
import app.dynamiclink.PendingDynamicLinkData;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Resolves the dynamic link an intent opened. A long dynamic link carries its deep link in the
 * "link" parameter; a short one is resolved only by Google's servers, which are not here, so it
 * resolves to no link (as the library does offline).
 */
public class FirebaseDynamicLinksImpl extends DynamicLinks {

    @Override
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String deepLink = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        if (deepLink == null) {
            return Tasks.forResult(null);
        }
        return Tasks.forResult(new PendingDynamicLinkData(new DynamicLinkData(deepLink, 0L)));
    }
}
