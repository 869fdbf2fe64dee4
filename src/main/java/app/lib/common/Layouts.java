package app.lib.common;

/**
 * Layout ids of the common web screen.
 */
public final class Layouts {
    public static final int activity_common_web = com.m3u8loader.R.layout.activity_common_web;
}
