/*
 * Renames the activity_* layouts of the com.m3u8loader R class without the prefix, so about is
 * activity_about.
 */
package app.res;

/**
 * Layout ids of the app screens.
 */
public final class Layouts {
    public static final int about = com.m3u8loader.R.layout.activity_about;
    public static final int feedback = com.m3u8loader.R.layout.activity_feedback;
    public static final int rate = com.m3u8loader.R.layout.activity_rate;
    public static final int settings = com.m3u8loader.R.layout.activity_settings;
    public static final int whatsapp = com.m3u8loader.R.layout.activity_whatsapp;
}
