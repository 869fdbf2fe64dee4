/*
 * Base activity that applies the app's night mode, sends the user to the main activity until
 * launch has been marked handled, and keeps an EventBus registration for its lifetime. It also
 * stores one pending callback each for permission requests and activity results. Each callback is
 * cleared before it is invoked, so it fires at most once, and both are dropped in onDestroy.
 */
package com.valretro.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.valretro.common.util.Callback;
import com.valretro.common.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 应用内基础 Activity，封装 EventBus 注册、权限处理等通用逻辑。
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected volatile ActivityResultCallback activityResultCallback;
    /**
     * Static switch read in onCreate: when it is off, an active night setting leaves the default
     * mode untouched instead of forcing dark.
     */
    public static boolean nightModeEnabled = true;
    protected volatile Callback<Boolean> permissionCallback;

    /**
     * 查找指定视图
     *
     * @param viewId   视图 ID
     * @param viewType 视图类型
     */
    public <E> E findViewOf(int viewId, Class<E> viewType) {
        // Unchecked cast; a wrong viewType fails only where the caller uses the result as E.
        return (E) findViewById(viewId);
    }

    /**
     * 检查并请求权限
     *
     * @param callback    权限检查回调
     * @param permissions 要检查的权限列表
     */
    public void checkPermissions(Callback<Boolean> callback, String... permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // Only one callback is kept, so a second request made before the first answer replaces the
        // earlier callback. The request code is always 100.
        if (deniedPermissions.size() > 0) {
            this.permissionCallback = callback;
            requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 100);
        } else { // 已授予
            // When nothing needs asking, for example an empty permission list, the callback gets
            // true synchronously.
            callback.accept(true);
        }
    }

    /**
     * 返回上一页
     */
    public void back(View v) {
        finish();
    }

    /**
     * 设置 Activity 结果回调
     */
    public void setActivityResultCallback(ActivityResultCallback callback) {
        activityResultCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a pending callback reaches onResult, and it marks the application as
        // foreground first; any other result code goes to onError. Request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if(activityResultCallback != null) {
                ActivityResultCallback callback = activityResultCallback;
                activityResultCallback = null;
                ((BaseApplication)getApplication()).inBackground = false;
                callback.onResult(data);
            }
        } else if(activityResultCallback != null) {
            ActivityResultCallback callback = activityResultCallback;
            activityResultCallback = null;
            callback.onError(resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night setting on with nightModeEnabled gives MODE_NIGHT_YES; night setting off always
        // gives MODE_NIGHT_NO.
        if (FileUtil.isNightMode(this)) {
            if (nightModeEnabled) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        BaseApplication app = BaseApplication.from(this);
        // Until markLaunchHandled sets launchState to 1, every BaseActivity starts the main
        // activity in a fresh task, finishes itself, and skips EventBus registration. A null main
        // class lets it continue normally.
        if (app.launchState != 1) {
            Class<? extends Activity> cls = app.getMainActivityClass();
            if (cls != null) {
                Intent intent = new Intent(this, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
        }
        // The empty @Subscribe method below gives this class a subscriber method, which EventBus
        // requires for register to succeed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        activityResultCallback = null;
        permissionCallback = null;
    }

    @Subscribe
    public void onEventAsync(Object object) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked. An empty result array, from an interrupted request,
        // counts as denied.
        List<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        if (this.permissionCallback != null) {
            Callback<Boolean> callback = this.permissionCallback;
            this.permissionCallback = null;
            // True only when the result array is non-empty and every entry was granted.
            callback.accept(!(deniedPermissions.size() > 0 || grantResults.length == 0));
        }
    }
}
