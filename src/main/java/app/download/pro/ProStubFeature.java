/*
 * Implements M3u8Handler with the reduced, non-pro behaviour. Resolution picking always throws.
 * writeSegments joins the segment files into one output stream by plain byte copying. getOptions
 * returns fresh options that are unselected with index 2. showDialog swaps the input field for a
 * hint that only shows a toast.
 */
package app.download.pro;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.util.Callback;
import com.valretro.download.api.M3u8Handler;
import com.valretro.download.api.TaskOptions;
import com.valretro.download.core.M3U8Info;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public final class ProStubFeature implements M3u8Handler {

    @Override
    public void pickResolution(Activity activity, Callback<Integer> callback) {
        // Every call ends in this exception, and the callback is never invoked.
        throw new UnsupportedOperationException("not pro version");
    }

    @Override
    public void writeSegments(M3U8Info m3u8Info, List<M3U8Info.FileInfo> segments, byte[] keyBytes,
                              OutputStream stream, boolean deleteSegments) throws IOException {
        // Segments are appended in list order. A missing, non-regular or empty file is skipped
        // without any error, so the output simply lacks that piece.
        for (M3U8Info.FileInfo segment : segments) {
            File file = segment.file;
            if (file.exists() && file.isFile() && file.length() > 0) {
                InputStream inputStream = new FileInputStream(file);
                try {
                    // copyLarge streams the file in chunks and counts bytes as a long, so segment
                    // size is not limited by an int count.
                    IOUtils.copyLarge(inputStream, stream);
                } finally {
                    // Closing in finally releases the file handle even when the copy throws.
                    inputStream.close();
                }
                // Deletion happens only after that segment copied without an exception.
                // MergeTaskActivity passes false here, so its segments stay on disk.
                if (deleteSegments) {
                    file.delete();
                }
            }
        }
        // The handler closes the output stream after the last segment, so the caller must not
        // write to it afterwards.
        stream.close();
    }

    @Override
    public TaskOptions getOptions() {
        TaskOptions options = new TaskOptions();
        options.selected = false;
        options.index = 2;
        return options;
    }

    @Override
    public void showDialog(final Activity activity) {
        // Both views are looked up in the activity's current layout, so that layout must contain
        // proInput and proHint.
        EditText input = activity.findViewById(ViewIds.proInput);
        TextView hint = activity.findViewById(ViewIds.proHint);
        input.setVisibility(View.GONE);
        hint.setVisibility(View.VISIBLE);
        // With the input hidden, tapping the hint only shows a toast; nothing is entered or
        // stored.
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "only pro version available", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
