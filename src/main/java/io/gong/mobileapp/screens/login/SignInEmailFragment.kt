/*
 * Password step of email sign-in. The email and an optional company subdomain come in through
 * arguments built by createArgs and are read in onCreate. onViewCreated binds the views and wires
 * the buttons. A text watcher keeps the login button enabled only while the password is not blank.
 * A login click checks the input and calls signIn, which turns on loading and calls
 * loginWithPassword. The anonymous callback turns each kind of failure into a message and an
 * analytics reason code, or opens the main screen on success.
 */
package io.gong.mobileapp.screens.login

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.analytics2.AnalyticsManager
import app.analytics2.LoginProperty
import app.analytics2.LoginScreenEvent
import app.login.LoadingView
import app.network.ActivityErrorListener
import app.network.ApiCallback
import app.network.CachedResult
import app.network.ErrorUtils
import app.server.api.ServerApi
import app.util.AppLog
import app.util.AppUtils
import auth.LoginResponse
import com.android.volley.VolleyError
import io.gong.mobileapp.R
import io.gong.mobileapp.screens.main.GongMainActivity
import java.net.HttpURLConnection

class SignInEmailFragment : Fragment(), LoadingView {
    /**
     * Required by LoadingView, whose setLoading is called around the login request.
     */
    override lateinit var progressBar: ProgressBar
    private lateinit var loginButton: Button
    private lateinit var passwordEditText: EditText

    /**
     * Both values stay null when the fragment has no arguments.
     */
    private var email: String? = null
    private var companySubdomain: String? = null

    private fun onForgotPasswordClick(v: View) {
        val value = email
        if (value != null) {
            AppUtils.openCustomTabUrl(
                activity, "https://app.vendor.example/welcome/forgot-password?emailaddress=" +
                    Uri.encode(value)
            )
        } else {
            AppUtils.openCustomTabUrl(activity, "https://app.vendor.example/welcome/forgot-password")
        }
        AnalyticsManager.getInstance().trackEvent(LoginScreenEvent.FORGOT_PASSWORD_BUTTON_TAPPED)
    }

    private fun onLoginClick(v: View) {
        // Disabling the button first blocks repeated taps; it is enabled again by
        // updateLoginButtonState on the failure path here, or when the request finishes.
        loginButton.isEnabled = false
        // Blank strings count as missing, so a password of only spaces shows the "required" error
        // and sends no request. Only blankness is checked, not the email's format.
        val email = this.email?.takeUnless { it.isBlank() }
        val password = passwordEditText.text.toString().takeUnless { it.isBlank() }
        if (email != null && password != null) {
            signIn(email, password)
        } else {
            showError(getString(R.string.email_and_password_required))
            updateLoginButtonState()
        }
    }

    private fun signIn(email: String, password: String) {
        // Loading is turned on before the request, and both callbacks turn it off once the
        // fragment is still attached.
        setLoading(true)
        ServerApi.getInstance().loginWithPassword(email, password, companySubdomain, false, object : ApiCallback<CachedResult<LoginResponse>>() {
            override fun onError(volleyError: VolleyError, cachedResultDelivered: Boolean, isAuthError: Boolean) {
                val context = context
                // A detached fragment has no context, so the error is only logged and no UI is
                // changed.
                if (context == null) {
                    AppLog.logException(RuntimeException("Context is null - can't handle error response"))
                } else {
                    setLoading(false)
                    updateLoginButtonState()
                    // A 503 opens the maintenance dialog and returns before any failure event is
                    // tracked.
                    if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        ActivityErrorListener.showMaintenanceDialog(activity, volleyError)
                        return
                    }
                    // This is the default reason; each branch below may replace it. For example, a
                    // 401 whose body parses with isWrongSignInMethod becomes
                    // "login_wrong_sign_in_method", while a 401 without a body keeps this value.
                    var expectedErrorCode = "login_wrong_email_and_password"
                    // A 401 is checked before the forbidden check. Its body, if any, decides
                    // between the wrong sign-in method and the wrong email/password message.
                    if (isAuthError) {
                        val loginResponse = responseBody?.let { LoginResponse.parse(it) }
                        if (loginResponse != null && loginResponse.isWrongSignInMethod) {
                            showError(getString(R.string.login_wrong_sign_in_method))
                            expectedErrorCode = "login_wrong_sign_in_method"
                        } else {
                            showError(getString(R.string.login_wrong_email_and_password))
                        }
                    } else if (ErrorUtils.isForbidden(volleyError)) {
                        showError(getString(R.string.login_forbidden))
                        expectedErrorCode = "login_forbidden"
                    } else {
                        showError(getString(R.string.something_wrong_title))
                        expectedErrorCode = "something_wrong_title"
                    }
                    // Every handled error except 503 records exactly one LOGIN_FAILED event, with
                    // the reason picked above.
                    AnalyticsManager.getInstance().trackEventWithParam(
                        LoginScreenEvent.LOGIN_FAILED,
                        LoginProperty.LOGIN_FAILURE_REASON,
                        expectedErrorCode
                    )
                }
            }

            override fun onSuccess(result: CachedResult<LoginResponse>?, fromCache: Boolean) {
                // The result is not inspected, so success is tracked even when the result is null.
                AnalyticsManager.getInstance().trackEvent(LoginScreenEvent.LOGIN_SUCCEEDED)
                // The main screen starts only while the fragment is attached to an activity;
                // otherwise the case is just logged.
                val parentActivity = activity
                if (parentActivity != null) {
                    GongMainActivity.start(parentActivity, true)
                } else {
                    AppLog.logException(RuntimeException("Parent activity doesn't exist - can't start app"))
                }
                setLoading(false)
                updateLoginButtonState()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            email = args.getString("email")
            companySubdomain = args.getString("companySubdomain")
        }
    }

    override fun onResume() {
        super.onResume()
        // Checks the button again when the fragment comes back into view, such as after returning
        // from the forgot-password page.
        updateLoginButtonState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.signin_email_progressBar)
        loginButton = view.findViewById(R.id.login_button)
        passwordEditText = view.findViewById(R.id.password_input)

        // The email field is optional in the layout; when it exists, it shows the email passed in.
        view.findViewById<TextView?>(R.id.edit_text_email)?.let {
            it.text = email
        }

        val forgotPasswordButton = view.findViewById<Button>(R.id.button_forgot_login_password)
        forgotPasswordButton.setOnClickListener { v: View -> onForgotPasswordClick(v) }

        loginButton.setOnClickListener { v: View -> onLoginClick(v) }

        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Uses the same rule as updateLoginButtonState, so the button follows each edit.
                loginButton.isEnabled = !s.isBlank()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        updateLoginButtonState()
    }

    private fun updateLoginButtonState() {
        val password = passwordEditText.text
        // A null or whitespace-only password keeps the button disabled.
        loginButton.isEnabled = password != null && !password.isBlank()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_in_email, container, false)
    }

    companion object {
        /**
         * The keys must match the ones onCreate reads; a null subdomain is stored as null and read
         * back as null.
         */
        fun createArgs(email: String, companySubdomain: String?): Bundle {
            val args = Bundle()
            args.putString("email", email)
            args.putString("companySubdomain", companySubdomain)
            return args
        }
    }
}
