/*
 * Support for HLS downloads. resolveUrl turns a playlist entry into an absolute URL based on the
 * playlist's own URL. mergeSegments writes the downloaded segments into one file on a background
 * thread. It marks the plan as merging, records the output path, name and size, and reports finish
 * or error to the given task.
 */
package com.valretro.download.core;

import android.content.Context;
import android.net.Uri;

import com.valretro.common.util.ContentUtils;
import com.valretro.common.util.StringUtils;
import com.valretro.download.api.DownloadApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class M3u8Utils {
    /**
     * @param url     maybe absolute: http://..... or relative: /aaa/ccc/b.png or relative: aa/b.png or relative: b.png
     */
    public static String resolveUrl(String m3u8Url, String url) {
        // Any value starting with "http" is returned unchanged as an absolute URL.
        if (url.startsWith("http")) return url;
        if (url.startsWith("/")) {//"/xxx/b.png"
            Uri uri = ContentUtils.toUri(m3u8Url);
            int port = uri.getPort();
            return uri.getScheme() + "://" + uri.getHost() + (port > 0 ? ":" + port : "") + url;
        }
        // "aa/b.png" or "b.png"
        Uri uri = ContentUtils.toUri(m3u8Url);
        int port = uri.getPort();
        // An empty path counts as "/", so the slash found below is never the scheme's.
        String urlPrefix = uri.getScheme() + "://" + uri.getHost() + (port > 0 ? ":" + port : "")
                + (StringUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath());
        int index = urlPrefix.lastIndexOf("/");
        return urlPrefix.substring(0, index) + "/" + url;
    }

    /**
     * 合并的最终的文件实例
     */
    public static void mergeSegments(final Context context, final DownloadTask task, final M3U8Info m3u8Info,
                                     final List<M3U8Info.FileInfo> fileInfos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Plan.updateStatus(task.getTaskId(), Plan.Status_Merging);
                    String filename = DownloadTask.getUniqueFileName(context, task.getTaskId());
                    // VodDownloadTask saves a fetched key under this name. Without the file, key
                    // stays null.
                    File keyFile = new File(DownloadTask.getTaskDir(context, task.getTaskId()) + "AES-128.key");
                    byte[] key = null;
                    if (keyFile.exists()) {
                        key = FileUtils.readFileToByteArray(keyFile);
                    }
                    File outFile = new File(DownloadTask.getDownloadDir(context) + filename);
                    DownloadApi.getCallback().writeSegments(m3u8Info, fileInfos, key,
                            new FileOutputStream(outFile), true);
                    // The size and path are recorded only after writeSegments returns. Any
                    // exception goes to task.onError instead of onFinish.
                    Plan.updateTarget(task.getTaskId(), outFile.getAbsolutePath(), filename, outFile.length());
                    task.onFinish();
                } catch (Exception e) {
                    task.onError(e);
                }
            }
        }).start();
    }
}
