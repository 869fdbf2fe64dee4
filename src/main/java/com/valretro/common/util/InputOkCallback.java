/*
 * After the keyboard is hidden on OK, dismisses the input dialog and reports true with the entered
 * text.
 */
package com.valretro.common.util;

/**
 * 消息框确认
 */
class InputOkCallback extends KeyboardUtils.KeyboardCallback {
    final InputOkListener owner;

    InputOkCallback(InputOkListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDone() {
        DialogUtil.dismissSafely(owner.dialog);
        owner.callback.onInputResult(true, owner.input.getText().toString());
    }
}
