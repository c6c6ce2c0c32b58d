/*
 * Holds one row of Android's DownloadManager table: its id, status, byte counts, reason code and
 * local file URI. The two describe methods turn the numeric status and reason into readable names
 * for toString and logging.
 */
package download;

import android.app.DownloadManager;

public class DownloadStatus {

    /**
     * The DownloadManager id, used to query or remove this entry.
     */
    public final long downloadId;
    /**
     * One of the DownloadManager STATUS_ values or the extra code handled in describeStatus.
     */
    public final int status;
    public final long totalBytes;
    /**
     * Bytes received so far; together with totalBytes this shows progress.
     */
    public final long downloadedBytes;
    /**
     * Meaningful mainly for paused or failed downloads. The PAUSED_ and ERROR_ values are named in
     * describeReason.
     */
    public final int reasonCode;

    /**
     * May be null. CallDownloadManager then skips the entry when matching files.
     */
    public final String localUri;

    public DownloadStatus(long downloadId, int status, long totalBytes, long downloaded, int reasonCode, String localUri) {
        this.downloadId = downloadId;
        this.status = status;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloaded;
        this.reasonCode = reasonCode;
        this.localUri = localUri;
    }

    String describeReason() {
        // Any code outside the listed constants, such as an HTTP status stored for a failed
        // request, falls to the default branch with the number kept.
        switch (reasonCode) {
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "PAUSED_WAITING_FOR_NETWORK (" + reasonCode + ")";

            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                return "PAUSED_QUEUED_FOR_WIFI (" + reasonCode + ")";

            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "PAUSED_WAITING_TO_RETRY (" + reasonCode + ")";

            case DownloadManager.PAUSED_UNKNOWN:
                return "PAUSED_UNKNOWN (" + reasonCode + ")";

            case DownloadManager.ERROR_FILE_ERROR:
                return "ERROR_FILE_ERROR (" + reasonCode + ")";

            case DownloadManager.ERROR_BLOCKED:
                return "ERROR_BLOCKED (" + reasonCode + ")";

            case DownloadManager.ERROR_CANNOT_RESUME:
                return "ERROR_CANNOT_RESUME (" + reasonCode + ")";

            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "ERROR_DEVICE_NOT_FOUND (" + reasonCode + ")";

            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "ERROR_FILE_ALREADY_EXISTS (" + reasonCode + ")";

            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "ERROR_HTTP_DATA_ERROR (" + reasonCode + ")";

            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "ERROR_INSUFFICIENT_SPACE (" + reasonCode + ")";

            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "ERROR_TOO_MANY_REDIRECTS (" + reasonCode + ")";

            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "ERROR_UNHANDLED_HTTP_CODE (" + reasonCode + ")";

            case DownloadManager.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN (" + reasonCode + ")";

            default:
                return "UNKNOWN REASON(" + reasonCode + ")";
        }
    }

    @Override
    public String toString() {
        // Uses the readable status and reason names instead of raw codes; the reason entry still
        // carries its number in parentheses.
        return "DownloadStatus{" +
                "id=" + downloadId +
                ", status=" + describeStatus() +
                ", totalBytes=" + totalBytes +
                ", downloadedBytes=" + downloadedBytes +
                ", reasonCode=" + describeReason() +
                ", downloadPathUri='" + localUri + '\'' +
                '}';
    }

    String describeStatus() {
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                return "FAILED";
            case DownloadManager.STATUS_PAUSED:
                return "PAUSED";
            case DownloadManager.STATUS_PENDING:
                return "PENDING";
            case DownloadManager.STATUS_RUNNING:
                return "RUNNING";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "SUCCESSFUL";
            // Cancelled status code, not part of the public DownloadManager constants
            case 1000:
                return "CANCELLED";
            default:
                // Any other status code is shown as UNKNOWN without its number.
                return "UNKNOWN";
        }
    }
}
