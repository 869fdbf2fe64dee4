// Plain stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): no ad service,
// ad event callbacks, all no-ops by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClosed() {
    }
}
