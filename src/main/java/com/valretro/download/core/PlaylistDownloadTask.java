/*
 * Downloads the task's URL once into a scratch file and then decides what it fetched. A file under
 * 2 MiB whose first non-blank line starts with #EXTM3U is parsed as a playlist. A master playlist
 * is saved and resolved. A live or VOD one switches the plan's type, and this task is removed from
 * the service. Anything else is copied into the download directory as the finished result. While
 * the transfer runs, a low-priority thread samples the scratch file's size every 1.5 s to report
 * speed.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.download.component.DownloadService;
import com.valretro.thindownload.DownloadRequest;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 智能判断目标类型
 * 1.下载url指向的网络文件
 * 2.如果是m3u8, 则转为m3u8点播或直播任务继续下载
 * 3.否则作为普通文件保存, 任务结束
 */
public final class PlaylistDownloadTask extends DownloadTask {
    private static final String TAG = "a";
    /**
     * The id returned by HttpUtil.download, which stop uses to cancel the transfer.
     */
    private int requestId;
    private final ProgressInfo progressInfo = new ProgressInfo();
    private String dirPath;
    /**
     * The downloaded body. It is deleted once parsed as a playlist, and otherwise copied to the
     * download directory.
     */
    private File scratchFile;
    /**
     * Shared by the listener callbacks and the speed monitor. The monitor loops while it is true.
     */
    private volatile boolean downloading = false;

    public PlaylistDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
        dirPath = getTaskDir(getContext(), taskId);
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;

        scratchFile = new File(dirPath + "file");
        requestId = HttpUtil.download(getContext(), plan.url, plan.getHeader(), scratchFile.getAbsolutePath(),
                false,
                false,
                new HttpUtil.DownloadListener() {

                    @Override
                    public void onSuccess(DownloadRequest request) {
                        // Ends the speed monitor before the file is inspected.
                        downloading = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean isM3u8 = false;
                                    // Files of 2 MiB (2,097,152 bytes) or more are never read, so
                                    // they are always saved as plain files.
                                    if (scratchFile.length() < 1024 * 1024 * 2) {
                                        for (String line : FileUtils.readLines(scratchFile, "utf-8")) {
                                            if (StringUtils.isEmpty(line.trim())) continue;
                                            if (line.trim().toUpperCase().startsWith("#EXTM3U")) {
                                                isM3u8 = true;
                                            }
                                            // Only the first non-blank line decides. Blank lines
                                            // before it are skipped.
                                            break;
                                        }
                                    }
                                    if (isM3u8) {//is m3u8
                                        // The request's URI, not plan.url, is the playlist URL
                                        // passed to load and to the plan.
                                        String playlistUrl = request.getUri().toString();
                                        M3U8Info m3u8Info = new M3U8Info();
                                        m3u8Info.load(playlistUrl, FileUtils.readFileToString(scratchFile, "utf-8"));
                                        // The scratch copy is no longer needed. Master and VOD
                                        // playlists are kept in video.json, and a live one only as
                                        // the plan's URL.
                                        scratchFile.delete();
                                        if (m3u8Info.isMaster) {// return master
                                            FileUtils.writeStringToFile(new File(dirPath + "video.json"),
                                                    com.alibaba.fastjson.JSON.toJSONString(m3u8Info, true), "utf-8");
                                            // Returns before removeTask, so with a master playlist
                                            // this task stays in the service.
                                            onResolve();
                                            return;
                                        } else if (m3u8Info.isLive()) {// is live m3u8
                                            Plan.change2Live(getTaskId(), playlistUrl);
                                        } else { // is vod m3u8 playlist
                                            Plan.change2M3U8(getTaskId(), playlistUrl);
                                            FileUtils.writeStringToFile(new File(dirPath + "video.json"),
                                                    com.alibaba.fastjson.JSON.toJSONString(m3u8Info, true), "utf-8");
                                        }
                                        // Both the live and VOD cases end here by removing this
                                        // task after the plan has been switched.
                                        service.removeTask(getTaskId(), true);
                                    } else {
                                        // The copy below needs the scratch file, so its absence is
                                        // reported as an error.
                                        if (!scratchFile.exists()) throw new IOException("file not exists");
                                        //simple file
                                        String filename = getUniqueFileName(getContext(), getTaskId());
                                        String targetPath = getDownloadDir(getContext()) + filename;
                                        com.valretro.common.util.FileUtils.copyFile(scratchFile.getAbsolutePath(), targetPath, true, null);
                                        Plan.updateTarget(getTaskId(), targetPath, filename, scratchFile.length());
                                        onFinish();
                                    }
                                } catch (Exception e) {
                                    // Any parse, copy or IO failure ends the task through onError.
                                    onError(e);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        // The status code is dropped. Only the message reaches onError.
                        onError(new IOException(errorMessage));
                    }

                    @Override
                    public void onStart() {
                        // Each onStart launches a new monitor thread, which stops when downloading
                        // turns false in onSuccess or stop.
                        downloading = true;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                long lastSize = 0;
                                while (downloading) {
                                    try {
                                        Thread.sleep(1500);
                                    } catch (InterruptedException e) {
                                        downloading = false;
                                        break;
                                    }
                                    // The first sample only sets the baseline, and a size of 0
                                    // counts as no baseline yet. For example, sizes 0, 300000 and
                                    // 800000 give a speed of 500000 on the third sample, measured
                                    // over one 1.5 s sleep.
                                    if (lastSize == 0) lastSize = scratchFile.length();
                                    else {
                                        long currentSize = scratchFile.length();
                                        long speed = currentSize - lastSize;
                                        // An interval with no growth reports nothing, so the last
                                        // speed stays in place.
                                        if (speed > 0) {
                                            progressInfo.setSpeed(speed);
                                            notifyProgress();
                                        }
                                        lastSize = currentSize;
                                    }
                                }
                                Log.d(TAG, "速度监控线程死亡");
                            }
                        });
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }

                    @Override
                    public void onProgress(long finished, long total, int progress) {
                        // This callback does not call notifyProgress. The new percent is sent out
                        // with the next positive speed sample.
                        progressInfo.setProgress(progress, progress + "%");
                    }
                });
    }

    @Override
    public void stop() {
        // Clearing the flag ends the speed monitor. cancel uses the id from the latest start.
        downloading = false;
        HttpUtil.downloader.cancel(requestId);
    }
}
