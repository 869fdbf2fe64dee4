package com.m3u8loader.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ad.admob.AdMobProvider;
import app.download.pro.ProStubFeature;
import app.ui.RateActivity;
import com.valretro.ad.api.AdManager;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.Callback;
import com.valretro.common.util.StorageUtil;
import com.valretro.download.api.DownloadApi;

/**
 * The app's Application: joins the database (opened by the base class), the M3U8 handler of the free
 * version, the ad provider and the notification receiver.
 */
public class BaseApplication extends com.valretro.common.activity.BaseApplication {

    public static BaseApplication from(Context context) {
        return (BaseApplication) context.getApplicationContext();
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    /**
     * Runs the callback only in the pro version; otherwise the user is led to the pro page.
     */
    public void runIfPro(Callback callback) {
        if (DownloadApi.getCallback().getOptions().selected) {
            callback.accept(null);
            return;
        }
        // Started from the application context, so the page needs a task of its own.
        Intent intent = ProxyDelegate.createIntent(this, RateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // DownloadService builds every notification action for this receiver.
        StorageUtil.putString(this, "download_notification_class", NotificationReceiver.class.getName());
        DownloadApi.setCallback(new ProStubFeature());
        AdManager.setProvider(new AdMobProvider());
        AdManager.init(this);
    }
}
