package app.dynamiclink;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import com.google.firebase.FirebaseApp;

abstract public class DynamicLinks {
    /**
     * Delegates to the overload with FirebaseApp.getInstance(). Both lookups synchronize on the DynamicLinks class.
     */
    public synchronized static DynamicLinks getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public abstract Task<PendingDynamicLinkData> getDynamicLink(Intent intent);

    public synchronized static DynamicLinks getInstance(FirebaseApp app) {
        return app.get(DynamicLinks.class);
    }
}
