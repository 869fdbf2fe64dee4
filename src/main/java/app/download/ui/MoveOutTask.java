/*
 * Runs a move-out in the background: it copies the picker's file to the chosen Uri with progress
 * updates, deletes the original, and then either passes the Uri to the picker's callback or shows
 * a failure toast.
 */
package app.download.ui;

import android.net.Uri;
import android.widget.Toast;

import com.valretro.common.util.AsyncUtils;
import com.valretro.common.util.FileUtils;
import com.valretro.common.util.StringUtils;

import java.io.IOException;

class MoveOutTask extends AsyncUtils.TaskCallback {

    final MoveOutPicker picker;
    final Uri uri;

    MoveOutTask(MoveOutPicker picker, Uri uri) {
        this.picker = picker;
        this.uri = uri;
    }

    @Override
    public Object runInBackground(final AsyncUtils.LoadingTask task) {
        // The total is taken from the source length before copying, so every progress line shares
        // the same denominator.
        final String totalSize = StringUtils.formatSize(picker.file.length());
        try {
            FileUtils.copyFileToUri(picker.activity, picker.file, uri, new MoveProgressListener(this, task, totalSize));
            // The source is deleted only after copyFileToUri returns without throwing.
            picker.file.delete();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // An exception without a message still gives a non-null result, so it is not read as
            // success.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    public void onComplete(Object result) {
        if (result == null) {
            // Success hands over the destination Uri, which FileManagerActivity uses only to
            // trigger a reload.
            picker.callback.accept(uri);
        } else {
            Toast.makeText(picker.activity, "Move fail: " + result.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
