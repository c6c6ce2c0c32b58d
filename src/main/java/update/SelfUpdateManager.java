/*
 * Drives the Play in-app update flow from an activity's incoming intent. Without the click action,
 * handleIntent asks Play for update info and, when an immediate update is available, tracks
 * analytics and posts a notification. Tapping that notification reopens the main activity with the
 * click action, so the next handleIntent cancels the notification and starts the immediate flow.
 * An update Play reports as already triggered is resumed the same way. A successful start sets the
 * in-progress flag in PreferencesCache.
 */
package update;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import app.util.AppLog;
import app.util.PreferencesCache;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.main.GongMainActivity;
import io.gong.mobileapp.update.SelfUpdateNotificationBroadcastReceiver;

import app.analytics2.AnalyticsManager;
import app.analytics2.SelfUpdateEvent;
import app.analytics2.VersionProperty;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Single point of management for Self update in-app.
 * This flow uses Google Play's Self update API and handles all the flows we want:
 *  1. Detect that self-update required and is allowed (immediate self-update) and show notification
 *  2. Start self-update upon notification button click
 *  3. Handle new intents from notification click and resume or start self-update if intent action matches
 */
public class SelfUpdateManager {

    /**
     * Lazily created singleton; volatile lets the double-checked lock in getInstance publish a
     * fully built object to other threads.
     */
    private static volatile SelfUpdateManager instance;

    /**
     * Both actions share this prefix. handleIntent matches the click action by exact string
     * equality.
     */
    private static final String actionPrefix = CallScreenActivity.class.getName() + ".";
    public static final String actionNotificationClicked = actionPrefix + "ACTION_SELF_UPDATE_NOTIFICATION_CLICKED";
    public static final String actionNotificationDismissed = actionPrefix + "ACTION_SELF_UPDATE_NOTIFICATION_DISMISSED";

    /**
     * Request code for startUpdateFlowForResult; the activity's onActivityResult receives the
     * update outcome under this value.
     */
    private static final int REQ_CODE_APP_UPDATE = 1000;

    public static SelfUpdateManager getInstance() {
        if (instance == null) {
            synchronized (SelfUpdateManager.class) {
                if (instance == null) {
                    instance = new SelfUpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sent to the receiver when the notification is deleted. FLAG_CANCEL_CURRENT replaces any
     * earlier matching pending intent, and FLAG_IMMUTABLE keeps the intent from being altered by
     * the sender.
     */
    private PendingIntent createDismissIntent(Context context) {
        Intent dismissIntent = new Intent(context, SelfUpdateNotificationBroadcastReceiver.class);
        dismissIntent.setAction(actionNotificationDismissed);

        return PendingIntent.getBroadcast(context, 0, dismissIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A false return means Play declined to start; that is logged and tracked but not retried.
     * Only a true return marks the update as in progress in preferences.
     */
    private static void startUpdate(AppUpdateManager appUpdateManager, Activity activity, AppUpdateInfo appUpdateInfo) {
        try {
            AppLog.debug("Asking app update manager to start self-update...");
            boolean didStart = appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    REQ_CODE_APP_UPDATE
            );
            if (didStart) {
                AppLog.debug("Starting self-update...");
                AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_STARTED);
                PreferencesCache.getInstance().setSelfUpdateInProgress(true);
            } else {
                AppLog.logException(new RuntimeException("Self-update failed to start"));
                AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_FAILED_TO_START);
            }
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            AppLog.logException(e);
            AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_FAILED);
        }
    }

    /**
     * There are three outcomes. An available update that allows the immediate type posts a
     * notification instead of starting at once. An update already triggered by the app resumes
     * directly. Anything else, including updates allowed only as flexible, is just logged.
     */
    private void handleUpdateInfo(Activity activity, AppUpdateInfo appUpdateInfo) {
        AppLog.debug("Got app update info = " + appUpdateInfo);
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // Play can return null here, so the event carries the staleness-day count only when
            // one is present.
            Integer versionStalenessDays = appUpdateInfo.clientVersionStalenessDays();
            if (versionStalenessDays != null) {
                AppLog.debug("versionStalenessDays = " + versionStalenessDays);
                AnalyticsManager.getInstance().trackEventWithParam(
                        SelfUpdateEvent.SELF_UPDATE_NOTIFICATION_DISPLAYED,
                        VersionProperty.VERSION_STALENESS_DAYS,
                        versionStalenessDays
                );
            } else {
                AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_NOTIFICATION_DISPLAYED);
            }
            showNotification(activity);
        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            AppLog.warn("Detected self-update already in progress - resuming...");
            startFlexibleUpdate(activity);
        } else {
            AppLog.debug("No self-update required");
        }
    }

    /**
     * Requests an IMMEDIATE update through startUpdate after clearing the notification. Update
     * info is fetched again because none is stored between calls.
     */
    private void startFlexibleUpdate(Activity activity) {
        // Dismiss notification immediately
        NotificationManagerCompat.from(activity).cancel(1002);

        // Only success is handled; if fetching the info fails, no update starts and nothing is
        // logged.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> startUpdate(appUpdateManager, activity, appUpdateInfo));
    }

    private void showNotification(Context context) {
        // Both the tap and the action button use this intent, which handleIntent routes to
        // startFlexibleUpdate.
        Intent clickIntent = new Intent(context, GongMainActivity.class);
        clickIntent.setAction(actionNotificationClicked);

        // Since Android 12, PendingIntents must specify mutability
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

        PendingIntent clickPendingIntent = PendingIntent.getActivity(
                context, 0, clickIntent, pendingIntentFlags);

        PendingIntent dismissPendingIntent = createDismissIntent(context);

        // Auto-cancel clears the notification on tap, and the delete intent reports a dismissal
        // through the broadcast receiver.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.self_update_notification_channel_id))
                .setSmallIcon(R.drawable.push_notification_small_icon)
                .setContentText(context.getString(R.string.self_update_notification_content_text))
                .setContentTitle(context.getString(R.string.self_update_notification_content_title))
                .setContentIntent(clickPendingIntent)
                .setDeleteIntent(dismissPendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)  // Not supposed to be cleared
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.gong_purple_80, null))
                .addAction(0, context.getString(R.string.self_update_notification_button_text), clickPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Channels exist only from API 26. Re-creating an existing channel id keeps its
        // importance, so repeated shows keep the user's channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.self_update_notification_channel_id),
                    context.getString(R.string.self_update_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }

        AppLog.debug("Showing self-update notification...");
        // Posting under a fixed id replaces any earlier self-update notification instead of adding
        // a second one.
        notificationManager.notify(1002, builder.build());
    }

    /**
     * Each check builds a new AppUpdateManager and acts only on a successful info fetch.
     */
    private void checkForUpdate(Activity activity) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> handleUpdateInfo(activity, appUpdateInfo));
    }

    /**
     * A null intent would throw on getAction. Any action other than the click action, including
     * none, triggers an update check.
     */
    public void handleIntent(Activity activity, Intent intent) {
        AppLog.debug("handleSelfUpdate(). intent = " + intent);
        if (actionNotificationClicked.equals(intent.getAction())) {
            AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_NOTIFICATION_CLICKED);
            startFlexibleUpdate(activity);
        } else {
            // Otherwise check whether a new version is available
            checkForUpdate(activity);
        }
    }

    private SelfUpdateManager() { }
}
