/*
 * Builds and shows the app's modal dialogs (message, confirm, list, text input, loading) and popup
 * menus on an Activity. createDialog gives the shared look and sizing, each show method fills in
 * its layout's views and click handlers, and showDialogSafely shows a dialog only when its
 * activity is in the foreground. Buttons close the dialog through dismissSafely before reporting
 * the choice to the caller's listener.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.textfield.TextInputLayout;
import com.valretro.common.R;
import com.valretro.common.activity.BaseApplication;
import com.valretro.juicer.view.JListView;

public class DialogUtil {


    /**
     * Shows a message with a single OK button that only closes the dialog; back presses and
     * outside touches do not close it.
     */
    public static void showMessage(Activity activity, String msg) {
        final Dialog dialog = createDialog(activity, R.layout.dialog_message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Views are looked up from the window's decor root because setContentView placed the
        // inflated layout inside that window.
        View contentView = dialog.getWindow().getDecorView().getRootView();
        TextView tvMsg = contentView.findViewById(R.id.tv_message);
        tvMsg.setText(msg + "\t");

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely(dialog);
            }
        });

        showDialogSafely(dialog);
    }

    /**
     * listener must be non-null; each button dismisses the dialog first and then calls it, with
     * true for OK and false for cancel.
     */
    public static void showConfirm(Activity activity, String msg, final ConfirmListener listener) {
        final Dialog dialog = createDialog(activity, R.layout.dialog_confirm);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View contentView = dialog.getWindow().getDecorView().getRootView();
        TextView tvMsg = contentView.findViewById(R.id.tv_message);
        tvMsg.setText(msg + "\t");

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely(dialog);
                listener.onResult(true);
            }
        });

        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely(dialog);
                listener.onResult(false);
            }
        });

        showDialogSafely(dialog);
    }

    public static Dialog createDialog(Activity activity, int layoutId) {
        // Width is 85% of the activity's current decor width, e.g. 1080 px gives (int)918.0 = 918;
        // before the activity has been laid out the width is 0.
        int dialogWidth = (int)(activity.getWindow().getDecorView().getWidth()*0.85f);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0f);

        // 0.3 dims the screen behind the dialog to 30%.
        dialog.getWindow().setDimAmount(0.3f);
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, so these explicit params make it fill the
        // dialog's width and wrap its height.
        dialog.setContentView(inflater.inflate(layoutId, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return dialog;
    }

    /**
     * Builds but does not show a loading dialog; the caller shows it, for example with
     * showDialogSafely.
     */
    public static Dialog createLoadingDialog(Activity activity, String text, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_loading, null);

        // The content is a fixed 160 dp square, converted to pixels for the screen density.
        int size = DensityUtil.dpToPx(activity, 160f);

        Dialog dlg = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dlg.setContentView(contentView, new ViewGroup.LayoutParams(size, size));
        dlg.setCancelable(cancelable);

        dlg.getWindow().setWindowAnimations(R.style.LoadingDialogAnimation);
        dlg.getWindow().setBackgroundDrawableResource(R.drawable.bg_loading_dialog);

        dlg.getWindow().setElevation(0);
        dlg.getWindow().getDecorView().setElevation(0f);

        dlg.getWindow().setDimAmount(0.3f);

        if (onCancelListener != null) {
            dlg.setOnCancelListener(onCancelListener);
        }

        // The label is only set for non-empty text; otherwise the layout's own text stays.
        if (!StringUtils.isEmpty(text)) {
            TextView tvText= contentView.findViewById(R.id.tv_loading_text);
            tvText.setText(text);
        }

        return dlg;
    }

    /**
     * 更安全的关闭方法，关闭时出现的异常（如 View not attached to window manager）只打印不抛出
     */
    public static void dismissSafely(Dialog dlg) {
        if (dlg == null) {
            return;
        }

        try {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a titled list; tapping an item closes the dialog and reports its index and text, while
     * cancel just closes it without calling the listener.
     */
    public static void showListDialog(Activity activity, String title, String[] items, final ListItemClickListener listener) {
        final Dialog dialog = createDialog(activity, R.layout.dialog_list);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View contentView = dialog.getWindow().getDecorView().getRootView();
        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        //取消按钮
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely(dialog);
            }
        });

        //值列表
        JListView listView = contentView.findViewById(R.id.lv_list);

        // Each row is taken as 44 dp, capped at 60% of the activity height; at 3 px per dp, 5
        // items give 660 px, while 20 items give 2640 px and are cut to 1200 on a 2000 px screen.
        int height = items.length * DensityUtil.dpToPx(activity, 44);

        int maxHeight = (int)(activity.getWindow().getDecorView().getHeight()*0.6f);
        if (height > maxHeight) {
            height=maxHeight;
        }
        // The cast requires the list's parent in dialog_list to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);

        for (String item : items) {
            JSONObject json=new JSONObject();
            json.put("text", item);
            listView.bindItem(json, R.layout.item_dialog_list,false);
        }

        listView.setOnListClickListener(new JListView.OnListItemListener() {
            @Override
            public void onItemClick(View view, JSONObject json, int position) {
                dismissSafely(dialog);
                // listener may be null; the dialog still closes.
                if (listener != null) {
                    listener.onItemClick(position, json.getString("text"));
                }
            }
        });

        showDialogSafely(dialog);
    }

    /**
     * Shows a popup menu of items at anchorView and reports the chosen item's position and title;
     * listener must be non-null.
     */
    public static void showPopupMenu(Activity activity, View anchorView, String[] items, final MenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(activity, anchorView, Gravity.NO_GRAVITY,0, R.style.PopupMenuStyle);
        for (String item : items) {
            popupMenu.getMenu().add(item);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                // Position is recovered by matching titles, so with duplicate strings the index of
                // the first match is reported.
                for(int i=0; i<items.length; i++) {
                    if (title.equals(items[i])) {
                        listener.onItemClick(i, title);
                        break;
                    }
                }

                return false;
            }
        });

        popupMenu.show();
    }

    public interface ListItemClickListener {
        void onItemClick(int position, String value);
    }

    public interface MenuItemClickListener {
        void onItemClick(int position, String value);
    }

    public interface ConfirmListener {
        void onResult(boolean result);
    }

    /**
     * Shows a text input with OK and cancel; OK with empty text does nothing, and both buttons
     * hide the keyboard before dismissing and calling onInputResult with the field's current text.
     */
    public static void showInputDialog(final Activity activity, String hint, String defaultValue, final InputDialogCallback callback) {
        final Dialog dialog = createDialog(activity, R.layout.dialog_input);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View contentView = dialog.getWindow().getDecorView().getRootView();
        final EditText edittext = contentView.findViewById(R.id.et_input);
        final TextInputLayout inputLayout= contentView.findViewById(R.id.til_input);

        if (hint != null) {
            edittext.setHint(hint);
            inputLayout.setHint(hint);
        }
        if (defaultValue != null) {
            edittext.setText(defaultValue);
            // Selecting the default lets the first keystroke replace it.
            edittext.selectAll();//全选默认内容
        }

        //确定
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new InputOkListener(edittext, activity, dialog, callback));

        //取消
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new InputCancelListener(activity, dialog, callback, edittext));

        // On show, DialogShowListener brings up the keyboard for this field after a short wait.
        dialog.setOnShowListener(new DialogShowListener(activity, dialog, edittext));

        // onCreated runs before the dialog is shown, so the callback can configure the field
        // first.
        callback.onCreated(edittext);

        showDialogSafely(dialog);
    }

    /**
     * onInputResult is required; onCreated is an optional hook with an empty default.
     */
    public static abstract class InputDialogCallback {
        public abstract void onInputResult(boolean pressOk, String text);

        public void onCreated(EditText input) {

        }
    }

    /**
     * Shows the dialog only when its context resolves to an Activity that BaseApplication reports
     * as in the foreground; otherwise it returns without showing and without telling the caller.
     */
    public static void showDialogSafely(Dialog dialog) {
        Context context = dialog.getContext();
        if (context == null) {
            return;
        }

        // A themed Dialog's context wraps the activity, so one layer is unwrapped; a context
        // wrapped twice would not reach the Activity and the dialog is not shown.
        if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        if (context == null) {
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (BaseApplication.from(activity).isForeground(activity)) {
                dialog.show();
            }
        }
    }
}
