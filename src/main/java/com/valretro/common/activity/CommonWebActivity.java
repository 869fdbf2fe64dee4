/*
 * Activity that shows a CommonWebView. start turns asset-relative paths into file URLs and passes
 * the result as the "url" extra, and onCreate loads it after wiring the view's host and handler.
 * Back navigation walks the web history before leaving the activity.
 */
package com.valretro.common.activity;

import app.lib.common.Ids;
import app.lib.common.Layouts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.WebViewHandler;
import com.valretro.common.webview.WebViewHost;

/**
 * 通用网页活动，用于显示外部链接或 assets 页面。
 */
public class CommonWebActivity extends BaseActivity {
    private static final String TAG = CommonWebActivity.class.getSimpleName();

    private FrameLayout container;
    private CommonWebView webView;

    private void setupWebView() {
        // Gives the web view this activity's container and reports a host that is never
        // fullscreen.
        WebViewHost host = new WebViewHost() {
            @Override
            public ViewGroup getContainer() {
                return CommonWebActivity.this.container;
            }

            @Override
            public boolean isFullscreen() {
                return false;
            }
        };
        WebViewHandler handler = new WebViewHandler(webView) {

            @Override
            public void onPageReady() {
                // When the page signals ready, the handler steps back through history if it can,
                // otherwise it closes the activity, the same as the back button.
                if (CommonWebActivity.this.webView != null && CommonWebActivity.this.webView.canGoBack()) {
                    CommonWebActivity.this.webView.goBack();
                } else {
                    CommonWebActivity.this.finish();
                }
            }

            @Override
            public void onClose() {
                CommonWebActivity.this.finish();
            }
        };
        webView.attachHandlers(host, handler);
    }

    public static void start(Context context, String url) {
        String fullUrl = url;
        if (fullUrl.startsWith("/")) {
            fullUrl = "file:///android_asset" + fullUrl;
        }
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("url", fullUrl);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_common_web);

        container = findViewOf(Ids.container, FrameLayout.class);
        webView = findViewOf(Ids.webView, CommonWebView.class);

        // Handlers are attached before loadUrl, so callbacks from the first load reach this
        // activity.
        setupWebView();

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed after super.onDestroy and then nulled, so later back presses or handler calls
        // see null and finish instead.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
