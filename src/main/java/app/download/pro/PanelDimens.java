/*
 * Resource id constants: two panel sizes given as raw integers, plus the progress and complete
 * drawables taken from the generated R class.
 */
package app.download.pro;

public final class PanelDimens {
    public static final int panelWidth = 2131165342;
    public static final int panelHeight = 2131165343;
    public static final int progressIcon = com.m3u8loader.R.drawable.ic_notify_progress;
    public static final int completeIcon = com.m3u8loader.R.drawable.ic_notify_complete;
}
