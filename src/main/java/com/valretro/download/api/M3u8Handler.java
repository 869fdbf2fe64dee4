/*
 * Pluggable M3U8 hooks stored through DownloadApi.setCallback: showing a dialog, supplying task
 * options, choosing a resolution through a callback, and writing segment files with a key to an
 * output stream.
 */
package com.valretro.download.api;

import android.app.Activity;

import com.valretro.common.util.Callback;
import com.valretro.download.core.M3U8Info;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface M3u8Handler {

    void showDialog(Activity activity);

    TaskOptions getOptions();

    void writeSegments(M3U8Info m3u8, List<M3U8Info.FileInfo> files, byte[] key, OutputStream output, boolean cleanEnv)
            throws IOException;

    void pickResolution(Activity activity, Callback<Integer> callback);

}
