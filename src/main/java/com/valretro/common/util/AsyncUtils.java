/*
 * Runs a caller's work on a background thread, optionally behind a loading dialog tied to an
 * activity, then hands the result back on the UI thread. execute builds a LoadingTask from the
 * activity, options and TaskCallback. In order, onPreExecute calls onStart and may show the
 * dialog, doInBackground calls runInBackground, and onPostExecute dismisses the dialog and calls
 * onComplete. The activity is held weakly, and both the background work and the completion
 * callback are skipped once it is gone or destroyed.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;

import com.valretro.common.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * 一些执行异步任务的工具类
 */
public class AsyncUtils {


    public abstract static class TaskCallback {

        /**
         * Runs on the UI thread before any dialog exists, so loadingView is still null and
         * setLoadingText calls made here have no visible effect.
         */
        public void onStart(LoadingTask loadingTask) {

        }

        /**
         * 该方法运行在后台线程(非 UI 线程) ，可以在该方法中进行耗时操作比如从网络获取数据等。
         */
        public abstract Object runInBackground(LoadingTask loadingTask);


        /**
         * onPostExecute 方法在 doInBackground 完成以后触发 ， 该方法在 UI 线程中执行。 AsyncTask 会传递 doInBackground 的执行结果过到此方法中 ， 用户可以把该结果显示到 UI 组件中。
         */
        public abstract void onComplete(final Object resultObject);
    }

    /**
     * 可显示加载对话框的后台异步任务，任务完成后通过回调onComplete回到UI主线程。
     */
    public static class LoadingTask extends AsyncTask<Object, Object, Object> {

        /**
         * A weak reference does not keep the activity reachable, so every use goes through get()
         * and must allow for null.
         */
        private WeakReference<Activity> activityRef;
        private TaskOptions options;
        private TaskCallback callback;
        /**
         * Set only in onPreExecute when a dialog is shown; otherwise it stays null, which is why
         * every dismiss path checks it.
         */
        private Dialog dialog;

        public LoadingTask(Activity act, TaskOptions options, TaskCallback callback) {
            activityRef = new WeakReference<>(act);

            this.options = options;
            this.callback = callback;

            /* 如果没有设置options，则不显示对话框 */
            if (options == null) {
                // The override to false is needed because the TaskOptions constructor defaults
                // showDialog to true; with a non-null options object every later read of options
                // is safe from null.
                this.options = new TaskOptions();
                this.options.showDialog = false;
                this.options.cancelable = false;
            }
        }

        /**
         * Found by id inside the dialog's window, so it is null when no dialog was created.
         */
        private TextView loadingView;

        /**
         * 检测activity是否还在活着
         */
        private boolean isActivityAlive() {
            // Covers two cases: the activity was garbage-collected, so get() returns null, or it
            // still exists but has been destroyed.
            Activity activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                return true;
            }
            return false;
        }

        public void setLoadingText(final String text) {
            Activity activity = activityRef.get();
            // Posted to the UI thread because the view may only be touched there. loadingView is
            // assigned only when onPreExecute created a dialog; without one the text is dropped.
            UiUtils.runOnUiThread(activity, new UiUtils.UiAction() {
                @Override
                public void run() {
                    if (loadingView != null) loadingView.setText(text);
                }
            });
        }

        @Override
        protected Object doInBackground(Object... objs) {
            /*
             * 只有activity可用的情况下才运行，同时传入当前LoadingTask对象以便修改加载文字，
             * 之后返回回调的结果
             */
            if (isActivityAlive()) {
                // Passing the task lets background code call setLoadingText, which posts the
                // change to the UI thread.
                return callback.runInBackground(this);
            }
            // A dead activity yields a null result, and onPostExecute then finds the activity dead
            // again and skips onComplete.
            return null;
        }

        @Override
        protected void onCancelled() {
            // After cancel(true), AsyncTask calls this instead of onPostExecute, so onComplete
            // never runs for a cancelled task; only the dialog is cleaned up.
            if (options.showDialog) {
                if (dialog != null) {
                    DialogUtil.dismissSafely(dialog);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // If the activity died while the work ran, neither the dismiss nor onComplete happens.
            if (isActivityAlive()) {
                if (options.showDialog) {
                    if (dialog != null) {
                        DialogUtil.dismissSafely(dialog);
                    }
                }
                callback.onComplete(result);
            }
        }

        /*
         * 任务执行之前的准备阶段，运行在UI线程
         */
        @Override
        protected void onPreExecute() {
            callback.onStart(this);

            /* 只有在activity可用的情况下才显示dialog */
            if (isActivityAlive() && options.showDialog) {

                DialogInterface.OnCancelListener listener = null;
                Activity activity = null;
                String message = null;
                boolean cancelable = false;
                // Only a cancelable dialog gets a listener; cancelling the dialog calls
                // cancel(true), which interrupts the worker thread and leads to onCancelled.
                if (options.cancelable) {
                    activity = activityRef.get();
                    message = options.message;
                    cancelable = true;
                    listener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            cancel(true);
                        }
                    };
                } else {
                    activity = activityRef.get();
                    message = options.message;
                }

                dialog = DialogUtil.createLoadingDialog(activity, message, cancelable, listener);
                loadingView = dialog.getWindow().getDecorView().findViewById(R.id.tv_loading_text);
                DialogUtil.showDialogSafely(dialog);
            }
        }
    }

    /**
     * Defaults are a visible, non-cancelable dialog with the message "Loading"; callers change the
     * public fields directly.
     */
    public static class TaskOptions {
        public boolean showDialog;
        public boolean cancelable;
        public String message;

        public TaskOptions() {
            showDialog = true;
            cancelable = false;
            message = "Loading";
        }
    }

    public static void execute(Activity act, TaskOptions options, TaskCallback callback) {
        LoadingTask task = new LoadingTask(act, options, callback);
        // Each call creates a new cached thread pool, so the task does not queue behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public static void execute(Activity act, TaskCallback callback) {
        // Null options make the constructor install options that show no dialog.
        execute(act, null, callback);
    }
}
