/*
 * Builds ChatPanelViewModel instances with a call id and live flag, which a no-argument
 * constructor factory cannot supply.
 */
package app.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatPanelViewModelFactory(
    private val callId: Long,
    private val isLive: Boolean
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ChatPanelViewModel(callId, isLive) as T
    }
}
