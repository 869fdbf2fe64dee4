/*
 * Wraps WebView so a host screen can follow and shape page loading through one WebViewHandler. The
 * constructor enables JavaScript and registers MediaBridge with this view; attachHandlers must
 * then be called to install the clients, and until then getWebViewHandler returns null. Every
 * resource request is recorded in the RequestMonitor, reported, then either blocked or handed to
 * the handler, and full-screen views go into the host's container.
 */
package com.valretro.common.webview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.Callback;

import java.io.ByteArrayInputStream;

/**
 * A WebView that runs JavaScript, exposes MediaBridge to the page as "MediaBridge", records the
 * page's media requests and reports page events to a WebViewHandler.
 */
public class CommonWebView extends WebView {

    /**
     * The global name page scripts use to reach the bridge object.
     */
    public static final String BRIDGE_NAME = "MediaBridge";

    /** Shown while the page extracts media; MediaBridge dismisses and clears it. */
    public Dialog extractDialog;

    /** Receives the extracted media once; MediaBridge clears it after calling it. */
    public Callback<JSONObject> extractCallback;

    private final RequestMonitor requestMonitor = new RequestMonitor();
    /**
     * Set only by attachHandlers.
     */
    private WebViewHandler handler;

    @SuppressLint("SetJavaScriptEnabled")
    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Registered in the constructor, before any page loads, since an added interface becomes
        // visible to pages only from the next load.
        addJavascriptInterface(new MediaBridge(this), BRIDGE_NAME);
    }

    public WebViewHandler getWebViewHandler() {
        return handler;
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    /**
     * Each call replaces both clients and the download listener; host is used only to place and
     * remove full-screen views.
     */
    public void attachHandlers(WebViewHost host, WebViewHandler handler) {
        this.handler = handler;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                handler.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                handler.onPageFinished(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this on a background thread, so record, onRequest, isBlocked and
                // interceptRequest run off the UI thread; recording comes first, so even blocked
                // requests appear in the monitor.
                requestMonitor.record(request);
                handler.onRequest(request);
                if (handler.isBlocked(request.getUrl().toString())) {
                    // A blocked request gets an empty text/plain body instead of going to the
                    // network.
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                // Null from interceptRequest lets WebView load the request itself.
                return handler.interceptRequest(request);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            private View customView;
            private CustomViewCallback customViewCallback;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                handler.onProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                handler.onTitleChanged(title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                handler.onFavicon(icon);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebViewTransport transport = (WebViewTransport) resultMsg.obj;
                // The new page opens in the WebView the handler creates; returning true tells
                // WebView that a window was made.
                transport.setWebView(handler.createWebView());
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time: a second request is declined at once.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                // The full-screen view fills the host's container.
                host.getContainer().addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // A hide with no shown view is ignored.
                if (customView == null) {
                    return;
                }
                host.getContainer().removeView(customView);
                // Clearing the fields lets the next onShowCustomView be accepted.
                customView = null;
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        });
        // userAgent and mimetype are not passed on; the handler gets only url, contentDisposition
        // and contentLength.
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                handler.onDownload(url, contentDisposition, contentLength));
    }
}
