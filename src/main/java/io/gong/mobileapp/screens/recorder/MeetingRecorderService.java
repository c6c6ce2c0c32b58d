/*
 * Keeps a foreground service with an ongoing "recording in progress" notification while a meeting
 * is recorded. The static showNotification and clearNotification methods send action Intents
 * through startService. onStartCommand routes those actions to startForeground, or to
 * stopForeground followed by stopSelf. Tapping the notification opens MeetingRecorderActivity, and
 * removing the app's task sends MeetingRecorder.RELEASE_ACTION as a local broadcast.
 */
package io.gong.mobileapp.screens.recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

import io.gong.mobileapp.R;

public class MeetingRecorderService extends Service {

    private static final String logTag = MeetingRecorderService.class.getSimpleName();
    private static final String actionPrefix = logTag + ".";
    /**
     * The action strings are only compared against these same constants, so senders and
     * onStartCommand always agree on them.
     */
    private static final String showNotificationAction = actionPrefix + ".ACTION_SHOW_NOTIFICATION";
    private static final String clearNotificationAction = actionPrefix + ".ACTION_CLEAR_NOTIFICATION";

    private static Notification buildNotification(Context context) {
        // Notification channels exist from Android 8 on, and the channel must be created before a
        // notification is posted to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.createNotificationChannel(context, R.string.meeting_recorder_channel_id, R.string.meeting_recorder_channel_name, "Vellum Meeting Recorder");
        }
        return new NotificationCompat.Builder(context, context.getString(R.string.meeting_recorder_channel_id))
                .setContentTitle("Meeting Recorder")
                .setContentText("Recording in progress…")
                .setUsesChronometer(true)
                .setSmallIcon(R.drawable.push_notification_small_icon)
                .setContentIntent(createContentIntent(context))
                .setOngoing(true)
                .setSound(null)
                .build();
    }

    public static void clearNotification(Context context) {
        Log.d(logTag, "Clearing recording notification...");
        Intent startIntent = new Intent(context, MeetingRecorderService.class);
        startIntent.setAction(clearNotificationAction);
        context.startService(startIntent);
    }

    private static PendingIntent createContentIntent(Context context) {
        Intent resultIntent = new Intent(context, MeetingRecorderActivity.class);

        // From Android 12 on, PendingIntent mutability has to be stated explicitly
        int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // The fixed request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
        // PendingIntent instead of creating new ones.
        return PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag);
    }

    public static void showNotification(Context context) {
        Log.d(logTag, "Showing recording notification...");
        Intent startIntent = new Intent(context, MeetingRecorderService.class);
        startIntent.setAction(showNotificationAction);
        context.startService(startIntent);
    }

    private void stopRecordingService() {
        // Passing true removes the notification along with the foreground state; stopSelf then
        // ends the started service.
        stopForeground(true);   // takes care of removing the notification

        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null Intent when it restarts a sticky service. Such starts do
        // nothing and keep the service sticky.
        if ((intent == null) || (intent.getAction() == null)) {
            return START_STICKY;
        }

        Log.d(logTag, "Got intent action: " + intent.getAction());

        if (intent.getAction().equals(showNotificationAction)) {
            startForegroundNotification();
        } else if (intent.getAction().equals(clearNotificationAction)) {
            stopRecordingService();
        } else {
            Log.e(logTag, "Got unsupported action: " + intent.getAction());
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task. The broadcast is local, so only receivers
        // in this process get RELEASE_ACTION.
        Log.d(logTag, "App terminated - sending broadcast. rootIntent = " + rootIntent);

        Intent debugIntent = new Intent(MeetingRecorder.RELEASE_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(debugIntent);
    }

    private void startForegroundNotification() {
        // The fixed id 1001 means each show replaces the same notification instead of adding
        // another.
        startForeground(1001, buildNotification(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
