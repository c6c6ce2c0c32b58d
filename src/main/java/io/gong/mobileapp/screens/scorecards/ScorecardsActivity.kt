/*
 * Hosts the scorecards flow. It reads a call id and a fill permission from its launch intent and
 * builds the shared ChatPanelViewModel from them. It then starts with ScorecardsMainFragment in
 * R.id.container. Fragments reach the activity by casting, push screens with showFragment and go
 * back with handleBackPress, so every screen after the first lives on the fragment back stack.
 * start writes the two extras that onCreate reads.
 */
package io.gong.mobileapp.screens.scorecards

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.review.ChatPanelViewModel
import app.review.ChatPanelViewModelFactory
import app.review.ScorecardsMainFragment
import io.gong.mobileapp.R

class ScorecardsActivity : AppCompatActivity() {
    /**
     * Stays -1 when the intent carries no call_id, because onCreate passes the current value as
     * the default.
     */
    private var callId = -1L
    private var canFillScorecard = false
    /**
     * Created lazily on first access, so the factory sees callId and canFillScorecard only if
     * onCreate has read them from the intent first; fragments get this same instance through
     * activityViewModels.
     */
    private val viewModel: ChatPanelViewModel by viewModels {
        ChatPanelViewModelFactory(callId, canFillScorecard)
    }

    // Hides the keyboard when the user touches outside the focused EditText
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            currentFocus?.let { view ->
                if (view is EditText) {
                    val outRect = Rect()
                    view.getGlobalVisibleRect(outRect)
                    if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        view.clearFocus()
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Queues one pop for each entry counted at the moment of the call. popBackStack is
     * asynchronous, so the entries are removed when the fragment manager next runs its pending
     * operations.
     */
    fun clearBackStack() {
        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * With an empty back stack this falls through to the activity's default back handling.
     */
    fun handleBackPress() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }


    fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        val tag = fragment.tag
        // replace removes whatever is in the container, and the back-stack entry lets
        // handleBackPress bring it back; the entry is named with the fragment's own tag.
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        callId = intent.getLongExtra("call_id", callId)
        canFillScorecard = intent.getBooleanExtra("can_fill_scorecard", false)
        // The model is built here, before restored fragments can ask for it without the factory.
        val modelRetained = lastNonConfigurationInstance != null
        val model = viewModel
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scorecards_activity)

        // A model kept across a configuration change is already loaded; a new one is loaded here.
        if (!modelRetained) {
            model.load()
        }

        // On recreation the fragment manager restores the fragments, so adding again would stack
        // a second fragment.
        if (savedInstanceState == null) {
            val scorecardsFragment = ScorecardsMainFragment.create()
            supportFragmentManager.beginTransaction()
                .add(R.id.container, scorecardsFragment)
                .commitNow()
        }
    }

    companion object {
        fun start(context: Context, callId: Long, canFillScorecard: Boolean) {
            val intent = Intent(context, ScorecardsActivity::class.java).apply {
                putExtra("call_id", callId)
                putExtra("can_fill_scorecard", canFillScorecard)
            }
            context.startActivity(intent)
        }
    }
}
