/*
 * Renames styleable arrays and attribute indexes of the com.m3u8loader R class for the J* views.
 */
package app.lib.res;

/**
 * Styleable arrays of the J* views and the indexes of their attributes.
 */
public final class Styleables {
    public static final int[] JImageViewStyle = com.m3u8loader.R.styleable.JImageViewStyle;
    /**
     * Each int is an index into the array above it, read from the TypedArray that
     * obtainStyledAttributes returns; its name may differ from the attr, as with showBackground.
     */
    public static final int JImageViewBackground = com.m3u8loader.R.styleable.JImageViewStyle_showBackground;
    public static final int[] JListViewStyle = com.m3u8loader.R.styleable.JListViewStyle;
    public static final int JListViewMaxItemTypes = com.m3u8loader.R.styleable.JListViewStyle_maxItemTypes;
    public static final int[] JShapeableImageViewStyle = com.m3u8loader.R.styleable.JShapeableImageViewStyle;
    public static final int JShapeableImageViewCornerRadius = com.m3u8loader.R.styleable.JShapeableImageViewStyle_imageCornerRadius;
}
