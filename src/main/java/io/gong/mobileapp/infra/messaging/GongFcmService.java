/*
 * Handles Firebase Cloud Messaging for the app: push tokens and incoming data messages.
 * requestToken fetches the current token asynchronously and records it as an analytics trait,
 * while onNewToken sends each refreshed token to the server. For a message with a data payload,
 * the data map is turned into JSON and parsed into a NotificationPayload. Its link becomes the
 * data of an intent that opens StartupActivity, and that intent is wrapped in a PendingIntent and
 * posted as a notification. Messages without data are only logged.
 */
package io.gong.mobileapp.infra.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.analytics2.AnalyticsManager;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import notification.NotificationPayload;

import io.gong.mobileapp.R;
import io.gong.mobileapp.StartupActivity;
import io.gong.mobileapp.model.user.PushRegistrationRequest;

public class GongFcmService extends FirebaseMessagingService {

    /**
     * Static, so it needs no service instance; the result arrives later in handleTokenResult on
     * task completion.
     */
    public static void requestToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(GongFcmService::handleTokenResult);
    }

    private Intent createLaunchIntent(NotificationPayload n) {
        Intent intent = new Intent(this, StartupActivity.class);
        // If StartupActivity is already in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The payload link travels as the intent data, so StartupActivity can route to it.
        intent.setData(Uri.parse(n.getLink()));
        return intent;
    }

    private static void handleTokenResult(Task<String> task) {
        if (!task.isSuccessful() && (task.getException() != null)) {
            AppLog.logException(task.getException(), false);
            return;
        }

        String token = task.getResult();
        if (!TextUtils.isEmpty(token)) {
            AppLog.debug("Adding FCM Token to user analytics: " + token);
            // Stored as a user trait so analytics holds the token most recently seen on this
            // device.
            AnalyticsManager.getInstance().identifyTrait("last_used_fcm_token", token);
        } else {
            AppLog.warn("No FCM token exists for user yet (probably first time user)");
        }
    }

    private void showNotification(NotificationPayload n, PendingIntent intent) {
        // The same channel id is used for the builder and for channel creation below, so the
        // notification lands in that channel on Oreo and later.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.push_notification_small_icon)
                .setColor(ResourcesCompat.getColor(getResources(), R.color.gong_purple_80, null))
                .setContentTitle(n.getTitle())
                .setContentText(n.getBody())
                .setSubText(n.getSubText())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // The channel is created again on every notification; recreating one with an existing
            // id and the same values does nothing.
            notificationManager.createNotificationChannel(channel);
        }
        // Using the current time truncated to int as the id gives each notification its own slot,
        // so a new one doesn't replace the last. Two posted in the same millisecond would share an
        // id.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Only data messages produce a notification; a notification part is logged but not
        // displayed.
        if (message.getData().size() > 0) {
            if(message.getNotification() != null) {
                AppLog.debug("Got FCM Notification Message: Title: " + message.getNotification().getTitle() + ", Body: " + message.getNotification().getBody());
            }
            AppLog.debug("Got FCM Data Message: " + message.getData());
            // The data map is serialised to JSON because NotificationPayload.parse works on a JSON
            // string.
            String data = AppUtils.getGson().toJson(message.getData());
            NotificationPayload notification = NotificationPayload.parse(data);
            // Request code 0 is fixed, so PendingIntents with equal intents resolve to the same
            // one. FLAG_ONE_SHOT allows it to be sent once. From Android 12 a mutability flag is
            // required, so FLAG_MUTABLE is added there.
            PendingIntent launchIntent = PendingIntent.getActivity(
                    this,
                    0,
                    createLaunchIntent(notification),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_ONE_SHOT
            );
            showNotification(notification, launchIntent);
        } else {
            AppLog.error("Got FCM Message without data payload!");
        }
    }

    @Override
    public void onNewToken(String token) {
        AppLog.debug("Got refreshed FCM token: " + token);
        AppLog.debug("Sending to server...");
        // The server needs the refreshed token to keep pushing to this device.
        ServerApi.getInstance().registerUser(new PushRegistrationRequest(token));
    }
}
