/*
 * Broadcast receiver that passes the continue_playing_in_background intent to AudioPlayerService
 * to start playback. Any other action is ignored.
 */
package io.gong.mobileapp.screens.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "continue_playing_in_background" -> {
                AudioPlayerService.startPlaybackFromIntent(intent)
            }
        }
    }

    companion object {

    }
}
