/*
 * Runs a UiAction on the activity's UI thread by wrapping it in a Runnable for
 * Activity.runOnUiThread, which runs it at once when already there.
 */
package com.valretro.common.util;

import android.app.Activity;

/**
 * 一些跟界面相关的方法
 */
public class UiUtils {
    public interface UiAction {
        void run();
    }

    /**
     * 运行方法到UI线程中
     *
     * @param action 自定义对象
     */
    public static void runOnUiThread(Activity activity, UiAction action) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                action.run();
            }
        });
    }

}
