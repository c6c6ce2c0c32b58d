package viewmodels;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import io.gong.mobileapp.screens.call.CallViewModel;

/**
 * Builds the call screen's view model for one call id.
 */
public class CallViewModelFactory implements ViewModelProvider.Factory {
    private final long callId;

    public CallViewModelFactory(long callId) {
        this.callId = callId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted. This always builds a CallViewModel.
        return (T) new CallViewModel(callId);
    }
}
