// Stand-in for the Thin DownloadManager library (com.thin.downloadmanager:thindownloadmanager): retry policy.
package com.valretro.thindownload;

public class DefaultRetryPolicy {
    // Connect and read timeout of each attempt, in milliseconds.
    final int timeoutMs = 15 * 1000;
    // Extra attempts after an I/O error; an HTTP error answer is not retried.
    final int retries = 1;
}
