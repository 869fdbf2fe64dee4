/*
 * Common screen base whose onCreate override does nothing.
 */
package app.base;

import android.os.Bundle;

import com.valretro.common.proxy.ProxyDelegate;

public class BaseActivity extends ProxyDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
}
