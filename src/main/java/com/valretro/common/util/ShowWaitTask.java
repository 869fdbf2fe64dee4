/*
 * Waits 50 ms in runInBackground, then in onComplete shows the soft keyboard for the input field,
 * but only if the dialog is still showing by then.
 */
package com.valretro.common.util;

import android.app.Dialog;

/**
 * 等待弹窗显示完成
 */
class ShowWaitTask extends AsyncUtils.TaskCallback {
    final DialogShowListener owner;

    ShowWaitTask(DialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public Object runInBackground(AsyncUtils.LoadingTask loading) {
        try {
            Thread.sleep(50);//稍等片刻，待弹窗显示后再弹出键盘
        } catch (InterruptedException e) {
            // An interrupt only shortens the wait; null is still returned.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onComplete(Object result) {
        Dialog dialog = owner.dialog;
        if (dialog != null && dialog.isShowing()) {
            KeyboardUtils.showKeyboard(owner.activity, owner.input);
        }
    }
}
