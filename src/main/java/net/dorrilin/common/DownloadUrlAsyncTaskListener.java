package net.dorrilin.common;

/**
 * Progress and outcome of a DownloadUrlAsyncTask, reported on the main thread.
 */
public interface DownloadUrlAsyncTaskListener {
    void onDownloadUrlCancelled(String url);

    void onDownloadUrlComplete(String url, boolean success);

    /**
     * totalBytes is -1 when the server gives no length.
     */
    void onDownloadUrlProgress(String url, Long bytesDownloaded, Long totalBytes);
}
