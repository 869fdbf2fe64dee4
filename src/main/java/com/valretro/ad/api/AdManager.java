/*
 * Holds one process-wide AdProvider plus unit and app identifiers in static fields. init and
 * setAdListener forward to whichever provider was last set, so setProvider must run first or the
 * null provider makes them throw NullPointerException.
 */
package com.valretro.ad.api;

import android.content.Context;

/**
 * 广告管理器 - 统一管理广告的初始化和加载
 */
public final class AdManager {
    private static AdProvider provider;

    public static String unitId, appId;

    public static AdProvider getProvider() {
        return provider;
    }

    public static void init(Context context) {
        getProvider().init(context);
    }

    public static void setProvider(AdProvider provider) {
        AdManager.provider = provider;
    }

    public static void setUnitId(String unitId) {
        AdManager.unitId = unitId;
    }

    public static void setAppId(String appId) {
        AdManager.appId = appId;
    }

    public static void setAdListener(AdListener listener) {
        getProvider().setAdListener(listener);
    }
}
