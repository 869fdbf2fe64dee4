package app.lib.common;

/**
 * View ids of the common web screen.
 */
public final class Ids {
    public static final int container = com.m3u8loader.R.id.container;
    public static final int webView = com.m3u8loader.R.id.webView;
}
