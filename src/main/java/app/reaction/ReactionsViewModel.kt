/*
 * Holds reactions keyed by emoji and publishes the users of the selected one through
 * reactionsLiveData.
 */
package app.reaction

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ReactionsViewModel(var reactions: Map<String, List<ReactingUser>>, selectedReaction: String) : ViewModel() {

    var reactionsLiveData: MutableLiveData<List<ReactingUser>> = MutableLiveData()

    var selectedReaction: String = selectedReaction

    init {
        reactionsLiveData.value = reactions[selectedReaction]
    }

    fun selectReaction(reaction: String) {

        // An emoji absent from the map publishes null.
        reactionsLiveData.value = reactions[reaction]

        selectedReaction = reaction
    }
}
