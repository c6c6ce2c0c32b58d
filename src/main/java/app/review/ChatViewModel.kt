/*
 * Fetches the scorecards for one call and user and publishes them through two LiveData fields.
 * Each load first sets LOADING, then the callback sets NO_DATA, or the list followed by SHOW_DATA,
 * or ERROR. Observers of loadState can therefore read messages as soon as SHOW_DATA arrives.
 */
package app.review

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.ApiCallback
import app.network.CachedResult
import app.scorecard.AnsweredScorecard
import app.server.api.ServerApi
import app.util.AppLog
import com.android.volley.VolleyError

class ChatViewModel : ViewModel() {
    val loadState = MutableLiveData<ChatPanelViewModel.LoadState>()
    val messages = MutableLiveData<List<AnsweredScorecard>>()

    fun loadMessages(callId: Long, userId: Long) {
        loadState.value = ChatPanelViewModel.LoadState.LOADING
        val callback: ApiCallback<CachedResult<List<AnsweredScorecard>>> =
            object : ApiCallback<CachedResult<List<AnsweredScorecard>>>() {
                override fun onSuccess(
                    response: CachedResult<List<AnsweredScorecard>>, wasCached: Boolean
                ) {
                    AppLog.debug(response.toString())
                    // An empty result leaves messages untouched, so it still holds any list from
                    // an earlier load.
                    if (response.value.isEmpty()) {
                        loadState.value = ChatPanelViewModel.LoadState.NO_DATA
                        AppLog.debug("show empty state")
                    } else {
                        // The list is set before the state so a SHOW_DATA observer never reads a
                        // stale or missing list.
                        messages.value = response.value
                        loadState.value = ChatPanelViewModel.LoadState.SHOW_DATA
                    }
                }

                override fun onError(error: VolleyError?, cachedResultDelivered: Boolean, isAuthError: Boolean) {
                    // An error after cached data was shown keeps that data on screen.
                    if (!cachedResultDelivered) loadState.value = ChatPanelViewModel.LoadState.ERROR
                    AppLog.debug(error.toString())
                }
            }
        ServerApi.getInstance().getCallScorecards(callId, userId, callback, callback)
    }
}
