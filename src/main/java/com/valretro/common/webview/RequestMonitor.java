package com.valretro.common.webview;

import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the page's video and audio requests. Requests arrive on a WebView background thread
 * and are read on the UI thread, so access is synchronized.
 */
public class RequestMonitor {

    public static final String VIDEO = "Video";
    public static final String AUDIO = "Audio";

    private static final List<String> VIDEO_EXTS = Arrays.asList(
            "m3u8", "mpd", "mp4", "m4v", "m4s", "ts", "flv", "mkv", "webm", "mov", "avi", "3gp");
    private static final List<String> AUDIO_EXTS = Arrays.asList(
            "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "wma");

    private final List<RequestInfo> videos = new ArrayList<>();
    private final List<RequestInfo> audios = new ArrayList<>();

    /** Keeps the request if it is video or audio; other requests are not kept. */
    public synchronized void record(WebResourceRequest request) {
        String type = mediaType(request);
        if (type == null) {
            return;
        }
        RequestInfo info = new RequestInfo();
        info.url = request.getUrl().toString();
        info.method = request.getMethod();
        info.type = type;
        info.time = System.currentTimeMillis();
        (VIDEO.equals(type) ? videos : audios).add(info);
    }

    /** A copy holding the groups "Video" and "Audio", empty when nothing was recorded. */
    public synchronized Map<String, List<RequestInfo>> getGroupedRequests() {
        Map<String, List<RequestInfo>> groups = new HashMap<>();
        groups.put(VIDEO, new ArrayList<>(videos));
        groups.put(AUDIO, new ArrayList<>(audios));
        return groups;
    }

    /** The URL path's extension decides first; otherwise the Accept header's MIME hints. */
    static String mediaType(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) {
                String ext = path.substring(dot + 1).toLowerCase();
                if (VIDEO_EXTS.contains(ext)) {
                    return VIDEO;
                }
                if (AUDIO_EXTS.contains(ext)) {
                    return AUDIO;
                }
            }
        }
        Map<String, String> headers = request.getRequestHeaders();
        String accept = null;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("accept".equalsIgnoreCase(header.getKey())) {
                    accept = header.getValue();
                }
            }
        }
        if (accept != null) {
            accept = accept.toLowerCase();
            if (accept.contains("video/") || accept.contains("mpegurl") || accept.contains("dash+xml")) {
                return VIDEO;
            }
            if (accept.contains("audio/")) {
                return AUDIO;
            }
        }
        return null;
    }
}
