/*
 * Keeps the data of one call screen, identified by the call id given at construction, and
 * publishes call details, comments and errors as LiveData. Both loads go through ServerApi's
 * cached requests, whose callbacks can report a cached value as well as a server value. Each
 * success clears the published error, and each failure publishes an ErrorState. Call details are
 * fetched only on the first getCallDetails call, with speakers sorted before publishing. Comments
 * are refetched on every getComments or loadComments call.
 */
package io.gong.mobileapp.screens.call;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.VolleyError;

import app.network.ApiCallback;
import app.network.CachedResult;
import app.network.ErrorUtils;
import app.server.api.ServerApi;
import app.util.AppLog;

import zalreto.CallDetails;
import zalreto.CommentsAndChatMessages;
import zalreto.Speaker;

import java.util.Collections;
import java.util.Comparator;

public class CallViewModel extends ViewModel {

    private final long callId;
    private MutableLiveData<CallDetails> callLiveData;
    private MutableLiveData<CommentsAndChatMessages> commentsLiveData;
    /**
     * Created eagerly, unlike the other two, so reportError and clearError can use it before any
     * getter is called.
     */
    private MutableLiveData<ErrorState> errorLiveData = new MutableLiveData<>();

    public CallViewModel(long callId) {
        this.callId = callId;
    }

    /**
     * Resets only when an error is showing, so repeated successes do not notify error observers
     * with null each time.
     */
    private void clearError() {
        if (errorLiveData.getValue() != null) {
            errorLiveData.setValue(null);
        }
    }

    /**
     * Errors after a cached result was delivered are not logged as exceptions, but they still
     * publish an error state to observers.
     */
    private void reportError(@NonNull VolleyError error, @NonNull String errorMsg, boolean cachedResultDelivered) {
        // The original VolleyError is kept as the cause of the logged exception.
        if (!cachedResultDelivered) {
            RuntimeException exception = new RuntimeException(errorMsg, error);
            AppLog.logException(exception);
        }

        errorLiveData.setValue(new ErrorState(error));
    }

    private void loadCallDetails() {
        final ApiCallback<CachedResult<CallDetails>> callback = new ApiCallback<CachedResult<CallDetails>>() {
            @Override
            protected void onSuccess(@NonNull CachedResult<CallDetails> result, boolean cached) {
                // Any success hides a previously published error before the new data is posted.
                clearError();
                final CallDetails callDetails = result.getValue();
                AppLog.debug("Got call details for call id: " + callDetails.getId()
                        + " from " + ErrorUtils.getSource(result));

                // Sorting happens before the equality check, so the incoming details carry the
                // same speaker order the stored value got when it was published.
                sortParticipants(callDetails);

                // avoid notifying the observers unless it is a change
                if (!callDetails.equals(callLiveData.getValue())) {
                    // callLiveData is non-null here, because loadCallDetails is only reached from
                    // getCallDetails right after creating it.
                    callLiveData.setValue(callDetails);
                } else {
                    AppLog.debug("Ignoring call details from server - cache is up-to-date");
                }
            }

            @Override
            public void onError(@NonNull VolleyError error, boolean cachedResultDelivered, boolean isAuthError) {
                final String errorMsg = "Failed to load call details from server: " + requestTag;
                reportError(error, errorMsg, cachedResultDelivered);
            }
        };

        ServerApi.getInstance().getCallDetailsCached(callId, callback, callback);
    }

    /**
     * Sorts the speaker list in place with Collections.sort, so getSpeakers must return a
     * modifiable list.
     */
    private void sortParticipants(@NonNull CallDetails callDetails) {
        // sort participants to be displayed as "host, internal, external"
        final String hostId = callDetails.getOwner().getId();
        Collections.sort(callDetails.getSpeakers(), new Comparator<Speaker>() {
            @Override
            public int compare(Speaker first, Speaker second) {
                // A speaker whose id equals the owner's id is moved ahead of the other speaker.
                if (first.getId().equals(hostId)) {
                    return -1;
                } else if (second.getId().equals(hostId)) {
                    return 1;
                }

                // Speakers on the same side, both internal or both external, are ranked by primary
                // flag and then by name. Otherwise internal comes before external.
                boolean sameScope = !first.isExternal() == !second.isExternal();

                if (sameScope) {
                    boolean samePrimary = first.isPrimary() == second.isPrimary();
                    if (samePrimary) {
                        // Multiplying by -1 reverses the natural order, so a speaker named "B"
                        // sorts before one named "A".
                        return first.getName().compareTo(second.getName()) * -1;
                    }

                    // Among speakers on the same side, primary ones come first.
                    return !first.isPrimary() ? 1 : -1;
                }

                return first.isExternal() ? 1 : -1;
            }
        });
    }

    /**
     * The first call creates the LiveData and starts the single load. Later calls return the same
     * instance without refetching.
     */
    public LiveData<CallDetails> getCallDetails() {
        if (callLiveData == null) {
            callLiveData = new MutableLiveData<>();
            loadCallDetails();
        }

        return callLiveData;
    }

    /**
     * Unlike getCallDetails, every call starts a new fetch, so observers may receive repeated
     * updates.
     */
    public LiveData<CommentsAndChatMessages> getComments() {
        if (commentsLiveData == null) {
            commentsLiveData = new MutableLiveData<>();
        }

        loadComments();
        return commentsLiveData;
    }

    public LiveData<ErrorState> getError() {
        if (errorLiveData == null) {
            errorLiveData = new MutableLiveData<>();
        }

        return errorLiveData;
    }

    /**
     * Public so the screen can refresh comments directly. getComments must have run first, so that
     * commentsLiveData exists when onSuccess posts into it.
     */
    public void loadComments() {
        final ApiCallback<CachedResult<CommentsAndChatMessages>> callback = new ApiCallback<CachedResult<CommentsAndChatMessages>>() {
            @Override
            protected void onSuccess(@NonNull CachedResult<CommentsAndChatMessages> result, boolean cached) {
                clearError();
                CommentsAndChatMessages commentsAndChatMsgs = result.getValue();
                AppLog.debug("Got " + commentsAndChatMsgs.getComments().size() + " comments and "
                        + commentsAndChatMsgs.getChatMessages().size() + " chat messages from "
                        + ErrorUtils.getSource(result));

                // Comments are published on every success, even when unchanged, unlike call
                // details.
                commentsLiveData.setValue(commentsAndChatMsgs);
            }

            @Override
            protected void onError(@NonNull VolleyError error, boolean cachedResultDelivered, boolean isAuthError) {
                final String errorMsg = "Failed to load call comments from server: " + requestTag;
                reportError(error, errorMsg, cachedResultDelivered);
            }
        };

        ServerApi.getInstance().getCallCommentsCached(callId, callback, callback);
    }

    /**
     * Wraps the VolleyError so observers receive a single value type. A null value on
     * errorLiveData means there is no current error.
     */
    static class ErrorState {

        private VolleyError error;

        public ErrorState(@NonNull VolleyError error) {
            this.error = error;
        }

        public VolleyError getError() {
            return error;
        }
    }
}
