/*
 * Performs process-wide startup in onCreate, initializing the model, analytics, preferences, crash
 * reporting, feature flags, networking, downloads, image loading and playback in a fixed order. It
 * then registers itself with the process lifecycle to record whether the app is in the foreground.
 * It also supplies the WorkManager configuration and exposes the application context statically
 * once onCreate has run.
 */
package io.gong.mobileapp;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import app.analytics2.AnalyticsManager;
import app.feedback.NpsScheduler;
import app.network.OkHttpClientInstance;
import app.network.RequestManager;
import app.network.ServerConfig;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DecodeFormat;

import download.CallDownloadManager;

import flags.SessionRefresher;

import io.gong.mobileapp.infra.messaging.GongFcmService;
import io.gong.mobileapp.infra.scheduler.WorkScheduler;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.screens.call.ExoPlayerManager;
import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.fragment.FragmentLifecycleIntegration;

import java.util.concurrent.Executors;

import com.bumptech.glide.request.RequestOptions;

public final class GongApplication extends Application implements Configuration.Provider, DefaultLifecycleObserver {

    private static boolean inBackground;
    private static Context appContext;

    private void initialize() {
        appContext = getApplicationContext();

        // AppModel.init and PreferencesCache.init must come before setupAnalytics, which calls
        // AppModel.getInstance().getUser(), and getInstance throws if init has not run.
        AppModel.init(appContext);
        AnalyticsManager.init(appContext);
        PreferencesCache.init(appContext);
        setupSentry();
        setupAnalytics();
        initFeatureFlags();

        ServerConfig.init();
        ServerApi.init(appContext);
        CallDownloadManager.init(appContext);
        initCache();
        setupImageLoader();
        initCallService();

        NpsScheduler.INSTANCE.register();
        WorkScheduler.logPendingWork(appContext);
    }

    private void setupAnalytics() {
        ExtendedUserDetails userDetails = AppModel.getInstance().getUser();

        if (userDetails != null) {
            AppLog.debug("Setting up analytics user info for userId = " + userDetails.getId());
            AnalyticsManager.getInstance().updateUserProperties(userDetails);
        }

        // The messaging token is requested whether or not a user is stored.
        GongFcmService.requestToken();
    }

    private void setupImageLoader() {
        // Default options for every Glide request: software bitmaps only, decoded as ARGB_8888.
        RequestOptions optionsToLoadImages = new RequestOptions()
                .disallowHardwareConfig()
                .format(DecodeFormat.PREFER_ARGB_8888);
        Glide.with(appContext).setDefaultRequestOptions(optionsToLoadImages);
    }

    private void setupSentry() {
        SentryAndroid.init(this, options -> {
            configureSentry(options);
        });

        // A null result is treated like false, so only an explicit true triggers the cleanup.
        Boolean crashedLastRun = Sentry.isCrashedLastRun();
        if (crashedLastRun != null && crashedLastRun) {
            performCleanupAfterCrash();
        }
    }

    private void configureSentry(SentryAndroidOptions options) {
        options.setDsn(getString(R.string.sentry_dsn));
        options.setEnvironment("Production");
        // The release string has the form package@versionBase+build.
        String release = "io.acme.mobileapp" + "@" + AppUtils.getVersionBase(this) + "+" + AppUtils.getVersionBuild(this);
        options.setRelease(release);
        // Sends about 45% of error events and 45% of performance transactions.
        options.setSampleRate(0.45);
        options.setTracesSampleRate(0.45);
        options.addIntegration(new FragmentLifecycleIntegration(this, true, true));
        options.setCacheDirPath(getCacheDir().toString());
        AppLog.debug("Sentry initialized for release: '" + release + "'");
    }

    private void performCleanupAfterCrash() {
        try {
            AppLog.warn("Detected crash on previous execution - performing clean-up...");
            AppLog.warn("Clearing network cache...");
            RequestManager.INSTANCE.clearCache(appContext);
        } catch (Throwable t) {
            AppLog.logException(new RuntimeException("performCleanupAfterCrash() method crashed!"));
        }
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Logging level 4 equals android.util.Log.INFO, and each call builds a new 20-thread pool
        // for WorkManager's executor.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(4)
                .setExecutor(Executors.newFixedThreadPool(20))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long startTimeNanos = System.nanoTime();
        initialize();
        // The observer receives process-wide start and stop events, not per-activity ones.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        AppLog.logTiming("Acme application initialized", startTimeNanos);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        AppLog.debug("Detected app going into foreground");
        // inBackground is static and shared across the process, and it flips on each process-level
        // start and stop.
        inBackground = false;
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        AppLog.debug("Detected app going into background");
        inBackground = true;
    }

    /**
     * Null until onCreate has run initialize.
     */
    public static Context getContext() {
        return appContext;
    }

    private void initCallService() {
        ExoPlayerManager.init(appContext);
    }

    private void initCache() {
        OkHttpClientInstance.init(appContext);
    }

    private void initFeatureFlags() {
        SessionRefresher.start();
    }
}
