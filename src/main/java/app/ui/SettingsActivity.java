/*
 * Settings screen that shows the download thread count and the current storage location. It has
 * handlers that open the about screen, a location picker and a thread picker. Both pickers call
 * refresh when they report back, so the text views are updated after each choice. The fields must
 * be bound in onCreate before refresh first runs.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;
import app.res.Ids;
import app.res.Layouts;
import com.m3u8loader.component.BaseApplication;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.Callback;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.api.StorageLocation;

public final class SettingsActivity extends BaseActivity {

    // start
    public static void start(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, SettingsActivity.class));
    }

    // 显示线程数
    private TextView threadText;
    private TextView locationNameText;
    private TextView locationPathText;

    private void refresh() {
        // 显示线程数
        int maxTaskThreadCount = DownloadApi.getCallback().getOptions().index;
        threadText.setText("" + maxTaskThreadCount);

        StorageLocation current = StorageLocation.getCurrent(getContext());
        locationNameText.setText(current.name);
        locationPathText.setText(current.path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(Layouts.settings);

        threadText = findViewTyped(Ids.threadText, TextView.class);
        // The views with ids pathText and sizeText hold the location name and the location path.
        locationNameText = findViewTyped(Ids.pathText, TextView.class);
        locationPathText = findViewTyped(Ids.sizeText, TextView.class);

        refresh();
    }

    public void about(View v) {
        AboutActivity.start(getActivity());
    }

    // 下载位置
    public void downloadLocation(View v) {
        StorageLocation.showPicker(getActivity(), v, new Callback<String>() {
            @Override
            public void accept(String base) {
                // The chosen base is ignored; refresh reads the current location again.
                refresh();
            }
        });
    }

    public void thread(View v) {
        // The thread picker is opened only from inside the callback handed to runIfPro.
        BaseApplication.from(getContext()).runIfPro(new Callback() {
            @Override
            public void accept(Object o) {
                DownloadApi.getCallback().pickResolution(getActivity(), new Callback<Integer>() {
                    @Override
                    public void accept(Integer maxThread) {
                        // 刷新线程数显示
                        refresh();
                    }
                });
            }
        });
    }
}
