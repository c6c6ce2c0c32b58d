/*
 * Runs the second sign-in step for an email whose allowed login methods SignInFragment already
 * fetched. createArguments packs the email and a JSON form of the methods into the arguments, and
 * onCreate unpacks them. onViewCreated hides all six option views and then shows and wires only
 * those matching an allowed method. A click disables all options, then opens SignInEmailFragment
 * for one option or starts SSO with the mapped provider and the email. onResume enables the
 * options again.
 */
package io.gong.mobileapp.screens.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.server.api.ServerApi
import auth.LoginMethod
import auth.LoginMethods
import auth.SsoLoginRequest
import auth.SsoLoginRequest.LoginProvider
import io.gong.mobileapp.R
import app.login.LoadingView
import app.login.LoginRequestListener
import app.nav.findNavController
import app.util.AppLog
import app.util.AppUtils

/**
 * A simple [Fragment] subclass.
 */
class SignInMoreOptionsFragment : Fragment(), LoadingView, View.OnClickListener {
    /**
     * Stays null when no arguments were supplied; openEmailSignIn then does nothing.
     */
    private var email : String? = null
    private var allowedMethods: LoginMethods? = null
    override lateinit var progressBar: ProgressBar
    /**
     * All six option views; used both to hide them all at once and to enable or disable them
     * together.
     */
    private val ssoOptionIds = intArrayOf(
        R.id.more_sso_google,
        R.id.more_sso_salesforce,
        R.id.more_sso_microsoft,
        R.id.more_sso_oidc,
        R.id.more_signin_saml,
        R.id.more_signin_gong
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys must match those written by createArguments.
        arguments?.let { args ->
            email = args.getString("email")
            val allowedMethodsStr = args.getString("allowedSignInMethodsResponse")
            // A missing JSON string reaches the parser as "" rather than null.
            allowedMethods = AppUtils.parseJsonClass(allowedMethodsStr ?: "", LoginMethods::class.java)
        }
    }

    /**
     * Skips silently if the email, the view or the nav controller is missing, leaving the options
     * disabled until onResume.
     */
    private fun openEmailSignIn() {
        val email = email
        if (email != null) {
            val args = SignInEmailFragment.createArgs(email, allowedMethods?.toLoginMethods())
            val fragmentView = view
            if (fragmentView != null) {
                val controller =
                    fragmentView.findNavController()
                if (controller != null) {
                    controller.navigate(R.id.navigate_to_signInEmailFragment, args)
                }
            }
        }
    }

    private fun startSsoSignIn(provider: LoginProvider) {
        setLoading(true)
        val activity = activity
        val request = if (activity != null) {
            // Unlike SignInFragment, passes the known email along with the provider.
            ServerApi.getInstance().requestSsoLogin(SsoLoginRequest(provider, email), LoginRequestListener(activity, this, provider))
        } else null
        if (request == null) {
            AppLog.logException(RuntimeException("Activity is null - can't perform SSO request"))
        }
    }

    private fun setOptionsEnabled(enabled: Boolean) {
        val v = view ?: return
        for (id in ssoOptionIds) {
            // The nullable lookup skips ids absent from the layout.
            v.findViewById<View?>(id)?.isEnabled = enabled
        }
    }

    override fun onResume() {
        super.onResume()
        setOptionsEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned here so setLoading can reach it once the view exists.
        progressBar = view.findViewById<ProgressBar>(R.id.more_signin_progress)
        val oidcText = view.findViewById<TextView?>(R.id.more_sso_oidc_text)
        // Falls back to "OIDC" when the methods or their oidcName are null; the SAML label below
        // does the same with "SAML".
        oidcText?.text = getString(R.string.sign_in_with, allowedMethods?.oidcName ?: "OIDC")

        val samlText = view.findViewById<TextView?>(R.id.more_saml_text)
        samlText?.text = getString(R.string.sign_in_with, allowedMethods?.samlName ?: "SAML")

        // Hiding all options
        for (id in ssoOptionIds) {
            // Hide everything first, so only methods listed in the response become visible.
            view.findViewById<View?>(id)?.visibility = View.GONE
        }

        // With no methods this loop is empty and no option shows. The when has no else, so it must
        // name every LoginMethod constant to compile.
        for (signInMethod : LoginMethod in allowedMethods?.methods ?: listOf()) {
            val optionView = when (signInMethod) {
                LoginMethod.GONG -> view.findViewById<View?>(R.id.more_signin_gong)
                LoginMethod.GOOGLE -> view.findViewById<View?>(R.id.more_sso_google)
                LoginMethod.MICROSOFT -> view.findViewById<View?>(R.id.more_sso_microsoft)
                LoginMethod.SALESFORCE -> view.findViewById<View?>(R.id.more_sso_salesforce)
                LoginMethod.CUSTOM_SAML -> view.findViewById<View?>(R.id.more_signin_saml)
                LoginMethod.CUSTOM_OIDC -> view.findViewById<View?>(R.id.more_sso_oidc)
            }
            optionView?.visibility = View.VISIBLE
            optionView?.setOnClickListener(this)
        }
    }

    /**
     * Maps the clicked view's id to an action; ids not handled below, or a null view, start
     * nothing and leave the options disabled.
     */
    override fun onClick(v: View?) {
        // Disable clicking any options for now
        setOptionsEnabled(false)

        if (v != null) {
            when (v.id) {
                R.id.more_signin_gong -> {
                    openEmailSignIn()
                }
                else -> {
                    // For example, more_sso_microsoft maps to OFFICE_365; an unmapped id yields
                    // null and nothing starts.
                    val provider = when (v.id) {
                        R.id.more_sso_google -> LoginProvider.GOOGLE_APPS
                        R.id.more_sso_salesforce -> LoginProvider.SALESFORCE
                        R.id.more_sso_microsoft -> LoginProvider.OFFICE_365
                        R.id.more_signin_saml -> LoginProvider.CUSTOM_SAML
                        R.id.more_sso_oidc -> LoginProvider.CUSTOM_OIDC
                        else -> null
                    }
                    if (provider != null) {
                        startSsoSignIn(provider)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_in_more_options, container, false)
    }

    companion object {
        /**
         * Builds the arguments bundle for this fragment.
         *
         * @param email allowed email to login with
         * @param allowedMethods sign-in methods allowed for the email
         * @return The arguments bundle for SignInMoreOptionsFragment.
         */
        fun createArguments(email: String, allowedMethods: LoginMethods): Bundle {
            val args = Bundle()
            args.putString("email", email)
            // The methods are stored as a JSON string, which onCreate decodes with parseJsonClass.
            args.putString("allowedSignInMethodsResponse", AppUtils.toJson(allowedMethods))
            return args
        }
    }
}
