package com.valretro.common.webview;

import android.view.ViewGroup;

/**
 * The screen that shows a CommonWebView: gives the container that full-screen page views are
 * added to.
 */
public interface WebViewHost {

    ViewGroup getContainer();

    boolean isFullscreen();
}
