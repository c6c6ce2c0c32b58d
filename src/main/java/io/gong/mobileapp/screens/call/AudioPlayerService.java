/*
 * Foreground service that keeps the shared ExoPlayer audio playing, with a media notification and
 * a media session, while the app is in the background. The static startPlayback, stopPlayback and
 * startPlaybackFromIntent helpers send action intents that onStartCommand dispatches. The first
 * PLAY builds the notification manager and media session in setupPlayback; later PLAYs are ignored
 * while that manager exists. The notification listener promotes the service to the foreground when
 * a notification is posted and stops it when the notification is cancelled. onDestroy and
 * onTaskRemoved detach the player from both notification and session through releaseResources.
 */
package io.gong.mobileapp.screens.call;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.util.AppLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import io.gong.mobileapp.GongApplication;
import io.gong.mobileapp.R;

public class AudioPlayerService extends Service {

    private static final String TAG = AudioPlayerService.class.getSimpleName();

    private PlayerNotificationManager notificationManager;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;

    /**
     * Each part is null-checked because the service can be destroyed before setupPlayback ever
     * ran, for example after a STOP with no earlier PLAY.
     */
    private void releaseResources() {
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
        }
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
        }
    }

    private void setupPlayback(@NonNull Intent intent) {
        // Extras are read back under the same keys putPlaybackExtras writes. A missing call id
        // becomes -1.
        final long callId = intent.getLongExtra("gong.EXTRA_CALL_ID", -1L);
        final String title = intent.getStringExtra("gong.EXTRA_MEDIA_FILE_TITLE");
        final String description = intent.getStringExtra("gong.EXTRA_MEDIA_FILE_DESCRIPTION");
        final String bitmapPath = intent.getStringExtra("gong.EXTRA_MEDIA_FILE_BITMAP_PATH");

        // 1000 is the notification id later handed to startForeground, and the channel id comes
        // from a string resource.
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(this, 1000, getString(R.string.call_background_player_channel_id));
        final AudioPlayerService service = this;

        notificationManager = builder
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {

                    @Override
                    public String getCurrentContentTitle(Player player) {
                        return title;
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {

                        // Tapping the notification reopens the call screen for the same call,
                        // carrying only the call id and the current player type.
                        CallInfo callInfo = new CallInfo.CallInfoBuilder(callId)
                                .build();

                        final Intent intent = CallScreenActivity.createIntent(AudioPlayerService.this, callInfo);
                        intent.putExtra(CallScreenActivity.EXTRA_PREFERRED_PLAYER_TYPE, ExoPlayerManager.getInstance().getPlayerType());
                        // SINGLE_TOP lets a call screen already on top of the task receive the
                        // intent instead of stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        final int requestCode = 0;
                        // From Android 12, a PendingIntent must declare its mutability, so
                        // FLAG_MUTABLE is added there. With the fixed request code 0 and
                        // FLAG_UPDATE_CURRENT, later notifications update the extras of the same
                        // PendingIntent.
                        final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT;

                        return PendingIntent.getActivity(service, requestCode, intent, flag);
                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(Player player) {
                        return description;
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        Glide.with(AudioPlayerService.this)
                                .asBitmap()
                                .load(bitmapPath)
                                .into(new CustomTarget<Bitmap>() {

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        callback.onBitmap(resource);
                                    }
                                });

                        // the icon is delivered asynchronously through the callback
                        return null;
                    }
                })
                .setChannelNameResourceId(R.string.call_background_player_channel_name)

                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        // Calling startForeground on each posted notification meets the
                        // requirement that a service started with startForegroundService promote
                        // itself soon after starting.
                        startForeground(notificationId, notification);
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        // Cancelling the notification, whether by the user or by the manager, ends
                        // the service, which then runs onDestroy.
                        stopSelf();
                    }
                })
                .build();

        // The notification and the session connector both bind to whichever player
        // ExoPlayerManager reports as active at this moment. SET_PLAYER_TYPE rebinds them later.
        notificationManager.setPlayer(ExoPlayerManager.getInstance().getActivePlayer());
        notificationManager.setUsePreviousAction(false);
        // The session token is handed to the notification so its controls act through this active
        // session.
        mediaSession = new MediaSessionCompat(this, "Gong Audio");
        mediaSession.setActive(true);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(ExoPlayerManager.getInstance().getActivePlayer());
    }

    /**
     * The title is stored as both the title and the description extra, so the notification's
     * content title and content text are the same string.
     */
    public static void startPlayback(@NonNull Context context, long callId,
                                     String title, String bitmapPath) {
        Intent i = new Intent(context, AudioPlayerService.class);
        i.setAction("gong.ACTION_PLAY");

        putPlaybackExtras(i, callId, title, bitmapPath);

        // Before Android 8, a plain startService is used. From Android 8 on, a foreground start is
        // used so playback can continue while the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(i);
            } catch (IllegalStateException exception) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AppLog.warn("startForegroundService failed, triggering exact alarm. exception: " + exception);
                    scheduleResumeAlarm(callId, title, bitmapPath);
                } else {
                    AppLog.error("AudioPlayerService -> startForegroundService failed");
                }
            }
        } else {
            context.startService(i);
        }
    }

    /**
     * Rebuilds a PLAY request from an intent carrying the playback extras, the same keys
     * scheduleResumeAlarm puts on its broadcast. A missing call id becomes 0 here, unlike the -1
     * default in setupPlayback.
     */
    public static void startPlaybackFromIntent(@NonNull Intent intent) {

        final long callId = intent.getLongExtra("gong.EXTRA_CALL_ID", 0L);
        final String mediaFileTitle = intent.getStringExtra("gong.EXTRA_MEDIA_FILE_TITLE");
        final String mediaFileImagePath = intent.getStringExtra("gong.EXTRA_MEDIA_FILE_BITMAP_PATH");

        AudioPlayerService.startPlayback(GongApplication.getContext(), callId, mediaFileTitle, mediaFileImagePath);
    }

    private static void putPlaybackExtras(@NonNull Intent i, long callId,
                                          String title, String bitmapPath) {
        i.putExtra("gong.EXTRA_CALL_ID", callId);
        i.putExtra("gong.EXTRA_MEDIA_FILE_TITLE", title);
        i.putExtra("gong.EXTRA_MEDIA_FILE_DESCRIPTION", title);
        i.putExtra("gong.EXTRA_MEDIA_FILE_BITMAP_PATH", bitmapPath);
    }

    public static void stopPlayback(Context context) {
        Intent i = new Intent(context, AudioPlayerService.class);
        i.setAction("gong.ACTION_STOP");

        // Any RuntimeException from startService is logged and swallowed, so a stop request can be
        // lost but does not crash the caller.
        try {
            context.startService(i);
        } catch (RuntimeException exception) {
            AppLog.error("Ignoring " + exception.toString());
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private static void scheduleResumeAlarm(long callId, String title, String bitmapPath) {
        final AlarmManager alarmManager =
                (AlarmManager) GongApplication.getContext()
                        .getSystemService(Context.ALARM_SERVICE);

        // Exact alarms need permission from Android 12 on. Without it nothing is scheduled, and
        // the failure is only reported as a logged exception.
        if (alarmManager.canScheduleExactAlarms()) {
            final Intent intent = new Intent(GongApplication.getContext(), AlarmReceiver.class);
            intent.setAction("continue_playing_in_background");
            putPlaybackExtras(intent, callId, title, bitmapPath);
            final int requestStartResumeService = 0;
            // The fixed request code 0 with FLAG_UPDATE_CURRENT means a newer schedule replaces
            // the extras of an earlier pending one. FLAG_IMMUTABLE meets the Android 12 mutability
            // rule.
            final PendingIntent alarmIntent =
                    PendingIntent.getBroadcast(GongApplication.getContext(), requestStartResumeService,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The trigger time is the current elapsed time, so the alarm fires as soon as
            // possible, waking the device even while idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), alarmIntent);
        } else {
            AppLog.logException(new RuntimeException("no permission to schedule exact alarm"));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other components reach the service only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed - closing service...");
        releaseResources();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        // A sticky restart by the system can deliver a null intent, which is ignored here.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        String action = intent.getAction();

        AppLog.debug("Got intent action: " + action + " for "
                + ExoPlayerManager.getInstance().getPlayerType() + " Player");

        switch (action) {
            case "gong.ACTION_PLAY":
                // Setup runs once per service instance. A second PLAY while the notification
                // manager exists neither rebuilds the notification nor resumes playback.
                if (notificationManager == null) {
                    setupPlayback(intent);
                    ExoPlayerManager.getInstance().getActivePlayer().setPlayWhenReady(true);
                }
                break;

            case "gong.ACTION_PAUSE":
                ExoPlayerManager.getInstance().getActivePlayer().setPlayWhenReady(false);
                break;

            // Stopping leads to onDestroy, which only detaches the player; the ExoPlayerManager
            // players are not released on this path.
            case "gong.ACTION_STOP":
                stopSelf();
                break;

            case "gong.ACTION_SET_PLAYER_TYPE": {
                // After switching, the notification and session connector are pointed at the new
                // active player so their controls act on it. Both are still null if no PLAY has
                // been handled yet.
                final ExoPlayerManager.PlayerType playerType =
                        (ExoPlayerManager.PlayerType) intent.getSerializableExtra("gong.EXTRA_PLAYER_TYPE");
                ExoPlayerManager.getInstance().switchPlayer(playerType);
                if (notificationManager != null) {
                    notificationManager.setPlayer(ExoPlayerManager.getInstance().getActivePlayer());
                }
                if (mediaSessionConnector != null) {
                    mediaSessionConnector.setPlayer(ExoPlayerManager.getInstance().getActivePlayer());
                }
                break;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is removed, the shared players are released as well, unlike onDestroy,
        // which only detaches them.
        Log.d(TAG, "App terminated - closing player...");
        releaseResources();
        ExoPlayerManager.getInstance().release();
    }
}
