package storage;

import android.content.Context;

import download.DownloadHelper;

import zalreto.MediaType;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where a call's media lives on the device: DownloadManager first writes it to the external
 * download directory, then DownloadCallWorker moves it to the internal media directory, where it is
 * played from. Both places use the same canonical file name, built from the call id and media type.
 */
public class CallFileStorage {

    /**
     * Audio files are named by the call id alone ("12345"); other media types add their name
     * ("12345_VIDEO").
     */
    private static final Pattern FILE_NAME = Pattern.compile("(\\d+)(?:_([A-Z]+))?");

    private CallFileStorage() {
    }

    public static String buildFileName(long callId, MediaType mediaType) {
        return mediaType == MediaType.AUDIO ? String.valueOf(callId) : callId + "_" + mediaType.name();
    }

    /**
     * Takes a file name or a full path. Returns -1 when the name is not canonical, e.g. the
     * "12345-1" DownloadManager gives a second copy.
     */
    public static long extractCallId(String fileNameOrPath) {
        Matcher matcher = matchFileName(new File(fileNameOrPath).getName());
        return matcher != null ? Long.parseLong(matcher.group(1)) : -1L;
    }

    /**
     * The media type a canonical file name stands for; AUDIO for any other name.
     */
    public static MediaType getMediaType(File file) {
        Matcher matcher = matchFileName(file.getName());
        return matcher != null && matcher.group(2) != null ? MediaType.valueOf(matcher.group(2)) : MediaType.AUDIO;
    }

    private static Matcher matchFileName(String fileName) {
        Matcher matcher = FILE_NAME.matcher(fileName);
        if (!matcher.matches()) {
            return null;
        }
        if (matcher.group(2) != null) {
            try {
                if (MediaType.valueOf(matcher.group(2)) == MediaType.AUDIO) {
                    return null;
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return matcher;
    }

    /**
     * Internal directory of moved call media, created when missing.
     */
    public static File getMediaDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "calls");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * The external directory DownloadManager writes to.
     */
    public static File getDownloadDirectory(Context context) {
        return DownloadHelper.getDownloadDirectory(context);
    }

    /**
     * The call's file in internal storage, whether or not it exists yet.
     */
    public static File getInternalFile(Context context, long callId, MediaType mediaType) {
        return new File(getMediaDirectory(context), buildFileName(callId, mediaType));
    }

    /**
     * The file the player reads for an offline call.
     */
    public static File getMediaFile(Context context, long callId, MediaType mediaType) {
        return getInternalFile(context, callId, mediaType);
    }

    /**
     * The call's file on the device: the internal copy once moved, otherwise the file in the
     * download directory (which may not exist yet).
     */
    public static File getCallFile(Context context, long callId, MediaType mediaType) {
        File internalFile = getInternalFile(context, callId, mediaType);
        return internalFile.exists() ? internalFile : new File(getDownloadDirectory(context), buildFileName(callId, mediaType));
    }

    public static boolean isInInternalStorage(Context context, long callId, MediaType mediaType) {
        return getInternalFile(context, callId, mediaType).exists();
    }

    /**
     * True when the call's media is on the device, moved or still in the download directory.
     */
    public static boolean isCallDownloaded(Context context, long callId, MediaType mediaType) {
        return getCallFile(context, callId, mediaType).exists();
    }
}
