/*
 * Downloads one parameter file from S3 on a worker thread and reports the result back to
 * ParameterLoader.syncAll. It reports through single-slot arrays and a latch that every task in
 * the batch shares. run syncs the file and sets successFlags[0] when id 40
 * (BackgroundPatternList.json) syncs with a true result. It clears errorFlags[0] on an
 * AmazonClientException and always counts the latch down.
 */
package jp.co.pridavia.yearcard.jsonutil.template;

import android.content.Context;
import android.os.Process;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;

import java.util.concurrent.CountDownLatch;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.files.ParameterSync;

// パラメータファイル1件をS3から取得し、終了時にlatchを進める
public final class ParamDownloadTask implements Runnable {

    public final Context context;
    public final AmazonS3 s3Client;
    public final String folder;
    public final String fileName;
    public final Cancellable task;
    public final int fileId;
    /**
     * syncAll starts errorFlags[0] at true, so false here means at least one task in the batch
     * failed; the caller reads both arrays only after latch.await returns.
     */
    public final boolean[] successFlags;
    public final boolean[] errorFlags;
    public final CountDownLatch latch;

    public ParamDownloadTask(Context context, AmazonS3 s3Client, String folder, String fileName, Cancellable task, int fileId, boolean[] successFlags, boolean[] errorFlags, CountDownLatch latch) {
        this.context = context;
        this.s3Client = s3Client;
        this.folder = folder;
        this.fileName = fileName;
        this.task = task;
        this.fileId = fileId;
        this.successFlags = successFlags;
        this.errorFlags = errorFlags;
        this.latch = latch;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        try {
            boolean result = ParameterSync.syncParameters(context, s3Client, folder, fileName, task);
            // Only the task for id 40 can raise successFlags[0], and syncAll uses that flag to
            // decide whether to refresh background pattern images.
            if (result && fileId == 40) {
                successFlags[0] = true;
            }
        } catch (AmazonClientException e) {
            e.printStackTrace();
            errorFlags[0] = false;
        } finally {
            // Placed in finally so the count drops even when syncParameters throws something other
            // than AmazonClientException; without it latch.await in syncAll would wait forever.
            latch.countDown();
        }
    }
}
