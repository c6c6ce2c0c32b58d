/*
 * Implementers supply a progress bar and get default behaviour for error toasts and for showing or
 * hiding that bar.
 */
package app.login

import android.view.View
import android.widget.ProgressBar
import app.util.showToastText

interface LoadingView {
    val progressBar: ProgressBar

    fun showError(errorMessage: String) {
        progressBar.context.showToastText(errorMessage)
    }

    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
