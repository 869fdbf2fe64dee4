package app.lib.ad;

/**
 * Styleable array of BannerAdView and the index of its adCount attribute.
 */
public final class Styleable {
    public static final int[] BannerAdView = com.m3u8loader.R.styleable.BannerAdView;
    public static final int BannerAdView_adCount = com.m3u8loader.R.styleable.BannerAdView_adCount;
}
