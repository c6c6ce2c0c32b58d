/*
 * Watches the WorkManager LiveData for a query built from tags and a unique work name, and turns
 * the first WorkInfo of each update into callbacks. These are a started notification once per run,
 * then progress, success, error or cancellation, with onNoWork when nothing matches. The observer
 * is tied to the given lifecycle owner, and stopObserving detaches it sooner.
 */
package work;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.util.AppLog;
import app.util.StateListener;

import java.util.Collections;
import java.util.List;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

/**
 * Observes the {@link WorkInfo} list for the given tags and work name and forwards its state changes
 * to the {@link StateListener} callbacks.<br>
 * Call {@link #stopObserving} when no longer needed.
 */
public abstract class WorkObserver implements StateListener {
    public static String progressKey = "DATA_KEY_DOWNLOAD_PROGRESS";
    public static String failureReasonKey = "DATA_KEY_FAILURE_REASON";

    private final LiveData<List<WorkInfo>> workInfoLiveData;
    private final Observer<List<WorkInfo>> observer;
    private final List<String> tags;
    private boolean started;

    public WorkObserver(Context context, LifecycleOwner lifecycleOwner, String workName, List<String> tags) {
        this.tags = tags;
        // The same Observer instance is kept in a field because removeObserver needs that exact
        // reference.
        observer = this::onWorkInfoListChanged;
        WorkQuery workQuery = WorkQuery.Builder.fromTags(tags).addUniqueWorkNames(Collections.singletonList(workName)).build();
        workInfoLiveData = WorkManager.getInstance(context).getWorkInfosLiveData(workQuery);
        workInfoLiveData.observe(lifecycleOwner, observer);
    }

    private void onWorkInfoChanged(WorkInfo workInfo) {
        if (workInfo == null) {
            AppLog.error("Got null workInfo for tags: " + tags);
            return;
        }
        AppLog.debug(tags + " -> " + workInfo.getId() + ": " + workInfo);

        // The first non-null update after construction, or after a terminal state, calls onWorkStarted
        // once before any other callback.
        if (!started) {
            onWorkStarted();
            started = true;
        }

        switch (workInfo.getState()) {
            case RUNNING: // in-progress
            case ENQUEUED:
            case BLOCKED:
                // A value of 0 or a missing key triggers no callback, so queued or blocked work
                // reports only once progress rises above 0.
                int progress = workInfo.getProgress().getInt(progressKey, 0);
                if (progress > 0) {
                    onProgress(progress);
                }
                break;
            case SUCCEEDED:
                // A SUCCEEDED state with a failure reason in the output data is reported as an
                // error with that reason, not as success.
                String failureReason = workInfo.getOutputData().getString(failureReasonKey);
                if (failureReason == null) {
                    onWorkSucceeded();
                } else {
                    onError(failureReason);
                }
                // Terminal states clear started so the next run triggers onWorkStarted again.
                started = false;
                break;
            case FAILED:
                // A FAILED state carries no reason here, so onError gets null.
                onError(null);
                started = false;
                break;
            case CANCELLED:
                onWorkCancelled();
                started = false;
                break;
        }
    }

    private void onWorkInfoListChanged(List<WorkInfo> workInfoList) {
        if (!workInfoList.isEmpty()) {
            // Only the first entry is used; when several works match, the rest are ignored.
            onWorkInfoChanged(workInfoList.get(0));
        } else {
            onNoWork();
        }
    }

    public abstract void onNoWork();

    public void stopObserving() {
        workInfoLiveData.removeObserver(observer);
    }
}
