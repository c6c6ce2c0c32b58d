package app.util;

/**
 * Callbacks for a task's start, progress, stop, retry and error.
 */
public interface StateListener {
	void onStart();
	
	void onProgress(int progress);
	
	void onStop();
	
	void onRetry();
	
	void onError(String message);
}
