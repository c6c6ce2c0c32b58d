/*
 * Runs the first sign-in step, where the user either types an email or taps one of three SSO image
 * buttons. Tapping Continue saves the email as the last used one and asks ServerApi which login
 * methods it allows. A usable answer navigates to SignInMoreOptionsFragment with the email and
 * those methods. A failure shows a field error, a network toast or a maintenance dialog instead.
 * setLoading both drives the LoadingView progress indicator and disables every button while a
 * request runs, and onViewCreated must assign the lateinit views before any of this runs.
 */
package io.gong.mobileapp.screens.login

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.server.api.ServerApi
import auth.LoginMethods
import auth.SsoLoginRequest
import auth.SsoLoginRequest.LoginProvider
import com.android.volley.VolleyError
import io.gong.mobileapp.R
import app.login.LoadingView
import app.login.LoginRequestListener
import app.nav.findNavController
import app.network.ActivityErrorListener
import app.network.ApiCallback
import app.network.CachedResult
import text.StringUtils
import app.util.AppLog
import app.util.AppUtils
import app.util.PreferencesCache
import java.net.HttpURLConnection

/**
 * A simple [Fragment] subclass.
 */
class SignInFragment : Fragment(), LoadingView {

    /**
     * Assigned in onViewCreated; every helper below reads these directly, so none may run before
     * that.
     */
    private lateinit var mEmailInput: EditText
    private lateinit var mContinueButton: Button
    override lateinit var progressBar: ProgressBar

    /**
     * Returns quietly when there is no view, that is, before onCreateView or after the view is
     * destroyed. Enabling does not turn Continue on blindly but re-checks the email, so text such
     * as "abc" leaves it disabled.
     */
    private fun setSsoButtonsEnabled(enabled: Boolean) {
        val v = view ?: return
        v.findViewById<ImageButton>(R.id.google_sso_button)?.isEnabled = enabled
        v.findViewById<ImageButton>(R.id.salesforce_sso_button)?.isEnabled = enabled
        v.findViewById<ImageButton>(R.id.microsoft_sso_button)?.isEnabled = enabled

        if (enabled) {
            updateContinueButton()
        } else {
            mContinueButton.isEnabled = false
        }
    }

    /**
     * Continue is enabled only when the current text passes isValidEmail; null text counts as
     * invalid.
     */
    private fun updateContinueButton() {
        val email = mEmailInput.text
        mContinueButton.isEnabled = if (email != null) {
            AppUtils.isValidEmail(email)
        } else {
            false
        }
    }

    private fun fetchAllowedSignInMethods(email: String) {
        // Re-checks the input even though the click handler already rejected empty text, and
        // re-enables the buttons so the user can correct it.
        if (StringUtils.isEmpty(email) || !AppUtils.isValidEmail(email)) {
            mEmailInput.error = getString(R.string.email_required)
            setSsoButtonsEnabled(true)
            return
        }

        val callback = object : ApiCallback<CachedResult<LoginMethods>>() {
            override fun onError(e: VolleyError?, cachedResultDelivered: Boolean, isAuthError: Boolean) {
                setLoading(false)
                // The request may finish after the fragment is detached; getString needs an
                // attached fragment, so late callbacks stop here.
                if (!isAdded) return
                if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                    ActivityErrorListener.showMaintenanceDialog(activity, e)
                } else {
                    // A 400 reply is shown as an unknown email domain; any other code, such as
                    // 500, only shows a generic network toast.
                    val notFound = e?.networkResponse?.statusCode == 400
                    if (notFound) {
                        mEmailInput.error = getString(R.string.unknown_email_domain)
                    } else {
                        AppUtils.showNetworkErrorToast(context)
                    }
                }
            }

            override fun onSuccess(result: CachedResult<LoginMethods>?, cached: Boolean) {
                setLoading(false)
                if (!isAdded) return
                // Stays false if the result is null, the methods are invalid, the view is gone or
                // no controller is found. Each of these falls back to the unknown-domain error.
                var navigated = false
                val methods = result?.value
                if (methods != null && methods.isValid) {
                    val args = SignInMoreOptionsFragment.createArguments(
                        email,
                        methods
                    )
                    val fragmentView = view
                    if (fragmentView != null) {
                        val controller =
                            fragmentView.findNavController()
                        if (controller != null) {
                            controller.navigate(R.id.navigate_to_signInMoreOptionsFragment, args)
                            navigated = true
                        }
                    }
                }
                if (!navigated) {
                    mEmailInput.error = getString(R.string.unknown_email_domain)
                }
            }
        }

        // Asynchronous; the outcome reaches the callback above, which clears the loading state on
        // both paths.
        ServerApi.getInstance().getAllowedLoginMethods(email, callback)
    }

    /**
     * Sends the request only while an activity is attached; with no activity, or a null request,
     * it only logs an exception.
     */
    private fun startSsoSignIn(provider: LoginProvider) {
        setLoading(true)
        val activity = activity
        val request = if (activity != null) {
            ServerApi.getInstance().requestSsoLogin(SsoLoginRequest(provider), LoginRequestListener(activity, this, provider))
        } else null
        if (request == null) {
            AppLog.logException(RuntimeException("Activity is null - can't perform SSO request"))
        }
    }


    override fun onResume() {
        super.onResume()

        // Re-enables the buttons when the screen returns, for example after an SSO attempt left
        // them disabled through setLoading(true).
        setSsoButtonsEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mEmailInput = view.findViewById<EditText>(R.id.edit_text_email)
        mContinueButton = view.findViewById<Button>(R.id.sign_in_continue_button)
        progressBar = view.findViewById<ProgressBar>(R.id.sign_in_continue_progress_bar)

        view.findViewById<ImageButton?>(R.id.google_sso_button)?.setOnClickListener { startSsoSignIn(LoginProvider.GOOGLE_APPS) }
        view.findViewById<ImageButton?>(R.id.salesforce_sso_button)?.setOnClickListener { startSsoSignIn(LoginProvider.SALESFORCE) }
        view.findViewById<ImageButton?>(R.id.microsoft_sso_button)?.setOnClickListener { startSsoSignIn(LoginProvider.OFFICE_365) }

        // Must run after the three lateinit fields are assigned. It reaches progressBar,
        // mContinueButton and mEmailInput, and reading an unassigned lateinit throws.
        setLoading(false)

        // Prefilled before the watcher is added, so the watcher does not fire for this text; the
        // setSsoButtonsEnabled call at the end sets Continue's state for it.
        mEmailInput.setText(PreferencesCache.getInstance().lastUsedEmail)
        mEmailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Updates Continue on every keystroke rather than waiting for the click.
                mContinueButton.isEnabled = AppUtils.isValidEmail(s)
            }

            override fun afterTextChanged(s: Editable) {
                // Any edit clears a previous error message.
                mEmailInput.error = null
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setAutofillHints exists only from API 26 (O), hence the version check.
            mEmailInput.setAutofillHints("emailAddress")
        }
        mContinueButton.setOnClickListener {
            // Disables everything first so a second tap cannot submit twice; the empty branch
            // re-enables.
            setSsoButtonsEnabled(false)
            val email: String = mEmailInput.text.toString()
            if (email.isEmpty()) {
                mEmailInput.error = getString(R.string.email_required)
                setSsoButtonsEnabled(true)
            } else {
                mEmailInput.error = null
                PreferencesCache.getInstance().lastUsedEmail = email
                AppUtils.setKeyboardVisible(mEmailInput, false)
                setLoading(true)
                fetchAllowedSignInMethods(email)
            }
        }

        // Runs after the prefill so Continue reflects the saved email. The earlier
        // setLoading(false) ran while the field was still empty.
        setSsoButtonsEnabled(true)
    }

    override fun setLoading(loading: Boolean) {
        super.setLoading(loading)
        // Loading and button state move together: while loading, every button is off.
        setSsoButtonsEnabled(!loading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment system attaches the view itself.
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    companion object
}
