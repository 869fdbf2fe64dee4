// Stand-in for the Thin DownloadManager library (com.thin.downloadmanager:thindownloadmanager), under the
// short names the app calls: one file download to run on manager f.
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
    a_2 retryPolicy = new a_2();
    d listener;
    // Set by f.cancel; a cancelled download reports nothing more.
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Adds a request header. */
    public DownloadRequest b(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Sets the file the body is written to. */
    public DownloadRequest r(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest s(Context context) {
        this.context = context;
        return this;
    }

    public DownloadRequest v(boolean deleteDestinationOnFailure) {
        this.deleteDestinationOnFailure = deleteDestinationOnFailure;
        return this;
    }

    public DownloadRequest x(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest y(a_2 retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest z(d listener) {
        this.listener = listener;
        return this;
    }
}
