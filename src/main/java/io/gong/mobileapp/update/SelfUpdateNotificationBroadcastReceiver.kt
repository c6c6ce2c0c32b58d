/*
 * Listens for the self-update notification's dismiss broadcast, logging it and sending one
 * analytics event; broadcasts with any other action do nothing.
 */
package io.gong.mobileapp.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.analytics2.AnalyticsManager
import app.analytics2.SelfUpdateEvent
import app.util.AppLog
import update.SelfUpdateManager

class SelfUpdateNotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent makes the safe call yield null, so the check fails and nothing is
        // recorded.
        if (intent?.action == SelfUpdateManager.actionNotificationDismissed) {
            AppLog.debug("User dismissed self-update notification")
            AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_NOTIFICATION_DISMISSED)
        }
    }
}
