package app.reaction;

/**
 * Callbacks for empty, retry, dismiss and message states.
 */
public interface StatusListener {
    void onEmptyState();
    void onRetry();
    void onDismiss();
    void onMessageShown(String message);
}
