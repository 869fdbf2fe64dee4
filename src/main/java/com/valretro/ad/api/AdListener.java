package com.valretro.ad.api;

/**
 * 广告监听器接口
 */
public interface AdListener {
    /**
     * 广告加载成功回调
     */
    void onAdLoaded();
}
