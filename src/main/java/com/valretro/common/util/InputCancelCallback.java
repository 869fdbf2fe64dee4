/*
 * After the keyboard is hidden on cancel, dismisses the input dialog and reports false with
 * whatever text the field holds.
 */
package com.valretro.common.util;

/**
 * 输入取消
 */
class InputCancelCallback extends KeyboardUtils.KeyboardCallback {
    final InputCancelListener owner;

    InputCancelCallback(InputCancelListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDone() {
        DialogUtil.dismissSafely(owner.dialog);
        owner.callback.onInputResult(false, owner.input.getText().toString());
    }
}
