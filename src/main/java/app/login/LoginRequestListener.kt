/*
 * Handles the result of an SSO login request. On success it saves the provider and request state
 * and opens the returned URL in a custom tab. On failure it shows an error through LoadingView and
 * reports the failure. Errors split into a 503 (maintenance dialog), auth errors, and failures
 * whose message depends on connectivity. Every path except the 503 one goes through
 * reportLoginFailure, and loading is turned off on every path.
 */
package app.login

import androidx.fragment.app.FragmentActivity
import app.analytics2.AnalyticsManager
import app.analytics2.LoginProperty
import app.analytics2.LoginScreenEvent
import app.network.ActivityErrorListener
import app.network.ApiCallback
import app.network.CachedResult
import app.util.AppLog
import app.util.AppUtils
import app.util.PreferencesCache
import auth.SsoLoginRequest.LoginProvider
import auth.SsoResponse
import com.android.volley.VolleyError
import io.gong.mobileapp.R
import java.net.HttpURLConnection

internal class LoginRequestListener(
        private val activity: FragmentActivity,
        private val actionsProvider: LoadingView,
        private val loginProvider: LoginProvider
) : ApiCallback<CachedResult<SsoResponse>>() {

    override fun onError(volleyError: VolleyError, cachedResultDelivered: Boolean, isAuthError: Boolean) {
        actionsProvider.setLoading(false)
        // statusCode comes from ApiCallback; a 503 shows the maintenance dialog and returns before
        // any error message or failure report.
        if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            ActivityErrorListener.showMaintenanceDialog(activity, volleyError)
            return
        }

        val eventName: String
        // When isAuthError is set, the unauthorized message is shown whatever the network state.
        if (isAuthError) {
            eventName = "login_unauthorized"
            actionsProvider.showError(activity.getString(R.string.login_unauthorized))
        } else {
            val errorMessage: String
            // Connectivity is checked when the error arrives, so an offline device reports
            // no_network_error rather than login_failed.
            if (AppUtils.isNetworkConnected(activity)) {
                eventName = "login_failed"
                errorMessage = activity.getString(R.string.login_failed)
            } else {
                eventName = "no_network_error"
                errorMessage = activity.getString(R.string.no_network_error)
            }

            actionsProvider.showError(errorMessage)
        }

        reportLoginFailure(eventName)
    }

    override fun onSuccess(response: CachedResult<SsoResponse>, cached: Boolean) {
        val loginValue = response.value
        // The !! requires response.value to be non-null and throws otherwise; a null error field
        // means the server accepted the request.
        if (loginValue!!.error == null) {
            val prefs = PreferencesCache.getInstance()
            prefs.setSsoLoginProvider(loginProvider.name)
            // The provider name and state are stored before the custom tab opens, so both are
            // already saved when the browser flow starts.
            prefs.setSsoLoginRequestState(loginValue.state)
            AnalyticsManager.getInstance().trackEvent(LoginScreenEvent.SSO_REQUEST_SUCCESS)
            AppUtils.openCustomTabUrl(activity, loginValue.url, false)
        } else {
            // Dots become underscores to form a resource name; for example, an error
            // "auth.expired" looks up the string auth_expired. The same formatted code is reported
            // as the failure reason.
            val errorFormatted = loginValue.error.replace('.', '_')
            // Server error codes map to string resources of the same name
            val resourceId = activity.getResources().getIdentifier(
                    errorFormatted, "string", activity.getPackageName()
            )
            // getIdentifier returns 0 when no string has that name, so unknown codes fall back to
            // the fixed message.
            actionsProvider.showError(
                    if (resourceId == 0) "Unknown error from server" else activity.getString(resourceId)
            )
            reportLoginFailure(errorFormatted)
        }

        actionsProvider.setLoading(false)
    }

    private fun reportLoginFailure(reason: String) {
        // The Throwable is created only to carry the reason into the log and is never thrown.
        AppLog.logException(Throwable(reason))
        AnalyticsManager.getInstance().trackEventWithParam(
                LoginScreenEvent.SSO_REQUEST_FAILED, LoginProperty.LOGIN_FAILURE_REASON, reason
        )
    }
}
