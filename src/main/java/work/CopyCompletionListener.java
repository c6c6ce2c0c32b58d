package work;

import io.gong.mobileapp.infra.scheduler.DownloadCallWorker;

import java.io.File;
import java.util.function.LongConsumer;

/**
 * Receives the byte counts of a downloaded call's copy to internal storage and passes each to the
 * worker that started it, which finishes the move once the whole file is copied.
 */
public class CopyCompletionListener implements LongConsumer {

    private final DownloadCallWorker worker;
    private final File srcFile;
    private final long downloadId;
    private final File dstFile;
    private final long start;

    public CopyCompletionListener(DownloadCallWorker worker, File srcFile, long downloadId, File dstFile, long start) {
        this.worker = worker;
        this.srcFile = srcFile;
        this.downloadId = downloadId;
        this.dstFile = dstFile;
        this.start = start;
    }

    @Override
    public void accept(long copied) {
        DownloadCallWorker.notifyCopyCompleted(worker, srcFile, downloadId, dstFile, start, copied);
    }
}
