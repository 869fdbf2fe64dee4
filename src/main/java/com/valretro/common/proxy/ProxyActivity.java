/*
 * Generic activity shell whose behavior comes from a ProxyDelegate subclass named by the
 * "proxyClass" intent extra. The delegate is created by reflection before the base onCreate, and
 * every lifecycle callback is forwarded to it after the matching super call. Back press, activity
 * results and state save or restore reach super only when the delegate returns true. Any callback
 * that finds no delegate finishes the activity.
 */
package com.valretro.common.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.StringUtils;

public class ProxyActivity extends BaseActivity {
    private ProxyDelegate delegate;

    /**
     * A null delegate, for example from a missing extra, makes each forwarding call finish the
     * activity and skip the delegate.
     */
    private boolean ensureDelegate() {
        if (delegate == null) {
            finish();
            return false;
        }
        return true;
    }

    private void createDelegate() {
        // An existing delegate is attached again instead of being instantiated anew.
        if(this.delegate != null) {
            this.delegate.attach(this);
            return;
        }
        try {
            String className = getIntent().getStringExtra("proxyClass");
            if(StringUtils.isEmpty(className)) {
                finish();
                return;
            }
            // Needs an accessible no-argument constructor. A bad class name or a failed
            // construction is rethrown as RuntimeException, which crashes onCreate.
            delegate = (ProxyDelegate)Class.forName(className).newInstance();
            delegate.attach(this);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ensureDelegate() && delegate.interceptActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (ensureDelegate() && delegate.interceptBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ensureDelegate())
            delegate.onConfigChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the delegate exists even when BaseActivity redirects and
        // finishes; delegate.onCreate still runs in that case.
        createDelegate();
        super.onCreate(savedInstanceState);
        if (ensureDelegate())
            delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ensureDelegate())
            delegate.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ensureDelegate())
            delegate.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ensureDelegate())
            delegate.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (ensureDelegate())
            delegate.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Returning false skips the framework's restore of view state, although the delegate has
        // already seen the bundle.
        if (ensureDelegate() && delegate.shouldRestoreState(savedInstanceState))
            super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ensureDelegate())
            delegate.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same rule for saving: false leaves outState without the activity's saved view state.
        if (ensureDelegate() && delegate.shouldSaveState(outState))
            super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ensureDelegate())
            delegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ensureDelegate())
            delegate.onStop();
    }
}
