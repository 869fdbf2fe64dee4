/*
 * Hides or shows the soft keyboard through InputMethodManager. hideKeyboard reports at once
 * through onResult whether the hide request was accepted. When rejected, onDone follows
 * immediately; when accepted, onDone waits until the input method sends its result and a further
 * 300 ms pause has run as a dialog-free AsyncUtils task. showKeyboard focuses the view and then
 * asks for the keyboard.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 控制键盘的工具类
 */
public class KeyboardUtils {

    public abstract static class KeyboardCallback {
        /**
         * Optional hook, empty by default; only onDone must be implemented.
         */
        public void onResult(boolean success) {

        }

        public abstract void onDone();
    }

    /**
     * 隐藏键盘
     *
     * @param activity 界面上下文
     */
    public static void hideKeyboard(Activity activity, KeyboardCallback callback) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a null Handler the result arrives on whatever thread sends it, so the wait and
        // onDone go through AsyncUtils, whose onComplete runs on the UI thread.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // AsyncUtils skips both the wait and onComplete when the activity is destroyed, so
                // onDone is not called in that case.
                AsyncUtils.execute(activity, null, new AsyncUtils.TaskCallback() {
                    @Override
                    public Object runInBackground(AsyncUtils.LoadingTask loadingTask) {
                        try {
                            /* 等待300毫秒后再回调 */
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onComplete(Object o) {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
            }
        };
        boolean result = inputMethodManager.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getWindowToken(), 0, resultReceiver);
        // On a false return onDone is called here directly rather than waiting for the receiver.
        if (!result) {
            if (callback != null) {
                callback.onResult(false);
                callback.onDone();
            }
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * 显示键盘
     *
     * @param activity  界面上下文
     * @param focusView 焦点view
     */
    public static void showKeyboard(Activity activity, View focusView) {
        // Focus is requested first so that the view the keyboard is shown for is the one holding
        // focus.
        focusView.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(focusView, 0);
    }
}
