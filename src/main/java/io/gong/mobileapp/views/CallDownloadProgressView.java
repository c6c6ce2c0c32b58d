/*
 * A clickable view that shows a call's listen-later download state, either as an action icon or as
 * a progress bar. bindCall stores the call id and replaces any earlier WorkObserver with one that
 * watches the "download_call" work for that id. The observer's callbacks pass through small static
 * helpers into setCurrentAction, which sets what the view shows. When the work succeeds, is
 * cancelled or does not exist, the state is recomputed from whether the call's audio is stored on
 * the device. A tap is ignored during a download. Otherwise the outside listener runs, a one-time
 * onboarding dialog may appear, and the icon is switched at once without waiting for the work to
 * report.
 */
package io.gong.mobileapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

import app.util.AppLog;
import app.util.PreferencesCache;

import zalreto.MediaType;

import io.gong.mobileapp.R;

import java.util.Collections;
import java.util.List;

import storage.CallFileStorage;

import work.WorkObserver;

public class CallDownloadProgressView extends FrameLayout implements View.OnClickListener {
    private ProgressBar progressBar;
    private ImageView actionImage;
    /**
     * Stays null until bindCall runs updateActionFromState. A tap before that still reaches
     * clickListener, but it shows no dialog and changes no state.
     */
    private CallDownloadAction currentAction;
    private long callId;
    private WorkObserver downloadTask;
    /**
     * Holds the listener passed to the overridden setOnClickListener. The view registers itself as
     * the real click handler and forwards taps here from onClick.
     */
    private OnClickListener clickListener;

    public enum CallDownloadAction {
        ADD, REMOVE, IN_PROGRESS, ERROR
    }

    public CallDownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View v = inflate(getContext(), R.layout.call_download_progress, this);
        progressBar = v.findViewById(R.id.call_download_progress_bar);
        // Progress values from the worker are read against a maximum of 100, so a reported 40
        // fills 40% of the bar.
        progressBar.setMax(100);
        actionImage = v.findViewById(R.id.call_download_action);
        // This must go through super, because this class overrides setOnClickListener to only
        // store a listener. Calling the override would put this view into clickListener and
        // register no handler at all.
        super.setOnClickListener(this);
    }

    private void showListenLaterDialog() {
        // This runs from onClick before the state is switched. ADD here therefore means the user
        // has just tapped "add".
        boolean addedToListenLater = currentAction == CallDownloadAction.ADD;
        new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                .setTitle(addedToListenLater ? "Added to Listen later" : "Removed from Listen later")
                .setMessage((addedToListenLater ? "Did you know, 'listen later' calls are downloaded and available when you're off the grid!" :
                        "Removing calls from 'listen later' also removes them from your device.")).setCancelable(false)
                .setPositiveButton(R.string.got_it, (dialogInterface, which) -> {
                    AppLog.debug("User approved " + (addedToListenLater ? "add to" : "remove from") + " listen later on boarding dialog message");
                    // The dialog cannot be cancelled, so this button is the only way to close it.
                    // Setting the shown flag here stops the dialog from appearing again.
                    if (addedToListenLater) {
                        PreferencesCache.getInstance().markAddToListenLaterOnBoardingShown();
                    } else {
                        PreferencesCache.getInstance().markRemoveFromListenLaterOnBoardingShown();
                    }
                }).show();
    }

    private void confirmDialogIfNeeded() {
        if (currentAction == CallDownloadAction.ADD && !PreferencesCache.getInstance().isAddToListenLaterOnBoardingShown()) {
            showListenLaterDialog();
        }
        // Both checks are independent, but currentAction can hold only one value, so at most one
        // dialog opens for each tap.
        if (currentAction == CallDownloadAction.REMOVE && !PreferencesCache.getInstance().isRemoveFromListenLaterOnBoardingShown()) {
            showListenLaterDialog();
        }
    }

    private void setCurrentAction(CallDownloadAction currentAction) {
        this.currentAction = currentAction;
        switch (currentAction) {
            case ADD:
                // ADD, REMOVE and ERROR reset the progress to 0 and hide the bar, so the next
                // download starts from an empty bar.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                actionImage.setImageResource(R.drawable.call_action_add_to_listen_later);
                actionImage.setVisibility(View.VISIBLE);
                break;
            case REMOVE:
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                actionImage.setImageResource(R.drawable.call_action_remove_from_listen_later);
                actionImage.setVisibility(View.VISIBLE);
                break;
            case IN_PROGRESS:
                // The bar spins until the first progress value arrives. setDownloadProgress then
                // switches it to determinate.
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                actionImage.setVisibility(View.GONE);
                break;
            case ERROR:
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                actionImage.setImageResource(R.drawable.warning_black_36);
                actionImage.setVisibility(View.VISIBLE);
                break;
        }
        invalidate();
    }

    private void setDownloadFailed(String err) {
        AppLog.error("Download failed: " + err);
        setCurrentAction(CallDownloadAction.ERROR);
    }

    private void setDownloadProgress(int progress) {
        // The first progress callback takes the bar out of the spinning mode it entered in
        // IN_PROGRESS.
        progressBar.setIndeterminate(false);
        AppLog.debug("Updating progress " + progressBar.getProgress() + " --> " + progress);
        setProgressCompat(progress);
    }

    private void setProgressCompat(int progress) {
        AppLog.debug("Call(" + callId + ") Download Progress = " + progress);
        // The two-argument setProgress animates the bar from its old value to the new one.
        progressBar.setProgress(progress, true);
    }

    public void updateActionFromState() {
        // REMOVE is offered when the audio file is already stored; ADD is offered otherwise.
        setCurrentAction(CallFileStorage.isCallDownloaded(getContext(), callId, MediaType.AUDIO) ? CallDownloadAction.REMOVE : CallDownloadAction.ADD);
    }

    public void bindCall(long callId, LifecycleOwner lifecycleOwner) {
        this.callId = callId;
        // Stops the old observer, so a view rebound to another call stops receiving callbacks for
        // the previous one.
        if (downloadTask != null) {
            downloadTask.stopObserving();
        }
        // The work is matched by its name plus the call id as a string. Call 42, for example,
        // gives the params ["42"].
        List<String> params = Collections.singletonList(String.valueOf(callId));
        downloadTask = new WorkObserver(getContext(), lifecycleOwner, "download_call", params) {
            @Override
            public void onWorkSucceeded() {
                handleDownloadCompleted(CallDownloadProgressView.this);
            }

            @Override
            public void onProgress(int progress) {
                onDownloadProgressStatic(CallDownloadProgressView.this, progress);
            }

            @Override
            public void onWorkCancelled() {
                // A cancelled download is handled like a finished one: the icon is chosen again
                // from what is stored.
                handleDownloadCompleted(CallDownloadProgressView.this);
            }

            @Override
            public void onWorkStarted() {
                onDownloadStartedStatic(CallDownloadProgressView.this);
            }

            @Override
            public void onError(String err) {
                onDownloadFailedStatic(CallDownloadProgressView.this, err);
            }

            @Override
            public void onNoWork() {
                updateActionFromState();
            }
        };
        // Sets the icon from storage at once, without waiting for the observer's first callback.
        updateActionFromState();
    }

    @Override
    public void onClick(View view) {
        // Taps during a download are swallowed and the outside listener is not told.
        if (currentAction == CallDownloadAction.IN_PROGRESS) {
            return;
        }
        if (clickListener != null) {
            clickListener.onClick(this);
        }
        // Checked before the state changes, so the dialog matches the action the user tapped.
        confirmDialogIfNeeded();
        if (currentAction == CallDownloadAction.ADD || currentAction == CallDownloadAction.REMOVE) {
            // ADD becomes IN_PROGRESS at once, before the worker reports a start, and REMOVE
            // becomes ADD at once. ERROR is left as it is, though the listener was still called.
            setCurrentAction(currentAction == CallDownloadAction.ADD ? CallDownloadAction.IN_PROGRESS : CallDownloadAction.ADD);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (downloadTask != null) {
            downloadTask.stopObserving();
        }
    }

    /**
     * These static helpers let the anonymous observer reach the view's private state methods.
     */
    static void handleDownloadCompleted(CallDownloadProgressView self) {
        self.onDownloadCompleted();
    }

    static void onDownloadFailedStatic(CallDownloadProgressView self, String err) {
        self.setDownloadFailed(err);
    }

    static void onDownloadProgressStatic(CallDownloadProgressView self, int progress) {
        self.setDownloadProgress(progress);
    }

    static void onDownloadStartedStatic(CallDownloadProgressView self) {
        self.setInProgress();
    }

    private void onDownloadCompleted() {
        updateActionFromState();
    }

    private void setInProgress() {
        setCurrentAction(CallDownloadAction.IN_PROGRESS);
    }

    public CallDownloadAction getCurrentAction() {
        return currentAction;
    }

    /**
     * The overriding method stores the listener and does not register it. onClick calls it only
     * when no download is in progress.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }
}
