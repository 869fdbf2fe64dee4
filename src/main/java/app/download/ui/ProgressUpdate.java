/*
 * Sets the loading dialog text to "copied / total" on the UI thread, with both sizes formatted by
 * StringUtils.formatSize.
 */
package app.download.ui;

import com.valretro.common.util.StringUtils;
import com.valretro.common.util.UiUtils;

class ProgressUpdate implements UiUtils.UiAction {

    final MoveProgressListener listener;
    final Long size;

    ProgressUpdate(MoveProgressListener listener, Long size) {
        this.listener = listener;
        this.size = size;
    }

    @Override
    public void run() {
        listener.loadingTask.setLoadingText(StringUtils.formatSize(size) + " / " + listener.totalSize);
    }
}
