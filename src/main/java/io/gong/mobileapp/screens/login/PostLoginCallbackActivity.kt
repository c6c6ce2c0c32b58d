/*
 * Handles the deep link that arrives after an external single sign-on and turns it into a server
 * login. onCreate shows the loading layout and binds its two views before handleIntent runs,
 * because showProviderLogo writes to them. handleIntent accepts only the "login_callback" host and
 * rebuilds the provider from the name kept in PreferencesCache. handleLoginSecret combines the
 * link's secret with the stored request state and sends the request through ServerApi.
 * LoginCallback then opens the main screen on success or goes back to sign-in on failure. Any
 * invalid step ends the activity.
 */
package io.gong.mobileapp.screens.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.analytics2.AnalyticsManager
import app.analytics2.LoginProperty
import app.analytics2.LoginScreenEvent
import app.network.ApiCallback
import app.network.CachedResult
import app.server.api.ServerApi
import app.util.AppLog
import app.util.PreferencesCache
import app.util.showToastResource
import app.util.showToastText
import auth.LoginResponse
import auth.SsoCallbackLoginRequest
import auth.SsoLoginRequest.LoginProvider
import com.android.volley.VolleyError
import io.gong.mobileapp.R
import io.gong.mobileapp.screens.main.GongMainActivity

class PostLoginCallbackActivity : AppCompatActivity() {
    private lateinit var providerLogoView: ImageView
    private lateinit var providerTextView: TextView

    /**
     * Routes the SSO login result; it keeps the provider so that a successful login can store
     * provider-specific data.
     */
    private class LoginCallback(private val provider: LoginProvider, private val activity: PostLoginCallbackActivity) : ApiCallback<CachedResult<LoginResponse>>() {
        public override fun onError(volleyError: VolleyError, cachedResultDelivered: Boolean, isAuthError: Boolean) {
            activity.showToastText("Failed to login: $errorMessage")
            AnalyticsManager.getInstance().trackEventWithParam(LoginScreenEvent.LOGIN_FAILED, LoginProperty.LOGIN_FAILURE_REASON, volleyError.message ?: errorMessage ?: "No error provided.")
            // SignInActivity.launch clears the task, so this screen is removed along with everything
            // else.
            SignInActivity.launch(activity)
        }

        override fun onSuccess(result: CachedResult<LoginResponse>?, fromCache: Boolean) {
            // A null result or null value returns with no navigation, so the loading screen stays
            // up.
            val loginResponse = result?.value
            if (loginResponse == null) {
                return
            }
            AppLog.debug("User logged in successfully")
            // Only custom SAML logins store the returned email as the last logged-in email; other
            // providers leave the stored value as it is.
            if (provider === LoginProvider.CUSTOM_SAML) {
                val preferencesCache = PreferencesCache.getInstance()
                preferencesCache.lastLoggedInEmail = loginResponse.userDetails.emailAddress
            }

            AnalyticsManager.getInstance().trackEvent(LoginScreenEvent.LOGIN_SUCCEEDED)
            GongMainActivity.start(activity, true)
        }
    }

    /**
     * Builds the callback request from the "gongLoginSecret" query parameter and the SSO request
     * state kept in preferences.
     */
    private fun handleLoginSecret(uri: Uri, provider: LoginProvider) {
        val loginSecret = uri.getQueryParameter("gongLoginSecret")
        if (loginSecret != null) {
            val ssoRequestState = PreferencesCache.getInstance().ssoLoginRequestState
            val ssoLoginRequest = SsoCallbackLoginRequest(provider, loginSecret, ssoRequestState)
            // An empty subdomain becomes null, so "?companySubdomain=" is treated the same as
            // having no parameter at all.
            val companySubdomain = uri.getQueryParameter("companySubdomain")?.takeIf { it.isNotEmpty() }
            requestSsoLogin(ssoLoginRequest, provider, companySubdomain)
        } else {
            // A link that carries an "error" parameter is expected to have no secret, so it is
            // only logged and not reported as an exception; either way the user sees a toast and
            // returns to sign-in.
            if (!uri.queryParameterNames.contains("error")) {
                AppLog.logException(RuntimeException("SSO deep-link is missing required query param - 'gongLoginSecret': $uri"))
            }
            AppLog.error("SSO deep-link is missing required query param - 'gongLoginSecret': $uri"
            )
            showToastResource(R.string.login_sso_bad_server_response, Toast.LENGTH_SHORT)
            SignInActivity.launch(this)
            finish()
        }
    }

    private fun requestSsoLogin(request: SsoCallbackLoginRequest, provider: LoginProvider, companySubdomain: String?) {
        val callback = LoginCallback(provider, this)
        ServerApi.getInstance().loginWithSso(request, companySubdomain, callback)
    }

    private fun handleIntent(intent: Intent?) {
        // A missing intent and an intent without data are handled the same way: the activity
        // finishes without a message.
        val uri = intent?.data
        if (uri == null) {
            AppLog.logException(RuntimeException("No URI present in provided intent - can't proceed with login"))
            finish()
            return
        }
        val host = uri.host
        when (host) {
            "login_callback" -> {
                val providerName = PreferencesCache.getInstance().ssoLoginProvider
                AppLog.debug("Found $providerName as provider name in PreferenceCache")
                // valueOf throws IllegalArgumentException for any name that is not an enum
                // constant, so a stale or unknown stored name becomes null here.
                val provider = try {
                    LoginProvider.valueOf(providerName)
                } catch (exception: IllegalArgumentException) {
                    null
                }
                if (provider == null) {
                    AppLog.logException(RuntimeException("Invalid provider name ($providerName) - can't proceed with login"))
                    finish()
                    return
                }
                showProviderLogo(provider)
                handleLoginSecret(uri, provider)
            }
            else -> {
                AppLog.logException(RuntimeException("Invalid host ($host) - can't proceed with login"))
                finish()
                return
            }
        }
    }

    private fun showProviderLogo(provider: LoginProvider) {
        // The when must cover every provider; the two custom providers have no logo, so the
        // layout's own image is kept for them.
        val drawableId = when (provider) {
            LoginProvider.CUSTOM_OIDC -> null
            LoginProvider.OFFICE_365 -> R.drawable.login_button_office365
            LoginProvider.GOOGLE_APPS -> R.drawable.sso_logo_google
            LoginProvider.CUSTOM_SAML -> null
            LoginProvider.SALESFORCE -> R.drawable.login_button_sf
        }
        if (drawableId != null) {
            providerLogoView.setImageResource(drawableId)
        }
        providerTextView.setText(R.string.sso_loading)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must exist before handleIntent runs; otherwise the lateinit fields would throw
        // in showProviderLogo.
        setContentView(R.layout.activity_sso_loading)
        AnalyticsManager.getInstance().screen(PostLoginCallbackActivity::class.java)
        providerLogoView = findViewById(R.id.sso_provider_logo)
        providerTextView = findViewById(R.id.sso_provider_text)
        handleIntent(intent)
    }

    companion object
}
