/*
 * Application base that tracks the current activity and whether the app is in the foreground
 * through activity lifecycle callbacks, and exposes hooks for foreground and background
 * transitions. It also holds launchState, which BaseActivity reads to decide whether to redirect
 * to the main activity, and it initializes DatabaseUtil at startup.
 */
package com.valretro.common.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.valretro.common.util.DatabaseUtil;

import java.lang.ref.WeakReference;

/**
 * 基础应用程序类，用于跟踪应用生命周期和前台状态。
 */
public abstract class BaseApplication extends MultiDexApplication {
    protected static final String TAG = BaseApplication.class.getSimpleName();

    public static BaseApplication from(Context context) {
        // Assumes the manifest declares a BaseApplication subclass; otherwise the cast throws
        // ClassCastException.
        return (BaseApplication)context.getApplicationContext();
    }

    /**
     * A weak reference lets a finished activity be garbage collected; a cleared reference counts
     * as not in the foreground.
     */
    private volatile WeakReference<Activity> currentActivity;
    /**
     * Starts at -1 and becomes 1 through markLaunchHandled. BaseActivity only checks whether it
     * equals 1.
     */
    protected int launchState = -1;
    /**
     * Number of activities started but not yet stopped. Crossings between 0 and 1 drive the
     * enter-foreground and enter-background hooks.
     */
    private volatile int startedCount = 0;
    protected volatile boolean inBackground = true;

    /**
     * 获取指定活动
     *
     * @return 主活动类 Class 对象，如果未指定则返回 null
     */
    public abstract Class<? extends Activity> getMainActivityClass();

    /**
     * 判断当前前台
     *
     * @param activity 是否是 activity
     */
    public synchronized boolean isForeground(Activity activity) {
        // True only for the activity most recently created or resumed, and only while inBackground
        // is false.
        if (currentActivity == null)
            return false;
        Activity act = currentActivity.get();
        if (act == null)
            return false;
        if (act != activity)
            return false;
        return !inBackground;
    }

    /**
     * 回调 进入前台
     */
    public void onEnterForeground() {
    }

    /**
     * 回调 进入后台
     */
    public void onEnterBackground() {
    }

    /**
     * 标记启动已处理
     */
    public synchronized void markLaunchHandled() {
        launchState = 1;
    }

    /**
     * 注册 Activity 生命周期回调
     */
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = new WeakReference<>(activity);
                inBackground = false;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                // Only the first start after every activity has stopped, a count of 0 going to 1,
                // counts as returning to the foreground.
                if (startedCount == 1) {
                    inBackground = false;
                    onEnterForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
                inBackground = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                // Moving from activity A to B starts B before stopping A, so the count goes 1, 2,
                // 1 and neither hook fires. Only stopping the last one (1 to 0) marks the app as
                // backgrounded.
                if (startedCount == 0) {
                    inBackground = true;
                    onEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        DatabaseUtil.init(context);
        registerLifecycleCallbacks();
    }
}
