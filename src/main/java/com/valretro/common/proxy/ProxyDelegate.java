/*
 * Base for screens hosted by ProxyActivity. createIntent builds the intent that names the
 * subclass, attach hands over the hosting activity, and the activity forwards lifecycle events to
 * these overridable hooks. The accessors all go through that activity, so none of them work before
 * attach.
 */
package com.valretro.common.proxy;

import app.view.binding.FormBinder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;

public abstract class ProxyDelegate {
    public static Intent createIntent(Context context, Class<? extends ProxyDelegate> cls) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra("proxyClass", cls.getName());
        return intent;
    }

    /**
     * Set by attach, which ProxyActivity calls before forwarding any lifecycle event.
     */
    private ProxyActivity activity;

    /**
     * Stays null until setContentView runs.
     */
    protected FormBinder formBinder;

    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onStart() {}

    protected void onStop() {}

    protected void onNewIntent(Intent intent) {}

    protected void onResume() {}

    protected void onRestart() {}

    protected void onPause() {}

    protected void onDestroy() {}

    /**
     * Returning true lets ProxyActivity run the default handling; false means the delegate
     * consumed the event.
     */
    public boolean interceptBackPressed() {
        return true;
    }

    public boolean interceptActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    protected boolean shouldRestoreState(Bundle savedInstanceState) {
        return true;
    }

    protected boolean shouldSaveState(Bundle outState) {
        return true;
    }

    public void onConfigChanged(Configuration config) {
    }

    protected void attach(ProxyActivity activity) {
        this.activity = activity;
    }

    public void setContentView(@LayoutRes int layoutResID) {
        this.activity.setContentView(layoutResID);
        // Each call creates a new binder and sets this delegate as its target.
        formBinder = new FormBinder(this.activity);
        formBinder.setTarget(this);
    }

    public <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }

    public ProxyActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public void finish() {
        activity.finish();
    }

    public View getView(int id) {
        return findView(id);
    }

    public <E> E findViewTyped(int id, Class<E> cls) {
        // Unchecked cast; a mismatched class fails only where the caller uses the result.
        return (E) findView(id);
    }
}
