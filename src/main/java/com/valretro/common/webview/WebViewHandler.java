/*
 * Receives CommonWebView's page events and decisions. Subclasses must supply onClose and
 * onPageReady and may override the rest, whose defaults ignore the event, block no url and return
 * null from interceptRequest so the request loads normally. createWebView returns a throwaway view
 * whose first navigation is loaded in the owning web view.
 */
package com.valretro.common.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class WebViewHandler {

    private CommonWebView webView;

    public WebViewHandler(CommonWebView webView){
        this.webView = webView;
    }

    public abstract void onClose();

    public abstract void onPageReady();

    public void onRequest(WebResourceRequest request){}

    public boolean isBlocked(String url){
        return false;
    }

    public void onFavicon(Bitmap icon){}

    public void onTitleChanged(String title){}

    public void onProgress(int newProgress){}

    public WebResourceResponse interceptRequest(WebResourceRequest request){
        return null;
    }

    public void onPageStarted(String url){}

    public void onPageFinished(String url){}

    public void onDomInfo(DomInfo domInfo){}

    public void loadRequest(WebResourceRequest request){
        String url = request.getUrl().toString();
        // Only the URL is reloaded; the request's method and headers are not passed on.
        webView.loadUrl(url);
    }

    public WebView createWebView(){
        WebView newWebView = new WebView(webView.getContext());
        // 新建的WebView只接收首个跳转请求，销毁后交给当前WebView加载
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                newWebView.destroy();
                loadRequest(request);
                // Returning true tells WebView this navigation is handled, so the destroyed view
                // never loads it.
                return true;
            }
        });
        return newWebView;
    }

    public void onDownload(String url, String contentDisposition, long contentLength){}

}
