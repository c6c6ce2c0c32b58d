/*
 * Routes app log messages through one private log method, which does three things. It prefixes
 * each message with the calling thread, class and method. It adds the message as a Sentry
 * breadcrumb unless developer options are on. It forwards the message to the pluggable Logger when
 * isLoggable allows. The public debug, info, warn and error methods only pick a priority, while
 * logTiming picks one from elapsed time. logException logs the throwable as an error and may also
 * capture it in Sentry.
 */
package app.util;

import android.util.Log;

import app.network.ErrorUtils;

import io.gong.mobileapp.AppModel;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

/**
 * A wrapper class for logging.
 */
@SuppressWarnings("unused,SameParameterValue")
public class AppLog {

    /**
     * Receives console output; isLoggable treats null as logging disabled, while breadcrumbs are
     * still added.
     */
    private static Logger logger = new LogcatLogger();

    private static void appendBreadcrumb(String message, int priority) {
        Breadcrumb breadcrumb = new Breadcrumb(message);
        breadcrumb.setLevel(toSentryLevel(priority));
        breadcrumb.setCategory("console");
        Sentry.addBreadcrumb(breadcrumb);
    }

    private static void log(String message, int priority) {
        // Frame 4 is read as the caller, which holds only at a fixed depth, such as debug calling
        // log. With class "a.b.Foo" and method bar on thread "main", "hi" becomes "T:main
        // Foo->bar(): hi". A class name with no dot is kept whole, since lastIndexOf gives -1.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 4) {
            StackTraceElement caller = stackTrace[4];
            String className = caller.getClassName();
            String shortClassName = className.substring(className.lastIndexOf(".") + 1);
            String threadName = Thread.currentThread().getName();
            message = "T:" + threadName + " " + shortClassName + "->" + caller.getMethodName() +
                            "(): " + message;
        }

        // Breadcrumbs are recorded only while developer options are off (taken as off until the
        // preferences exist).
        if (!PreferencesCache.isCreated() || !PreferencesCache.getInstance().isDeveloperOptionsEnabled()) {
            appendBreadcrumb(message, priority);
        }

        if (isLoggable()) {
            // Log.ASSERT and any other unlisted priority write nothing to the logger, though a
            // breadcrumb is still added.
            switch (priority) {
                case Log.VERBOSE: logger.verbose(message); break;
                case Log.DEBUG: logger.debug(message); break;
                case Log.INFO: logger.info(message); break;
                case Log.WARN: logger.warn(message); break;
                case Log.ERROR: logger.error(message); break;
            }
        }
    }

    /**
     * Maps Android priorities to Sentry levels; VERBOSE, DEBUG and unknown values all become
     * DEBUG.
     */
    private static SentryLevel toSentryLevel(int priority) {
        SentryLevel sentryLevel;
        switch (priority) {
            case Log.INFO:
                sentryLevel = SentryLevel.INFO;
                break;
            case Log.WARN:
                sentryLevel = SentryLevel.WARNING;
                break;
            case Log.ERROR:
                sentryLevel = SentryLevel.ERROR;
                break;
            case Log.ASSERT:
                sentryLevel = SentryLevel.FATAL;
                break;
            default:
                sentryLevel = SentryLevel.DEBUG;
                break;
        }
        return sentryLevel;
    }

    /**
     * The message is always logged as an error. Sentry capture also needs forceReport and a
     * throwable that is not a network, unauthorized or cancellation error.
     */
    public static void logException(Throwable e, boolean forceReport) {
        error(e.toString());

        if (forceReport && shouldReportException(e)) {
            Sentry.captureException(e);
        }
    }

    public static void logTiming(String message, long startNs) {
        // Integer division truncates, so 10.9 ms gives 10 and stays VERBOSE, while 11 ms or more
        // is INFO.
        long durationMs = (System.nanoTime() - startNs) / 1000000;
        log(message + " in " + durationMs + "ms", (durationMs > 10) ? Log.INFO : Log.VERBOSE);
    }

    private static boolean isLoggable() {
        if (logger == null) {
            return false;
        }
        // Until the preferences exist no user can be read from them: treated as logged out.
        if (!PreferencesCache.isCreated()) {
            return true;
        }

        // Once preferences exist, output goes to the logger only for logged-out users,
        // internal-company users, or with developer options on; other users get breadcrumbs alone.
        boolean isLoggedIn = AppModel.getInstance().isLoggedIn();
        boolean isInternalCompany =
                isLoggedIn && AppModel.getInstance().getUser().isInternalCompany();
        boolean isDeveloperOptionsEnabled = PreferencesCache.getInstance().isDeveloperOptionsEnabled();
        return !isLoggedIn || isInternalCompany || isDeveloperOptionsEnabled;
    }

    public static void debug(String message) {
        log(message, Log.DEBUG);
    }

    public static void error(String message) {
        log(message, Log.ERROR);
    }

    public static void info(String message) {
        log(message, Log.INFO);
    }

    public static void logException(Throwable e) {
        logException(e, true);
    }

    private static boolean shouldReportException(Throwable throwable) {
        return !ErrorUtils.isNetworkError(throwable) && !ErrorUtils.isUnauthorizedError(throwable)
                && !ErrorUtils.isCancellationError(throwable);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void warn(String message) {
        log(message, Log.WARN);
    }
}
