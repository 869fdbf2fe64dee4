// Stand-in for the Thin DownloadManager library (com.thin.downloadmanager:thindownloadmanager): the
// download manager. Each request runs on its own background thread.
package com.valretro.thindownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    /** Error code for I/O failures (no HTTP answer, broken stream, unwritable file). */
    public static final int ERROR_IO = -1;

    private static final long PROGRESS_INTERVAL_MS = 300;

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();
    private final Map<Integer, HttpURLConnection> connections = new ConcurrentHashMap<>();

    /** Starts the download on a background thread and returns its id. */
    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        running.put(id, request);
        // Each request gets its own daemon thread at once, with no limit on how many run together,
        // whereas Thin DownloadManager runs requests from a queue on a fixed pool of dispatcher
        // threads.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(id, request);
                } finally {
                    running.remove(id);
                    connections.remove(id);
                }
            }
        }, "download-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** Stops the download; it reports nothing more. False if it is unknown or already over. */
    public boolean cancel(int id) {
        DownloadRequest request = running.remove(id);
        if (request == null) {
            return false;
        }
        request.cancelled = true;
        HttpURLConnection connection = connections.remove(id);
        if (connection != null) {
            // Unblocks a pending read.
            connection.disconnect();
        }
        return true;
    }

    private void download(int id, DownloadRequest request) {
        File file = new File(request.destination.getPath());
        int attempts = request.retryPolicy.retries + 1;
        for (int attempt = 1; ; attempt++) {
            try {
                int status = transfer(id, request, file);
                if (request.cancelled) {
                    return;
                }
                if (status / 100 != 2) {
                    fail(request, file, status, "HTTP " + status);
                } else if (request.listener != null) {
                    // Listener calls come on the download thread here, while Thin DownloadManager
                    // by default delivers them on the main thread.
                    request.listener.onDownloadComplete(request);
                }
                return;
            } catch (IOException e) {
                if (request.cancelled) {
                    return;
                }
                if (attempt >= attempts) {
                    fail(request, file, ERROR_IO, String.valueOf(e.getMessage()));
                    return;
                }
            }
        }
    }

    // Streams the body into file and returns the HTTP status; the body is read only for a 2xx answer.
    private int transfer(int id, DownloadRequest request, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        connections.put(id, connection);
        if (request.cancelled) {
            connection.disconnect();
            return -1;
        }
        connection.setConnectTimeout(request.retryPolicy.timeoutMs);
        connection.setReadTimeout(request.retryPolicy.timeoutMs);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            connection.disconnect();
            return status;
        }
        long total = connection.getContentLengthLong();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            long lastReport = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (request.cancelled) {
                    return -1;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    progress(request, total, done);
                }
            }
            out.flush();
            progress(request, total, done);
            return connection.getResponseCode();
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
    }

    private static void progress(DownloadRequest request, long total, long done) {
        if (!request.cancelled && request.listener != null) {
            request.listener.onProgress(request, total, done, total > 0 ? (int) (done * 100 / total) : 0);
        }
    }

    private static void fail(DownloadRequest request, File file, int code, String message) {
        if (request.deleteDestinationOnFailure) {
            file.delete();
        }
        if (!request.cancelled && request.listener != null) {
            request.listener.onDownloadFailed(request, code, message);
        }
    }
}
