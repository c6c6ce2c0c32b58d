package app.util;

/**
 * Callbacks for a work run: started, progress, succeeded, cancelled and error.
 */
public interface StateListener {
	void onWorkSucceeded();
	
	void onProgress(int progress);
	
	void onWorkCancelled();
	
	void onWorkStarted();
	
	void onError(String message);
}
