package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * 显示消息框时
 */
class DialogShowListener implements DialogInterface.OnShowListener {
    final Activity activity;
    final Dialog dialog;
    final EditText input;

    DialogShowListener(Activity activity, Dialog dialog, EditText input) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The keyboard request waits for ShowWaitTask's short pause. The dialog passed in here is
        // not used; the stored dialog is checked later.
        AsyncUtils.execute(activity, new ShowWaitTask(DialogShowListener.this));
    }
}
