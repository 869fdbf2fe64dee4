// Stand-in for the Thin DownloadManager library (com.thin.downloadmanager:thindownloadmanager): status
// listener, called on the download's own thread.
package com.valretro.thindownload;

public interface DownloadStatusListenerV1 {
    /** Progress: progress is a percent, 0 while totalBytes is unknown (-1). */
    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);

    /**
     * Failure: the HTTP status for an error answer, or ThinDownloadManager.ERROR_IO with the
     * exception message.
     */
    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    /** Success: the whole body is in the destination file. */
    void onDownloadComplete(DownloadRequest request);
}
