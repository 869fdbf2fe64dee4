/*
 * Click handler for the input dialog's OK button, holding the state that InputOkCallback reads
 * through its owner.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * 消息框确认
 */
class InputOkListener implements View.OnClickListener {
    final EditText input;
    final Activity activity;
    final Dialog dialog;
    final DialogUtil.InputDialogCallback callback;

    InputOkListener(EditText input, Activity activity, Dialog dialog, DialogUtil.InputDialogCallback callback) {
        this.input = input;
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Empty input ignores the click and leaves the dialog open; text is not trimmed, so a
        // single space counts as input.
        if (!input.getText().toString().isEmpty()) {
            KeyboardUtils.hideKeyboard(activity, new InputOkCallback(InputOkListener.this));
        }
    }
}
