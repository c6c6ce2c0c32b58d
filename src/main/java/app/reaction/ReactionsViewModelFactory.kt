/*
 * Creates a ReactionsViewModel from the given reactions and selection for any requested class,
 * cast unchecked to T.
 */
package app.reaction

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ReactionsViewModelFactory(private val reactions: Map<String, List<ReactingUser>>, private val selectedReaction: String) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ReactionsViewModel(reactions, selectedReaction) as T
    }
}
