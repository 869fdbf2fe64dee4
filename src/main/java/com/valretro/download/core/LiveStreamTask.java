/*
 * Records a live HLS stream by polling its playlist in a loop on a background thread, downloading
 * each newly listed segment on an eight-thread pool and appending the segment's entry to
 * video.json so it is not fetched again after a restart. Segment files are named from a hash of
 * their URL, and start first sums the sizes of the files already on disk so the total keeps
 * growing across restarts. Segment workers report back through onSegmentFinished, which either
 * adds bytes or resubmits a failed segment. Polling ends on stop, on an interrupt, or after five
 * playlist loads fail in a row. In the last case mergeSegments stops the pool and merges the
 * recorded segments that exist on disk.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.download.component.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * 下载m3u8直播流
 */
public final class LiveStreamTask extends DownloadTask {
    private static final String TAG = "b";
    /**
     * Created by start and cleared to null by stop. The polling thread checks it for null under
     * this object's lock before each submit.
     */
    private ExecutorService executor;
    /**
     * For a live stream the total length is unknown, so the percent stays 0 and only the size text
     * changes.
     */
    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Bytes of finished segments, first seeded from the files on disk by start. Guarded by this
     * object's lock.
     */
    private long totalBytes = 0;
    private String dirPath;
    private volatile boolean running = false;
    /**
     * Segment URLs already handled: those read from video.json plus those appended in this
     * session. The polling thread writes it while others may read it, which is why the set is
     * synchronized.
     */
    private Set<String> downloadedUrls = Collections.synchronizedSet(new HashSet<String>());//download url


    public LiveStreamTask(DownloadService service, long taskId) {
        super(service, taskId);
        dirPath = getTaskDir(getContext(), taskId);
    }

    /**
     * Called from pool threads. It is synchronized so byte totals and resubmission cannot
     * interleave with stop, and results that arrive after stop are ignored. A failure is
     * resubmitted while the count is below 5, so a segment runs at most six times: the first try
     * plus five retries.
     */
    private synchronized void onSegmentFinished(LiveSegmentTask task, boolean success, long sizeIn) {
        if (!isRunning()) return;
        if (success) {
            // A size of 0 means the segment was already on disk, and start has counted it
            // already.
            if (sizeIn > 0) {
                addBytes(sizeIn);
                progressInfo.setProgress(0, StringUtils.formatSize(getTotalBytes()));
                notifyProgress();
            }
        } else if (task.getRetryCount() < 5) {
            task.incrementRetryCount();
            // isRunning was true under this same lock, so stop has not yet cleared executor.
            executor.submit(task);
            Log.d(TAG, "直播下载ts失败，进入重试， 当前重试次数:" + task.getRetryCount() + ", url=" + task.getUrl());
        } else {
            Log.d(TAG, "直播下载ts失败，超过重试次数，跳过");
        }
    }

    private synchronized void addBytes(long sizeIn) {
        totalBytes += sizeIn;
    }

    private synchronized long getTotalBytes() {
        return totalBytes;
    }

    /**
     * The file name depends only on the URL, so the same segment maps to the same file across
     * restarts. The "_ts" suffix is what start sums and mergeSegments looks for.
     */
    private String segmentPath(String url) {
        return dirPath + StringUtils.md5(url) + "_ts";
    }

    private synchronized boolean isRunning() {
        return running;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        //start read m3u8Info thread
        if (Plan.getPlan(getTaskId()) == null) return;

        totalBytes = 0;
        //统计目录中已保存的ts文件大小
        for (File file : new File(dirPath).listFiles()) {
            if (file.getName().endsWith("_ts")) {
                addBytes(file.length());
            }
        }

        running = true;
        executor = Executors.newFixedThreadPool(8);
        Log.d(TAG, "直播开始下载");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The set is rebuilt from video.json on every start, so URLs recorded in earlier
                // runs are not submitted again.
                downloadedUrls.clear();

                //read local video.json
                File videoFile = new File(dirPath + "video.json");
                if (videoFile.exists()) {
                    List<String> lines;
                    try {
                        lines = FileUtils.readLines(videoFile, "utf-8");
                    } catch (IOException e) {
                        // If video.json cannot be read, the whole task fails before any polling
                        // starts.
                        onError(e);
                        return;
                    }
                    for (String line : lines) {
                        if (StringUtils.isEmpty(line)) continue;
                        try {
                            M3U8Info.FileInfo info = com.alibaba.fastjson.JSON.parseObject(line, M3U8Info.FileInfo.class);
                            downloadedUrls.add(info.url);
                        } catch (Exception e) {
                            // A malformed line is skipped, so its URL is downloaded again if the
                            // playlist still lists it.
                            e.printStackTrace();
                        }
                    }
                }
                Log.d(TAG, "直播读取本地video.json完成");

                Plan plan = Plan.getPlan(getTaskId());
                // Counts consecutive playlist failures. A successful load resets it, so five
                // failures in a row are needed to end the recording.
                int m3u8ErrorCount = 0;
                while (isRunning()) {
                    M3U8Info info = new M3U8Info();
                    try {
                        Log.d(TAG, "直播开始读取m3u8");
                        info.load(plan.url);
                        m3u8ErrorCount = 0;
                    } catch (IOException e) {
                        Log.d(TAG, "直播读取m3u8错误:" + e.getMessage());
                        e.printStackTrace();
                        // With info cleared, this round submits nothing and the default 2000 ms
                        // wait applies.
                        info = null;
                        m3u8ErrorCount++;
                        if (m3u8ErrorCount >= 5) {
                            Log.d(TAG, "直播读取m3u8重试5次错误，直播结束");
                            // The stream is treated as ended. mergeSegments stops the pool and
                            // merges whatever was saved.
                            mergeSegments();
                            break;
                        }
                    }

                    // stop may have been called while the playlist was loading.
                    if (!isRunning()) {
                        Log.d(TAG, "直播下载任务已结束, 中断下载");
                        break;
                    }
                    // Keeps the duration of the last new segment seen in this round and is used as
                    // the wait before the next poll.
                    double duration = 0;
                    if (info != null) {
                        boolean newSegmentExists = false;
                        for (M3U8Info.FileInfo fileInfo : info.fileInfos) {
                            String url = fileInfo.url;
                            if (downloadedUrls.contains(url)) continue;
                            if (executor != null) {
                                //提交下载任务
                                LiveSegmentTask task = new LiveSegmentTask(LiveStreamTask.this, url, plan.getHeader(), segmentPath(url));
                                // Submitted under the lock that stop() takes, so the executor is
                                // neither gone nor shut down here; once stopped, nothing is queued.
                                synchronized (LiveStreamTask.this) {
                                    // Breaking here leaves the segment loop. The outer loop then
                                    // exits after its wait, because stop has cleared running.
                                    if (executor == null) break;
                                    executor.submit(task);
                                }
                                //追加写入video.json
                                try {
                                    // A URL is appended to video.json right after it is submitted,
                                    // even if the segment later fails, and is marked only once
                                    // appended, so a failed append is tried again by the next
                                    // playlist that still lists it. mergeSegments skips entries
                                    // whose file is missing.
                                    FileUtils.writeStringToFile(videoFile, com.alibaba.fastjson.JSON.toJSONString(fileInfo) + "\n", "utf-8", true);
                                    downloadedUrls.add(url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only the last new segment's duration survives the loop. It is set
                            // even when nothing was submitted.
                            duration = fileInfo.getDuration();
                            Log.d(TAG, "直播下载ts:" + url);
                            newSegmentExists = true;
                        }
                        if (!newSegmentExists) Log.d(TAG, "直播没有新的ts文件");
                    } else {
                        Log.d(TAG, "直播m3u8Info为空");
                    }

                    //等待一下
                    long waitTime = 2000;
                    //0.7倍的#EXT-X-TARGETDURATION耗时
                    try {
                        // For example, a last new segment of 6.0 s waits 6000 ms. With no new
                        // segment and EXT-X-TARGETDURATION 10 the wait is 7000 ms. With neither,
                        // it stays 2000 ms.
                        if (duration > 0) waitTime = (long) (duration * 1000);
                        else if (info != null && info.EXT_X_TARGETDURATION > 0) {
                            waitTime = info.EXT_X_TARGETDURATION * 700;
                        }
                        Log.d(TAG, "直播等待" + waitTime + ", duration=" + duration);
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        // An interrupt clears running and ends polling.
                        running = false;
                        break;
                    }
                }
                Log.d(TAG, "直播下载结束");
            }
        }).start();
    }

    @Override
    public synchronized void stop() {
        // running is cleared first so that the polling loop and any late segment results see it.
        // shutdownNow interrupts downloads in progress and drops queued ones. Setting executor to
        // null is what the polling thread checks under this lock.
        running = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * One segment download. On failure the same instance is resubmitted, carrying its retry count
     * with it.
     */
    private static class LiveSegmentTask implements Runnable {
        private LiveStreamTask owner;
        private String url;
        private Map<String, String> headers;
        private String localPath;
        /**
         * Read and incremented by onSegmentFinished under the owner's lock, through the
         * synchronized accessors.
         */
        private int retryCount = 0;

        public LiveSegmentTask(LiveStreamTask owner, String url, Map<String, String> headers, String localPath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.localPath = localPath;
        }

        public synchronized int getRetryCount() {
            return retryCount;
        }

        public String getUrl() {
            return url;
        }

        public synchronized void incrementRetryCount() {
            retryCount++;
        }

        @Override
        public void run() {
            File file = new File(localPath);
            // An existing final file counts as success with 0 bytes, since start already counted
            // its size.
            if (file.exists()) {
                // The owner ignores a size of 0, so the bytes counted by start are not added
                // twice.
                owner.onSegmentFinished(this, true, 0);
                return;
            }
            // The download goes to a temporary name and is renamed afterwards, so the final name
            // appears only after downloadFile returns. A partial file left by an earlier run is
            // deleted first.
            file = new File(localPath + "_downloading");
            if (file.exists()) file.delete();
            try {
                HttpUtil.downloadFile(url, headers, localPath + "_downloading", null);
                // If the plan was removed during the download, the data is discarded and no result
                // is reported.
                if (Plan.getPlan(owner.getTaskId()) != null) {
                    long sizeIn = file.length();
                    file.renameTo(new File(localPath));
                    owner.onSegmentFinished(this, true, sizeIn);
                }else{
                    file.delete();//删除
                }
            } catch (IOException e) {
                Log.d(TAG, "下载文件失败: " + url);
                e.printStackTrace();
                file.delete();
                // The partial file is removed and a failure is reported, which may resubmit this
                // task.
                owner.onSegmentFinished(this, false, 0);
            }
        }
    }

    /**
     * Stops polling and the pool first. It then builds the merge list from video.json in recorded
     * order, keeping only entries whose segment file exists. The merge itself runs on its own
     * thread inside M3u8Utils with no playlist info, and a failure to read video.json goes to
     * onError.
     */
    public synchronized void mergeSegments() {
        stop();
        try {
            List<M3U8Info.FileInfo> fileInfos = new LinkedList<>();
            for (String line : FileUtils.readLines(new File(dirPath + "video.json"), "utf-8")) {
                Log.d(TAG, line);
                if (StringUtils.isEmpty(line)) continue;
                M3U8Info.FileInfo fileInfo;
                try {
                    fileInfo = com.alibaba.fastjson.JSON.parseObject(line, M3U8Info.FileInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                String tsFilePath = segmentPath(fileInfo.url);
                File file = new File(tsFilePath);
                if (!file.exists()) continue;
                fileInfo.file = file;
                fileInfos.add(fileInfo);
            }
            Log.d(TAG, "下载完成开始合并");
            M3u8Utils.mergeSegments(getContext(), this, null, fileInfos);
        } catch (Exception e) {
            onError(e);
        }
    }


}
