/*
 * Records microphone audio to an AAC file for a meeting, as a single process-wide object, and
 * tracks when recording started and stopped. start creates a new file in a recordings directory,
 * configures and starts a MediaRecorder, and stamps both elapsed-realtime and wall-clock start
 * times. It then registers a local broadcast receiver and shows the service notification, and stop
 * undoes these steps. The recording flag gates both calls: start acts only when idle and stop only
 * when recording, so the calls must alternate. A RELEASE_ACTION broadcast stops the recorder and
 * deletes its file.
 */
package io.gong.mobileapp.screens.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.SystemClock;

import app.util.AppLog;
import app.util.AppUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.Participant;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class MeetingRecorder {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile MeetingRecorder instance;
    /**
     * Senders must use this constant rather than rebuilding the string, because Package.toString
     * puts the word "package " before the package name.
     */
    static final String RELEASE_ACTION = MeetingRecorder.class.getPackage() + ".ACTION_RELEASE_RECORDER";
    private final Context context;
    private boolean recording;
    private MediaRecorder recorder;
    private File outputFile;
    private long startWallClock;
    private long stopWallClock;
    /**
     * Elapsed realtime measures duration without being affected by wall-clock changes; the
     * wall-clock fields record when the recording happened.
     */
    private long startElapsed;
    private long stopElapsed;
    private boolean receiverRegistered;
    private List<Participant> attendees;
    private String title;

    /**
     * Stops on RELEASE_ACTION and deletes the output file. stop unregisters this receiver while it
     * is still handling the broadcast. If nothing is recording, stop only logs, and the delete
     * still targets the last output file.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("Received broadcast to release MediaRecorder");
            stop();
            if (!getOutputFile().delete()) {
                AppLog.error("Failed to delete recording while service was forcefully removed");
            }
        }
    };

    private MeetingRecorder(Context context) {
        this.context = context;
    }

    /**
     * Clears the notification together with the receiver so the two stay paired with
     * registerReceiver. The flag makes repeated calls do nothing.
     */
    private void unregisterReceiver() {
        if (this.receiverRegistered) {
            MeetingRecorderService.clearNotification(context);
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns true when the parent directory already exists or the path has no parent; otherwise
     * it returns the result of mkdirs.
     */
    private boolean ensureOutputDirectory() {
        boolean ret = true;
        if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
            ret = outputFile.getParentFile().mkdirs();
        }
        return ret;
    }

    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static MeetingRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (MeetingRecorder.class) {
                if (instance == null) {
                    instance = new MeetingRecorder(context);
                }
            }
        }
        return instance;
    }

    private void registerReceiver() {
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(mReceiver, new IntentFilter(RELEASE_ACTION));
            MeetingRecorderService.showNotification(this.context);
            receiverRegistered = true;
        }
    }

    /**
     * Returns true only when the recorder actually started. Each call makes a new UUID-named file,
     * so earlier recordings are never overwritten. On failure the recorder is released and nulled,
     * recording stays false and no receiver or notification is set up. The settings give mono
     * 22,050 Hz AAC at a 32,000 bit/s target, about 4,000 bytes of audio per second.
     */
    public boolean start() {
        boolean ret = false;
        if (!recording) {
            outputFile = AppUtils.getAudioFile(this.context, UUID.randomUUID() + ".aac", "recordings");
            if (ensureOutputDirectory()) {
                try {

                    final long startMillis = System.nanoTime();
                    recorder = new MediaRecorder();
                    // MediaRecorder needs this order: source, output format, encoder and its
                    // parameters, output file, then prepare before start. Calling these out of
                    // order throws IllegalStateException.
                    recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setAudioSamplingRate(22050);
                    recorder.setAudioChannels(1);
                    recorder.setAudioEncodingBitRate(32000);
                    recorder.setOutputFile(outputFile.getPath());
                    recorder.prepare();

                    AppLog.logTiming("MediaRecorder - Successfully prepared" + outputFile, startMillis);
                    final long startRecorderMillis = System.nanoTime();
                    recorder.start();
                    // The start times are stamped only after recorder.start succeeds, so the
                    // duration counts from real capture.
                    startElapsed = SystemClock.elapsedRealtime();
                    startWallClock = System.currentTimeMillis();
                    recording = true;
                    // Registering only after a successful start means a failed start leaves no
                    // notification behind.
                    registerReceiver();
                    AppLog.logTiming("MediaRecorder - Successfully started", startRecorderMillis);
                    ret = true;
                } catch (Exception e) {
                    AppLog.logException(new RuntimeException("MediaRecorder - Failed to start: " + e.toString(), e));
                    if (recorder != null) {
                        recorder.release();
                    }
                    recorder = null;
                }
            } else {
                AppLog.logException(new RuntimeException("MediaRecorder - Failed to create audio file parent directory: " + outputFile.getParentFile()));
            }
        } else {
            AppLog.error("Please call stopRecording() before starting recording");
        }
        return ret;
    }

    /**
     * Unregisters first, so the notification is cleared even if stopping throws.
     * MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for example
     * when stop comes right after start. The catch still releases the recorder, clears the flag
     * and stamps the stop times so start can run again. The file may remain on disk.
     */
    public void stop() {
        if (recording) {
            unregisterReceiver();
            try {
                final long startMillis = System.nanoTime();
                recorder.stop();
                recorder.release();
                recorder = null;
                recording = false;
                stopElapsed = SystemClock.elapsedRealtime();
                stopWallClock = System.currentTimeMillis();
                AppLog.logTiming("MediaRecorder - Successfully stopped and released", startMillis);
                if (outputFile.exists()) {
                    // Integer division gives whole kilobytes: 10,500 bytes logs as 10KB.
                    AppLog.debug("MediaRecorder - Successfully created audio file " + outputFile.length() / 1024 + "KB (" +
                            ((float) MeetingRecorder.this.getDurationMillis() / 1000f) + " seconds)");
                } else {
                    AppLog.logException(new RuntimeException("MediaRecorder - Failed to create audio file"));
                }
            } catch (RuntimeException e) {
                AppLog.logException(new RuntimeException("MediaRecorder - Failed to stop: " + e.toString(), e));
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                recording = false;
                stopElapsed = SystemClock.elapsedRealtime();
                stopWallClock = System.currentTimeMillis();
            }
        } else {
            AppLog.error("Please call startRecording() before stopRecording()");
        }
    }

    /**
     * While recording, the duration runs up to the current moment; after stop it uses stopElapsed.
     * A start at 5,000 and a stop at 65,000 elapsed milliseconds gives 60,000. Before any start
     * both fields are 0, so the result is 0.
     */
    public long getDurationMillis() {
        return (recording ? SystemClock.elapsedRealtime() : stopElapsed) - startElapsed;
    }

    public long getStopWallClock() {
        return stopWallClock;
    }

    public List<Participant> getAttendees() {
        return attendees;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public long getStartWallClock() {
        return startWallClock;
    }

    public long getStartElapsed() {
        return startElapsed;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setAttendees(List<Participant> attendees) {
        this.attendees = attendees;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
