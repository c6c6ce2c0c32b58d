package app.dynamiclink;

import android.content.Intent;

import c7.g_2;

import com.google.firebase.d_2;

abstract public class DynamicLinks {
    /**
     * Delegates to the overload with d_2.k(). Both lookups synchronize on the DynamicLinks class.
     */
    public synchronized static DynamicLinks getInstance() {
        return getInstance(d_2.k());
    }

    public abstract g_2<PendingDynamicLinkData> getDynamicLink(Intent intent);

    public synchronized static DynamicLinks getInstance(d_2 app) {
        return app.i(DynamicLinks.class);
    }
}
