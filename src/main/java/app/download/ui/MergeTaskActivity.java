/*
 * Lists the files of one download task and can merge its segments into a single video on demand.
 * onCreate resolves taskDir from the taskId extra and shows each regular file there. forceMerge
 * reads video.json in the background, either as a full M3U8Info or as one segment entry per line.
 * It keeps only segments whose file exists on disk and loads the optional key file. It then writes
 * everything through the download callback into a new, timestamped .mp4 in the download folder,
 * and opens the file manager after success.
 */
package app.download.ui;

import app.download.pro.LayoutIds;
import app.download.pro.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.AsyncUtils;
import com.valretro.common.util.StringUtils;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3U8Info;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class MergeTaskActivity extends ProxyDelegate {

    /**
     * Each row only carries a title key holding an absolute file path.
     */
    private JListView listView;
    /**
     * Every task file name is appended directly to this string, so it must end with a separator.
     */
    private String taskDir;

    /**
     * Starts this screen for one task; onCreate reads back a taskId of 0 if the extra is missing.
     */
    public static void startMergeTask(Context context, long taskId) {
        Intent intent = createIntent(context, MergeTaskActivity.class);
        intent.putExtra("taskId", taskId);
        context.startActivity(intent);
    }

    /**
     * Shows only regular files. A missing folder, or one that cannot be listed, leaves an empty
     * list.
     */
    private void loadFiles() {
        listView.getAdapter().clear(false);
        File dir = new File(taskDir);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File item : files) {
                    if (item.isFile()) {
                        JSONObject jo = new JSONObject();
                        jo.put("title", item.getAbsolutePath());
                        listView.bindItem(jo, LayoutIds.mergeTaskItem, false);
                    }
                }
            }
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    public void forceMerge(View anchor) {
        final File jsonFile = new File(taskDir + "video.json");
        // This check runs on the calling thread before any dialog, so a missing video.json never
        // starts a background task.
        if (!jsonFile.exists()) {
            Toast.makeText(getContext(), "video.json not found", Toast.LENGTH_SHORT).show();
            return;
        }

        AsyncUtils.TaskOptions options = new AsyncUtils.TaskOptions();
        options.showDialog = true;
        options.message = "merging...";
        AsyncUtils.execute(getActivity(), options, new AsyncUtils.TaskCallback() {
            @Override
            public Object runInBackground(AsyncUtils.LoadingTask task) {
                M3U8Info m3u8Info = null;
                // A parse failure is only printed; m3u8Info stays null and the line-by-line branch
                // below takes over.
                try {
                    String content = FileUtils.readFileToString(jsonFile, "utf-8");
                    m3u8Info = JSON.parseObject(content, M3U8Info.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    List<M3U8Info.FileInfo> segments = new LinkedList<>();
                    // A one-line segment list also parses as a whole, but with no fileInfos.
                    if (m3u8Info != null && m3u8Info.fileInfos != null) {
                        for (M3U8Info.FileInfo fileInfo : m3u8Info.fileInfos) {
                            // A segment's file name is the MD5 of its URL plus "_ts". Missing
                            // segments are dropped without notice, and the order follows
                            // video.json.
                            String fileName = StringUtils.md5(fileInfo.url) + "_ts";
                            File tsFile = new File(taskDir + fileName);
                            if (tsFile.exists()) {
                                fileInfo.file = tsFile;
                                segments.add(fileInfo);
                            }
                        }
                    } else {
                        // Each non-empty line is parsed as a single FileInfo. One malformed line
                        // throws, and the whole merge fails with that exception.
                        List<String> lines = FileUtils.readLines(jsonFile, "utf-8");
                        for (String line : lines) {
                            if (StringUtils.isEmpty(line)) {
                                continue;
                            }
                            M3U8Info.FileInfo fileInfo = JSON.parseObject(line, M3U8Info.FileInfo.class);
                            String fileName = StringUtils.md5(fileInfo.url) + "_ts";
                            File tsFile = new File(taskDir + fileName);
                            if (tsFile.exists()) {
                                fileInfo.file = tsFile;
                                segments.add(fileInfo);
                            }
                        }
                    }

                    // The millisecond timestamp in the name keeps repeated merges from overwriting
                    // each other.
                    String targetFileName = "video_force_merge_" + System.currentTimeMillis() + ".mp4";
                    File keyFile = new File(taskDir + "AES-128.key");
                    // keyBytes stays null when the task folder has no key file.
                    byte[] keyBytes = null;
                    if (keyFile.exists()) {
                        keyBytes = FileUtils.readFileToByteArray(keyFile);
                    }

                    File targetFile = new File(DownloadTask.getDownloadDir(getContext()) + targetFileName);
                    // With false, the segment files are kept, so a merge can be run again. In the
                    // line-by-line case m3u8Info is still null here.
                    DownloadApi.getCallback().writeSegments(m3u8Info, segments, keyBytes, new FileOutputStream(targetFile), false);
                } catch (Exception e) {
                    // The exception itself becomes the result. A null result means success, which
                    // is why onComplete casts a non-null result to Exception.
                    return e;
                }
                return null;
            }

            @Override
            public void onComplete(Object result) {
                if (result != null) {
                    Exception e = (Exception) result;
                    Toast.makeText(getContext(), "merge fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getContext(), "Merge Finish", Toast.LENGTH_SHORT).show();
                // After success the file manager opens with the secure-folder option off, listing
                // the Downloads folders.
                FileManagerActivity.startFileManager(getContext(), false);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.mergeTaskActivity);
        long taskId = getIntent().getLongExtra("taskId", 0);
        // The folder the download tasks write, with the trailing slash file names are appended to.
        taskDir = DownloadTask.getTaskDir(getContext(), taskId);
        listView = findViewTyped(ViewIds.listView, JListView.class);
        loadFiles();
    }


}
