/*
 * Screen with a sendEmail handler that writes a feedback mail to the address in the config. The
 * mail body ends with the package name and version details.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.base.AppConfig;
import app.base.BaseActivity;
import app.res.Layouts;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StorageUtil;

public final class FeedbackActivity extends BaseActivity {

    // start
    public static void start(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, FeedbackActivity.class));
    }

    // 发送邮件
    public void sendEmail(View v) {
        String packageName = getContext().getPackageName();
        // Appending an empty string turns the version code into a String.
        String versionCode = StorageUtil.getVersionCode(getContext()) + "";
        String versionName = StorageUtil.getVersionName(getContext());
        // The blank lines leave room for the user's text above the details; with version code 12
        // and name 1.2, the body ends with VersionCode: 12 and VersionName: 1.2.
        String body = "write your feedback here\n\n\n\n\n"
                + "Package: " + packageName + "\n"
                + "VersionCode: " + versionCode + "\n"
                + "VersionName: " + versionName;

        FileUtil.sendEmail(getContext(), AppConfig.getEmail(getContext()), "M3U8Loader Feedback", body);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.feedback);
    }
}
