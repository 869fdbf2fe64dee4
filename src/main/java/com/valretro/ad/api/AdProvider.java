/*
 * Contract an ad backend implements: initialize, fill a container with banners, and report loads
 * to a listener.
 */
package com.valretro.ad.api;

import android.content.Context;
import android.view.ViewGroup;

public interface AdProvider {
    void init(Context context);

    void loadBanner(Context context, ViewGroup owner, int adCount);

    void setAdListener(AdListener listener);
}
