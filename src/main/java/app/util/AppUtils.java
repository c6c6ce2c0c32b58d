package app.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import app.analytics2.AnalyticsManager;
import app.analytics2.PermissionProperty;
import app.analytics2.PermissionScreenEvent;

import dealmodel.BoardDetails;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.account.AccountActivityItem;
import io.gong.mobileapp.model.account.AccountActivityDeserializer;
import io.gong.mobileapp.model.deals.DealBoardDetailsDeserializer;
import io.gong.mobileapp.model.libraries.LibraryCallItemDeserializer;
import io.gong.mobileapp.model.libraries.LibraryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.LongConsumer;

/**
 * Static helpers shared by the whole app: JSON, formatting, views, preferences, permissions,
 * files, network state and the device checks run at start-up.
 */
public final class AppUtils {

    /**
     * ISO-8601 with milliseconds and the device's offset, e.g. 2024-05-01T09:30:00.000+02:00.
     * SimpleDateFormat is not thread-safe; it is used from the main thread only.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);

    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    private static final long RIPPLE_DURATION_MS = 600;
    private static final float DIALOG_WIDTH_RATIO = 0.9f;

    /**
     * Places where a su binary or a superuser package is found on rooted devices.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/system/xbin/daemonsu"
    };

    private static volatile Gson gson;

    private AppUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // JSON

    /**
     * One Gson for the app, with the model deserializers and java.time.Instant as ISO-8601 text.
     */
    public static Gson getGson() {
        if (gson == null) {
            synchronized (AppUtils.class) {
                if (gson == null) {
                    gson = new GsonBuilder()
                            .registerTypeAdapter(BoardDetails.class, new DealBoardDetailsDeserializer())
                            .registerTypeAdapter(LibraryItem.class, new LibraryCallItemDeserializer())
                            .registerTypeAdapter(AccountActivityItem.class, new AccountActivityDeserializer())
                            .registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe())
                            .create();
                }
            }
        }
        return gson;
    }

    public static <T> T parseJsonClass(String json, Class<T> clazz) {
        return getGson().fromJson(json, clazz);
    }

    public static <T> T parseJsonType(String json, TypeToken<T> token) {
        return getGson().fromJson(json, token.getType());
    }

    public static JsonObject parseJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static String toJson(Object value) {
        return getGson().toJson(value);
    }

    /**
     * The query of the uri as a JSON object of strings; a repeated name keeps its first value.
     */
    public static String uriToJson(Uri uri) {
        JsonObject json = new JsonObject();
        for (String name : uri.getQueryParameterNames()) {
            json.addProperty(name, uri.getQueryParameter(name));
        }
        return json.toString();
    }

    /**
     * Reads an ISO-8601 instant, or a number of epoch milliseconds; writes ISO-8601.
     */
    private static final class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) {
                return Instant.ofEpochMilli(in.nextLong());
            }
            return Instant.parse(in.nextString());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Text and formatting

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    /**
     * Joins the non-empty parts with the separator: ("a", "", ", ") gives "a".
     */
    public static String joinNonEmpty(String first, String second, String separator) {
        List<String> parts = new ArrayList<>(2);
        if (!TextUtils.isEmpty(first)) {
            parts.add(first);
        }
        if (!TextUtils.isEmpty(second)) {
            parts.add(second);
        }
        return TextUtils.join(separator, parts);
    }

    /**
     * Case-insensitive indexOf that compares character by character, so the index is one of the
     * text itself (upper-casing the whole text can lengthen it: "ß" becomes "SS").
     */
    public static int indexOfIgnoreCase(String text, String query, int from) {
        for (int j = from; j + query.length() <= text.length(); j++) {
            if (text.regionMatches(true, j, query, 0, query.length())) {
                return j;
            }
        }
        return -1;
    }

    /**
     * An amount sent as text, formatted with the company's currency format. Text that is not a
     * number is returned as it is.
     */
    public static String formatAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return amount;
        }
        try {
            double value = Double.parseDouble(amount);
            return AppModel.getInstance().getCompanySettings().getCurrencyFormat().format(value);
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * A length of time for labels: "1h 5m", "12m" or "40s".
     */
    public static String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return seconds + "s";
        }
    }

    /**
     * A position or length as a clock: "MM:SS", or "H:MM:SS" from one hour on.
     */
    public static String formatElapsedTime(long millis) {
        return DateUtils.formatElapsedTime(Math.max(0, millis / 1000));
    }

    public static String getRelativeTime(Context context, Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    // ---------------------------------------------------------------------------------------
    // Sizes and drawables

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * The tinted drawable with a square intrinsic size of sizePx, for use as a compound drawable.
     */
    public static Drawable getOffsetDrawable(Context context, int drawableRes, int colorRes, int sizePx) {
        LayerDrawable layer = new LayerDrawable(new Drawable[]{getTintedDrawable(context, drawableRes, colorRes)});
        layer.setLayerSize(0, sizePx, sizePx);
        return layer;
    }

    // ---------------------------------------------------------------------------------------
    // Views and windows

    public static void setKeyboardVisible(View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (visible) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * For activities shown as dialogs: nine tenths of the screen wide.
     */
    public static void setDialogWidth(Activity activity) {
        int width = (int) (getScreenWidth(activity) * DIALOG_WIDTH_RATIO);
        activity.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static void scaleView(View view, float from, float to, long durationMs) {
        Animation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(durationMs);
        view.startAnimation(animation);
    }

    /**
     * Fades out and in again, each way taking durationMs, until cleared.
     */
    public static Animation createBlinkAnimation(int durationMs) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(durationMs);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    public static void disableViewTemporarily(View view, long durationMs) {
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), durationMs);
    }

    /**
     * Shows the pressed state (the ripple) of the view from its centre for a moment.
     */
    public static void activateRippleDefault(View view) {
        Drawable background = view.getBackground();
        if (background != null) {
            background.setHotspot(view.getWidth() / 2f, view.getHeight() / 2f);
        }
        view.setPressed(true);
        view.postDelayed(() -> view.setPressed(false), RIPPLE_DURATION_MS);
    }

    public static void showNetworkErrorToast(Context context) {
        Toast.makeText(context, R.string.network_error_message, Toast.LENGTH_LONG).show();
    }

    /**
     * A dialog with one OK button; the tap is reported with the feature's name, and the activity
     * finishes after it when finishOnDismiss is set.
     */
    public static void showAlertDialog(Activity activity, int titleRes, int messageRes, String featureName, boolean finishOnDismiss) {
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    AnalyticsManager.getInstance().trackEventWithTwoParams(PermissionScreenEvent.ALERT_DIALOG_BUTTON,
                            PermissionProperty.FEATURE_NAME, featureName, PermissionProperty.BUTTON_VALUE, "ok");
                    dialog.dismiss();
                    if (finishOnDismiss) {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void showNoPermissionDialog(Activity activity, int titleRes, int messageRes, String featureName, boolean finishOnDismiss) {
        showAlertDialog(activity, titleRes, messageRes, featureName, finishOnDismiss);
    }

    // ---------------------------------------------------------------------------------------
    // Intents

    public static void openUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            AppLog.error("No activity to open " + uri);
        }
    }

    public static void openUrlString(Context context, String url) {
        openUri(context, Uri.parse(url));
    }

    /**
     * Opens the url in the browser; newTask starts it in a task of its own.
     */
    public static void openCustomTabUrl(Context context, String url, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error("No browser to open " + url);
        }
    }

    public static void openCustomTabUrl(Context context, String url) {
        openCustomTabUrl(context, url, true);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------
    // Preferences and permissions (default shared preferences, as the settings screens use)

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Records that the permission has been asked for, so a later denial without rationale can be
     * told apart from a first request.
     */
    public static void setPreferenceFlag(Context context, String permission) {
        setBooleanPreference(context, permission, true);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Context context, String permission) {
        return isPermissionGranted(context, permission);
    }

    /**
     * Asked before, still denied, and the system no longer shows a rationale ("don't ask again").
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        return getBooleanPreference(activity, permission, false)
                && !isPermissionGranted(activity, permission)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    // ---------------------------------------------------------------------------------------
    // App and device

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Own package not found", e);
        }
    }

    public static long getAppVersionCode(Context context) {
        return PackageInfoCompat.getLongVersionCode(getPackageInfo(context));
    }

    public static String getAppVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * The version name up to its first suffix: "2.14.1" for "2.14.1-debug" or "2.14.1 (380)".
     */
    public static String getVersionBase(Context context) {
        String versionName = getAppVersionName(context);
        if (versionName == null) {
            return "";
        }
        int end = 0;
        while (end < versionName.length()
                && (Character.isDigit(versionName.charAt(end)) || versionName.charAt(end) == '.')) {
            end++;
        }
        return end > 0 ? versionName.substring(0, end) : versionName;
    }

    public static String getVersionBuild(Context context) {
        return String.valueOf(getAppVersionCode(context));
    }

    /**
     * Describes the device and the app, e.g. "Google Pixel 7; Android 14; app 2.14.1 (380)".
     */
    public static String getUserAgent(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + "; app " + getAppVersionName(context) + " (" + getAppVersionCode(context) + ")";
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Current media volume as a fraction of its maximum; 0 when muted.
     */
    public static float getVolumeRatio(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max > 0 ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max : 0f;
    }

    public static void createNotificationChannel(Context context, int channelIdRes, int channelNameRes, String description) {
        NotificationChannel channel = new NotificationChannel(context.getString(channelIdRes),
                context.getString(channelNameRes), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    public static boolean checkPlayServices(Activity activity) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            AppLog.warn("Google Play services unavailable: " + GoogleApiAvailability.getInstance().getErrorString(result));
            return false;
        }
        return true;
    }

    /**
     * A screen lock (PIN, pattern, password) or a locked SIM is set up.
     */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk_gphone")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    private static List<String> findSuFiles() {
        List<String> found = new ArrayList<>();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                found.add(path);
            }
        }
        return found;
    }

    private static boolean hasTestKeys() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /**
     * Any sign of root: a su binary or superuser package, or a build signed with test keys.
     */
    public static boolean isRootDetected(Context context) {
        return !findSuFiles().isEmpty() || hasTestKeys();
    }

    public static void logRootDetection(Context context) {
        AppLog.warn("Root indicators: su files = " + findSuFiles() + ", test-keys = " + hasTestKeys()
                + ", build tags = " + Build.TAGS);
    }

    /**
     * Passes when root was flagged by build properties only (test keys) and no su binary or
     * superuser package is present.
     */
    public static boolean passesRootCheck(Context context) {
        return findSuFiles().isEmpty();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---------------------------------------------------------------------------------------
    // Files and threads

    /**
     * A file under the app's files directory, in the given sub-directory, which is created.
     */
    public static File getAudioFile(Context context, String fileName, String directoryName) {
        File directory = new File(context.getFilesDir(), directoryName);
        if (!directory.exists() && !directory.mkdirs()) {
            AppLog.error("Failed to create directory " + directory);
        }
        return new File(directory, fileName);
    }

    /**
     * Copies the file into the directory under the same name and returns the copy.
     */
    public static File copyFile(String srcPath, String dstDirectory) throws IOException {
        File src = new File(srcPath);
        File dst = prepareDestination(src, dstDirectory);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out, null);
        }
        return dst;
    }

    /**
     * Opens both files here (failures throw at once), then copies on the executor. The listener
     * gets the number of bytes copied so far after each block, the last call carrying the file's
     * full length.
     */
    public static void copyFile(String srcPath, String dstDirectory, Executor executor, LongConsumer listener) throws IOException {
        File src = new File(srcPath);
        File dst = prepareDestination(src, dstDirectory);
        InputStream in = new FileInputStream(src);
        OutputStream out;
        try {
            out = new FileOutputStream(dst);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        executor.execute(() -> {
            try (InputStream input = in; OutputStream output = out) {
                copy(input, output, listener);
            } catch (IOException e) {
                AppLog.error("Failed to copy " + src + " to " + dst);
                AppLog.logException(e);
            }
        });
    }

    private static File prepareDestination(File src, String dstDirectory) throws IOException {
        File directory = new File(dstDirectory);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Failed to create directory " + directory);
        }
        return new File(directory, src.getName());
    }

    private static void copy(InputStream in, OutputStream out, LongConsumer listener) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long copied = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            copied += read;
            if (listener != null) {
                listener.accept(copied);
            }
        }
        out.flush();
    }

    /**
     * Blocks on the object's monitor until notifyMonitor is called on it, or the timeout passes
     * (0 waits without a timeout).
     */
    public static void waitWithTimeout(Object monitor, long timeoutMs) {
        synchronized (monitor) {
            try {
                monitor.wait(timeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void notifyMonitor(Object monitor) {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }
}
