/*
 * Screen whose goToPlay handler opens the Play Store listing for this package name with .pro
 * appended.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;
import app.res.Layouts;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.FileUtil;

public final class RateActivity extends BaseActivity {

    // start
    public static void start(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, RateActivity.class));
    }

    public void goToPlay(View v) {
        // For example, package com.example.app targets com.example.app.pro, not this app.
        FileUtil.openPlayStore(getContext(), getContext().getPackageName() + ".pro");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.rate);
    }
}
