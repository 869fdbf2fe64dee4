/*
 * Click handler for the input dialog's cancel button; it holds the dialog, callback and field that
 * InputCancelCallback reads through its owner.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * 输入取消
 */
class InputCancelListener implements View.OnClickListener {
    final Activity activity;
    final Dialog dialog;
    final DialogUtil.InputDialogCallback callback;
    final EditText input;

    InputCancelListener(Activity activity, Dialog dialog, DialogUtil.InputDialogCallback callback, EditText input) {
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        // The dialog is not closed here but from the callback's onDone, once hideKeyboard hands
        // control to it.
        KeyboardUtils.hideKeyboard(activity, new InputCancelCallback(InputCancelListener.this));
    }
}
