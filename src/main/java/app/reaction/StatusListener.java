package app.reaction;

/**
 * Callbacks from the comment bar: text sent, voice recording started and stopped, and the back key.
 */
public interface StatusListener {
    void onVoiceRecordingStopped();
    void onBackKeyPressed();
    void onVoiceRecordingStarted();
    void onSendText(String text);
}
