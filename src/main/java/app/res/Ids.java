/*
 * Renames view ids of the com.m3u8loader R class for the app screens under the same names.
 */
package app.res;

/**
 * View ids of the app screens.
 */
public final class Ids {
    public static final int version = com.m3u8loader.R.id.version;
    public static final int email = com.m3u8loader.R.id.email;
    public static final int threadText = com.m3u8loader.R.id.threadText;
    public static final int pathText = com.m3u8loader.R.id.pathText;
    /**
     * Same id as app.download.pro.ViewIds.sizeText.
     */
    public static final int sizeText = com.m3u8loader.R.id.sizeText;
    public static final int qrCode = com.m3u8loader.R.id.qrCode;
    public static final int linkText = com.m3u8loader.R.id.linkText;
}
