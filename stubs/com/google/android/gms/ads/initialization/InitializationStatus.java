// Plain stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): no ad service,
// so no adapter has a status.
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {
    public Map<String, Object> getAdapterStatusMap() {
        return Collections.emptyMap();
    }
}
