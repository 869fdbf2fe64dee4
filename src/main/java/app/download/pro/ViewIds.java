/*
 * Renames view ids of the com.m3u8loader R class for the download screens and task rows; every
 * field keeps its resource name except title.
 */
package app.download.pro;

/**
 * View ids of the download screens and the task list rows.
 */
public final class ViewIds {
    /**
     * title reads R.id.pageTitle, so searching layouts for the field name will not find it.
     */
    public static final int title = com.m3u8loader.R.id.pageTitle;
    public static final int listView = com.m3u8loader.R.id.listView;
    public static final int moreButton = com.m3u8loader.R.id.moreButton;
    public static final int proInput = com.m3u8loader.R.id.proInput;
    public static final int proHint = com.m3u8loader.R.id.proHint;
    public static final int urlInput = com.m3u8loader.R.id.urlInput;
    public static final int fileNameInput = com.m3u8loader.R.id.fileNameInput;
    public static final int headersInput = com.m3u8loader.R.id.headersInput;
    public static final int headersPreview = com.m3u8loader.R.id.headersPreview;
    /**
     * Same R.id.sizeText as app.res.Ids.sizeText, so both fields hold one id; within a single view
     * hierarchy findViewById returns the first view with it.
     */
    public static final int sizeText = com.m3u8loader.R.id.sizeText;
    public static final int storageText = com.m3u8loader.R.id.storageText;
    public static final int parallelSwitch = com.m3u8loader.R.id.parallelSwitch;
    public static final int localM3u8Layout = com.m3u8loader.R.id.localM3u8Layout;
    public static final int parallelLayout = com.m3u8loader.R.id.parallelLayout;
    public static final int openView = com.m3u8loader.R.id.openView;
    public static final int resumeView = com.m3u8loader.R.id.resumeView;
    public static final int resolutionView = com.m3u8loader.R.id.resolutionView;
    public static final int failView = com.m3u8loader.R.id.failView;
    public static final int finishView = com.m3u8loader.R.id.finishView;
    public static final int moreView = com.m3u8loader.R.id.moreView;
}
