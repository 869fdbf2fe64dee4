/*
 * Forwards each copied-byte count from the background copy to the UI thread, where a
 * ProgressUpdate refreshes the loading text.
 */
package app.download.ui;

import com.valretro.common.util.AsyncUtils;
import com.valretro.common.util.Callback;
import com.valretro.common.util.UiUtils;

class MoveProgressListener implements Callback<Long> {

    final MoveOutTask task;
    final AsyncUtils.LoadingTask loadingTask;
    final String totalSize;

    MoveProgressListener(MoveOutTask task, AsyncUtils.LoadingTask loadingTask, String totalSize) {
        this.task = task;
        this.loadingTask = loadingTask;
        this.totalSize = totalSize;
    }

    @Override
    public void accept(Long size) {
        // Every callback posts a new ProgressUpdate, so each one carries its own size value.
        UiUtils.runOnUiThread(task.picker.activity, new ProgressUpdate(this, size));
    }

}
