package com.valretro.common.webview;

/**
 * One media request the page made, as recorded by RequestMonitor.
 */
public class RequestInfo {

    public String url;

    public String method;

    /** "Video" or "Audio". */
    public String type;

    /** When the request was seen, in milliseconds since the epoch. */
    public long time;
}
