/*
 * Carries a single public boolean, enabled, with no logic of its own.
 */
package com.valretro.common.webview;

public class ViewState {

    public boolean enabled;

}
