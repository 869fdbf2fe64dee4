// Stand-in for the Thin DownloadManager library (com.thin.downloadmanager:thindownloadmanager): one file
// download to run on a ThinDownloadManager.
package com.valretro.thindownload;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadRequest {
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    private final Uri uri;
    final Map<String, String> headers = new LinkedHashMap<>();
    Uri destination;
    Context context;
    boolean deleteDestinationOnFailure;
    Priority priority = Priority.NORMAL;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListenerV1 listener;
    // Set by ThinDownloadManager.cancel; a cancelled download reports nothing more.
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Adds a request header. */
    public DownloadRequest addCustomHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Sets the file the body is written to. */
    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setDownloadContext(Context context) {
        this.context = context;
        return this;
    }

    public DownloadRequest setDeleteDestinationFileOnFailure(boolean deleteDestinationOnFailure) {
        this.deleteDestinationOnFailure = deleteDestinationOnFailure;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        // The priority is only stored: this stub's manager starts each request on its own thread
        // at once, while Thin DownloadManager orders its queue by priority.
        this.priority = priority;
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }
}
