/*
 * Builds AdMob banner views and keeps at most one loaded interstitial in a static slot.
 * loadInterstitial starts a load whose listener fills the slot on success and clears it on
 * failure. takeInterstitial hands out the loaded ad, empties the slot and starts the next load, so
 * one ad is prepared ahead of each show. AdMobProvider.init must set appContext before any
 * interstitial load.
 */
package ad.admob;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.valretro.ad.api.AdManager;
import com.valretro.common.util.StringUtils;

public class AdLoader {
    private static final String logTag = "b";

    /**
     * Filled only by a successful load callback; read and cleared by takeInterstitial.
     */
    private static InterstitialAd interstitial;

    // 加载Banner
    protected static View createBanner(Context context, AdSize size) {
        // Without a unit id no banner is built, and the null return makes AdMobProvider hide the
        // container.
        if (StringUtils.isEmpty(AdManager.unitId)) {
            return null;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(AdManager.unitId);
        adView.setAdSize(size);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d(logTag, "AdContext加载Admob横幅广告失败:" + adError.getCode() + ", " + adError);
            }

            @Override
            public void onAdLoaded() {
                Log.d(logTag, "AdContext加载Admob横幅广告成功");
            }

        });
        adView.loadAd(new AdRequest.Builder().build());
        Log.d(logTag, "AdContext开始加载Admob横幅广告");
        return adView;
    }

    // 提取一个插屏广告
    protected static InterstitialAd takeInterstitial() {
        // An ad that is still loading, failed or never requested gives null instead of waiting.
        if (interstitial != null && interstitial.isLoaded()) {
            InterstitialAd ret = interstitial;
            // Cleared before the reload so the next onAdLoaded can fill the slot without handing
            // this ad out twice.
            interstitial = null;
            // 预加载下一个
            loadInterstitial();
            return ret;
        } else {
            return null;
        }
    }

    // 加载插屏广告
    protected static void loadInterstitial() {
        if (StringUtils.isEmpty(AdManager.appId)) {
            return;
        }

        // Uses the context stored by AdMobProvider.init and AdManager.appId as the unit id.
        final InterstitialAd ad = new InterstitialAd(AdMobProvider.appContext);
        ad.setAdUnitId(AdManager.appId);
        ad.setAdListener(new AdListener() {
            // Closing the ad lets the flow that waited on the show carry on.
            @Override
            public void onAdClosed() {
                // App继续运行
                AdMobProvider.onInterstitialClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                interstitial = null;
                Log.d(logTag, "AdContext加载Admob插屏广告失败:" + adError.getMessage());
            }

            @Override
            public void onAdLoaded() {
                interstitial = ad;
                Log.d(logTag, "AdContext加载Admob插屏广告成功");
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        Log.d(logTag, "AdContext开始加载Admob插屏广告");
    }
}
