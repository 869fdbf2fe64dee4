/*
 * Screen that shows the app version, prefixed with V, and the contact email from the constant
 * section of the config.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import app.base.AppConfig;
import app.base.BaseActivity;
import app.res.Ids;
import app.res.Layouts;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.StorageUtil;

public final class AboutActivity extends BaseActivity {

    // start
    public static void start(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(Layouts.about);

        // For example, a version name of 1.2 is shown as V1.2.
        findViewTyped(Ids.version, TextView.class).setText("V" + StorageUtil.getVersionName(getContext()));

        // The config is read again each time this screen is created.
        findViewTyped(Ids.email, TextView.class).setText(AppConfig.getEmail(getContext()));
    }
}
