package app.review

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.ApiCallback
import app.network.CachedResult
import app.scorecard.AnsweredScorecard
import app.scorecard.CallSpeaker
import app.scorecard.CallSpeakerAnsweredScorecards
import app.scorecard.deepCopy
import app.server.api.ServerApi
import app.util.AppLog
import com.android.volley.VolleyError
import java.util.UUID

/**
 * The scorecards screen's state, shared by its fragments from the activity: the call's speakers
 * with their answered scorecards, the scorecard being viewed or answered, and posting it.
 */
class ChatPanelViewModel(val callId: Long, private val canFill: Boolean) : ViewModel() {

    enum class LoadState { LOADING, SHOW_DATA, NO_DATA, ERROR }

    private val scorecardsLiveData = MutableLiveData<List<AnsweredScorecard>>()
    private val viewStateLiveData = MutableLiveData<LoadState>()
    private val visibilityTypeMutable = MutableLiveData<AnsweredScorecard.VisibilityType>()
    private val scoreActionEnabledLiveData = MutableLiveData(false)

    /** The answered scorecards of every speaker, grouped by speaker. */
    val scorecards: LiveData<List<AnsweredScorecard>> = scorecardsLiveData
    val viewState: LiveData<LoadState> = viewStateLiveData
    val visibilityTypeLiveData: LiveData<AnsweredScorecard.VisibilityType> = visibilityTypeMutable

    /** The call's speakers, as of the last load. */
    var speakers: List<CallSpeaker> = emptyList()
        private set

    private var selectedOriginal: AnsweredScorecard? = null

    /** The scorecard on screen: a copy of the selected one, which answering and editing change. */
    lateinit var answeredScorecard: AnsweredScorecard
        private set

    var isEditing = false

    var visibilityType: AnsweredScorecard.VisibilityType
        get() = answeredScorecard.visibilityType
        set(value) {
            answeredScorecard.visibilityType = value
            visibilityTypeMutable.value = value
        }

    fun load() {
        viewStateLiveData.value = LoadState.LOADING
        val callback = object : ApiCallback<CachedResult<List<CallSpeakerAnsweredScorecards>>>() {
            override fun onSuccess(result: CachedResult<List<CallSpeakerAnsweredScorecards>>, cached: Boolean) {
                speakers = result.value.map { it.speaker }
                val answered = result.value.flatMap { it.answeredScorecards }
                scorecardsLiveData.value = answered
                viewStateLiveData.value = if (answered.isEmpty()) LoadState.NO_DATA else LoadState.SHOW_DATA
            }

            override fun onError(error: VolleyError?, cachedResultDelivered: Boolean, isAuthError: Boolean) {
                AppLog.error("Failed to load the call's scorecards: $error")
                if (!cachedResultDelivered) viewStateLiveData.value = LoadState.ERROR
            }
        }
        ServerApi.getInstance().getSpeakerScorecards(callId, callback, callback)
    }

    fun canAnswer(): Boolean = canFill

    fun setScoreActionEnabled(enabled: Boolean) {
        scoreActionEnabledLiveData.value = enabled
    }

    fun selectScorecard(scorecard: AnsweredScorecard) {
        selectedOriginal = scorecard.deepCopy()
        answeredScorecard = scorecard
        isEditing = false
    }

    /** Drops the answers given since the scorecard was selected. */
    fun discardEdits() {
        selectedOriginal?.let { answeredScorecard = it.deepCopy() }
        isEditing = false
    }

    fun markSubmitting() {
        isEditing = false
        viewStateLiveData.value = LoadState.LOADING
    }

    /** Queues the post of the scorecard and hands the id of the queued work to onQueued. */
    fun submit(scorecard: AnsweredScorecard, onQueued: (UUID) -> Unit) {
        val request = ServerApi.getInstance().postCallScorecard(scorecard)
        onQueued(request.id)
    }

    /** The posted answers are read back with the rest. */
    fun onSubmitSucceeded() {
        load()
    }
}
