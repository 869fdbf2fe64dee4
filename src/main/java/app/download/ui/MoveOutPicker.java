/*
 * Receives the destination Uri chosen in the create-document picker and starts a MoveOutTask for
 * it behind a loading dialog.
 */
package app.download.ui;

import android.net.Uri;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.AsyncUtils;
import com.valretro.common.util.Callback;
import com.valretro.common.util.FilePickerUtils;

import java.io.File;

class MoveOutPicker implements FilePickerUtils.UriCallback {

    /**
     * The three fields are read later by MoveOutTask and MoveProgressListener for the copy, the
     * deletion, the progress text and the final callback.
     */
    final BaseActivity activity;
    final File file;
    final Callback callback;

    MoveOutPicker(BaseActivity activity, File file, Callback callback) {
        this.activity = activity;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onUriPicked(final Uri uri) {
        // The copy runs in the background behind a loading dialog, not cancelable, with no initial
        // message.
        AsyncUtils.TaskOptions options = new AsyncUtils.TaskOptions();
        options.showDialog = true;
        options.message = "";
        AsyncUtils.execute(activity, options, new MoveOutTask(this, uri));
    }

}
