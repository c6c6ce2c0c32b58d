/*
 * Decides when the NPS survey may be shown and keeps the next prompt date in PreferencesCache.
 * register loads the persisted flag and listens for a local trigger broadcast that sets it.
 * isPromptDue needs that flag, a non-internal user and a stored date that has already passed. Once
 * the caller reports the survey as shown, the date moves 120 days ahead, while ask later moves it
 * only 7 days.
 */
package app.feedback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.server.api.ServerApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.styleable.Broadcasts
import io.gong.mobileapp.AppModel
import io.gong.mobileapp.GongApplication
import app.util.AppLog
import app.util.PreferencesCache
import java.util.Calendar

object NpsScheduler {

    private var optedOut = false

    private fun scheduleNextDate(shortDelay: Boolean = false) {
        val next = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, if (shortDelay) 7 else 120) } // ~4 months.
        PreferencesCache.getInstance().npsNextDate = next.time
        AppLog.debug("Scheduled next NPS date '${next.time}'.")
    }

    private fun persistOptOut(optOut: Boolean) {
        optedOut = optOut
        PreferencesCache.getInstance().isNpsUserListenedToCall = optOut
    }

    private fun isPromptDue(): Boolean {
        if (AppModel.getInstance().getUser()?.isInternalCompany == true) return false
        // No prompt is due until the trigger broadcast has set the flag, either in this session or
        // in an earlier one that register reloads.
        if (!optedOut) return false

        val cache = PreferencesCache.getInstance()
        val nextNpsDate = cache.npsNextDate
        if (nextNpsDate == null) {
            // The first check with no stored date only seeds a date 7 days out, so the earliest
            // prompt comes on a later check.
            cache.npsNextDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 7) }.time
            return false
        }

        val now = Calendar.getInstance().time
        return now.after(nextNpsDate)
    }

    fun checkPromptDue(callback: (Boolean) -> Boolean) {
        // The callback receives whether the prompt is due and returns whether it acted on that.
        // Only true pushes the date to the 120-day delay.
        if (callback(isPromptDue())) {
            scheduleNextDate()
        }
    }

    fun register() {
        if (AppModel.getInstance().getUser()?.isInternalCompany == true) return
        persistOptOut(PreferencesCache.getInstance().isNpsUserListenedToCall)
        LocalBroadcastManager.getInstance(GongApplication.getContext()).registerReceiver(
            actionReceiver,
            IntentFilter(Broadcasts.NPS_TRIGGER_ACTION),
        )
    }

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Broadcasts.NPS_TRIGGER_ACTION) {
                persistOptOut(true)
                LocalBroadcastManager.getInstance(GongApplication.getContext()).unregisterReceiver(this)
            }
        }
    }

    fun scheduleNextPrompt(askLater: Boolean) = scheduleNextDate(askLater)

    fun recordResponse(score: Int, comment: String?) {
        ServerApi.getInstance().submitFeedbackNps(score, comment?.trim()?.takeIf { it.isNotBlank() })
    }
}
