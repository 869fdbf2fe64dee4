/*
 * Adapts AdMob to the AdProvider interface. init stores the context, starts the SDK and preloads
 * an interstitial. loadBanner puts a sized banner into a container. setAdListener shows a
 * preloaded interstitial before the caller continues. The caller's listener is held statically,
 * and its onAdLoaded fires at once when no ad is ready, or when a shown ad is closed.
 */
package ad.admob;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.valretro.ad.api.AdListener;
import com.valretro.ad.api.AdManager;
import com.valretro.ad.api.AdProvider;
import com.valretro.common.util.StringUtils;

/**
 * AdMob广告加载类
 */
public class AdMobProvider implements AdProvider {

    private static final String logTag = "a";

    protected static Context appContext;

    /**
     * Single slot for the listener waiting on a close, so a second setAdListener call replaces the
     * first listener.
     */
    private static AdListener pendingCallback;

    // 插屏广告关闭回调
    public static void onInterstitialClosed() {
        // Cleared after firing so one close invokes the listener once.
        if (pendingCallback != null) {
            pendingCallback.onAdLoaded();
            pendingCallback = null;
        }
    }

    @Override
    public void setAdListener(AdListener callback) {
        // Stored before show so the close callback can reach it.
        pendingCallback = callback;
        InterstitialAd interstitial = AdLoader.takeInterstitial();
        if (interstitial != null) {
            interstitial.show();
        } else {
            // With no ad ready the caller proceeds at once; the stored listener is not cleared
            // here.
            callback.onAdLoaded();
        }
    }

    @Override
    public void loadBanner(Context context, ViewGroup container, int style) {
        AdSize size;
        // Style 1 and any unknown style give a smart banner; only style 2 gives a medium
        // rectangle.
        if (style == 1) {
            size = AdSize.SMART_BANNER;
        } else if (style == 2) {
            size = AdSize.MEDIUM_RECTANGLE;
        } else {
            size = AdSize.SMART_BANNER;
        }

        View view = AdLoader.createBanner(context, size);
        if (view != null) {
            container.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The container is hidden when no banner was built, for example when the unit id is empty.
        container.setVisibility(view != null ? View.VISIBLE : View.GONE);
    }

    // 初始化
    @Override
    public void init(Context context) {
        appContext = context;
        // The SDK is started only if at least one of the two ids is set.
        if (!StringUtils.isEmpty(AdManager.unitId) || !StringUtils.isEmpty(AdManager.appId)) {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {
                    Log.d(logTag, "AdContext初始化AdMob完成" + JSON.toJSON(status.getAdapterStatusMap()));
                    // 加载插屏广告
                    if (!StringUtils.isEmpty(AdManager.appId)) {
                        AdLoader.loadInterstitial();
                    }
                }
            });
        }
    }
}
