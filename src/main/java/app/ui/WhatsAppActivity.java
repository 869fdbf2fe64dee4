/*
 * Screen that shows a group invite link and its QR code, both taken from the whatsAppGroup object
 * in the config. join opens the link that is shown.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.AppConfig;
import app.base.BaseActivity;
import app.res.Ids;
import app.res.Layouts;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.FileUtil;

public final class WhatsAppActivity extends BaseActivity {

    // start
    public static void start(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, WhatsAppActivity.class));
    }

    private TextView linkText;

    public void join(View v) {
        // Opens whatever text the view holds, which onCreate set from the config url.
        FileUtil.openUrl(getContext(), linkText.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(Layouts.whatsapp);
        ImageView qrCode = findViewTyped(Ids.qrCode, ImageView.class);
        linkText = findViewTyped(Ids.linkText, TextView.class);

        // Read once on create, so a later saveConfig shows only after the screen is reopened.
        JSONObject entry = AppConfig.getConfigObject(getContext(), "whatsAppGroup");
        linkText.setText(entry.getString("url"));
        // Glide is tied to the application context and fades the QR image in over 200 ms.
        Glide.with(getContext().getApplicationContext())
                .load(entry.getString("qrcode"))
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(qrCode);
    }
}
