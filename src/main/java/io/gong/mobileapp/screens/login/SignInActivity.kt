/*
 * Shows the sign-in layout and records the screen view. Other screens return here through launch,
 * which starts it as the root of a fresh task.
 */
package io.gong.mobileapp.screens.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.analytics2.AnalyticsManager
import app.util.AppLog
import io.gong.mobileapp.R

class SignInActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_in_activity)
        AnalyticsManager.getInstance().screen(SignInActivity::class.java)
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            AppLog.debug("Opening login activity...")
            val intent = Intent(context, SignInActivity::class.java)
            // Together these flags remove every activity already in the task, so Back cannot reach
            // a signed-in screen; NEW_TASK also lets a non-activity Context start it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }
}
