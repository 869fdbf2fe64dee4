package com.valretro.common.webview;

/**
 * What a page reports about its document.
 */
public class DomInfo {

    public String url;

    public String title;
}
