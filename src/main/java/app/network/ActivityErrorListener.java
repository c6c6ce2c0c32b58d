/*
 * Turns failed API responses for a screen into UI reactions. A 503 shows one blocking maintenance
 * dialog, an auth error opens sign-in, and every other error goes to the subclass's handleError.
 * The dialog text comes from string resources, replaced by a title and message from a JSON error
 * body when present, plus a local retry time from the retry-after header. A static flag shared by
 * all instances keeps a second dialog from stacking until the first one's OK button is pressed.
 */
package app.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import app.util.AppLog;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.login.SignInActivity;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public abstract class ActivityErrorListener<T> extends ApiCallback<T> {

    /**
     * Shared by every listener and activity; it is set just before the dialog is shown and cleared
     * only by the OK handler, so at most one maintenance dialog is up app-wide.
     */
    private static boolean dialogShowing = false;

    /**
     * Held weakly so a pending request does not keep a finished screen alive; each use checks for
     * null and skips the UI step when the activity is gone.
     */
    private WeakReference<Activity> activityRef;

    public ActivityErrorListener(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * OK closes the whole task, not only the dialog, and the dialog offers no other way out
     * because it is not cancelable.
     */
    private static void onDialogDismissed(Activity activity, DialogInterface dialog, int which) {
        activity.finishAndRemoveTask();
        dialogShowing = false;
    }

    public static synchronized void showMaintenanceDialog(Activity activity, VolleyError volleyError) {
        if (dialogShowing) {
            return;
        }

        String title = activity.getString(R.string.default_maintenance_dialog_title);
        String message = activity.getString(R.string.default_maintenance_dialog_message);
        String retryDate = "";

        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            String data = new String(volleyError.networkResponse.data);
            try {
                // The message key is read only when a title key exists, so a body like
                // {"message":"x"} keeps both defaults; a non-object body throws
                // IllegalStateException, which is caught below.
                JsonObject asJsonObject = JsonParser.parseString(data).getAsJsonObject();
                if (asJsonObject.has("title")) {
                    String str = asJsonObject.get("title").getAsString();
                    if (!TextUtils.isEmpty(str)) {
                        title = str;
                    }

                    if (asJsonObject.has("message")) {
                        str = asJsonObject.get("message").getAsString();
                        if (!TextUtils.isEmpty(str)) {
                            message = str;
                        }
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLog.error("Failed to parse server response as json: " + data);
            }

            // The header must be an ISO date-time carrying an offset or zone, which is shifted to
            // the device zone and formatted as full date plus short time; a plain seconds value
            // such as 120 fails to parse, is logged, and leaves the retry text empty.
            String retryAfter = volleyError.networkResponse.headers.get("retry-after");
            if (retryAfter != null) {
                try {
                    retryDate = ZonedDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(retryAfter))
                            .withZoneSameInstant(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.SHORT));
                } catch (DateTimeException e) {
                    AppLog.logException(new RuntimeException("Failed to parse 'retry-after' header: " + retryAfter, e));
                }
            }

        }

        View maintenanceView = activity.getLayoutInflater().inflate(R.layout.dialog_maintenance, null);

        ((TextView) maintenanceView.findViewById(R.id.titleText)).setText(title);
        ((TextView) maintenanceView.findViewById(R.id.messageText)).setText(message);
        ((TextView) maintenanceView.findViewById(R.id.retryDateText)).setText(retryDate);

        dialogShowing = true;
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setView(maintenanceView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> onDialogDismissed(activity, dialog, which))
                .show();
    }

    @Override
    protected void onError(VolleyError volleyError, boolean cachedResultDelivered, boolean isAuthError) {
        // This check does not return, so after the dialog is shown the auth or handleError branch
        // below still runs for the same error.
        if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            Activity activity = activityRef.get();
            if (activity != null) {
                showMaintenanceDialog(activity, volleyError);
            }
        }
        if (isAuthError) {
            Activity activity = activityRef.get();
            if (activity != null) {
                SignInActivity.launch(activity);
            }
        } else {
            handleError(volleyError, cachedResultDelivered);
        }
    }

    protected abstract void handleError(VolleyError volleyError, boolean cachedResultDelivered);

}
