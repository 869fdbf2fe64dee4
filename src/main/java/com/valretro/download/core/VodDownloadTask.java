/*
 * Downloads a VOD HLS playlist. A loader thread fetches the playlist, or reloads it from
 * video.json, checks its encryption, fetches an AES-128 key when one is given, and queues a
 * download for each segment not yet on disk, on a pool sized by the API options. Workers report
 * through onSegmentResult: each success is added to finishedSegments and triggers checkMergeReady,
 * and most failures are resubmitted. A low-priority monitor samples downloaded bytes every 1.5 s
 * for speed and segment-count progress. Once every playlist entry is accounted for, the pool is
 * stopped and the segments found on disk are merged.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.common.util.Callback;
import com.valretro.common.util.ContentUtils;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.component.DownloadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public final class VodDownloadTask extends DownloadTask {
    private static final String TAG = "c";
    /**
     * Set by the loader thread from video.json, and read by checkMergeReady and the monitor.
     */
    private M3U8Info m3u8Info;
    private ExecutorService executor;
    /**
     * Segments done in this run, including ones already on disk and ones skipped after a not-found
     * or protocol error. Its size is compared with the playlist size. Pool threads add to it,
     * hence a Vector.
     */
    private final Vector<VodSegmentTask> finishedSegments = new Vector<>();
    private final ProgressInfo progressInfo = new ProgressInfo();
    private String dirPath;
    /**
     * Bytes reported by download callbacks in this run. Files already on disk add nothing, so this
     * value drives speed only, not progress.
     */
    private long downloadedBytes = 0;
    private volatile boolean running = false;

    public VodDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
        dirPath = getTaskDir(getContext(), getTaskId());
    }

    private synchronized void addDownloadedBytes(long sizeIn) {
        downloadedBytes += sizeIn;
    }

    /**
     * Merges once the done count reaches the playlist size, and only while running. It calls stop
     * first so no further segments are submitted and a later check merges nothing again; after a
     * user's stop nothing is merged. Segments without a saved file are left out.
     */
    private synchronized void checkMergeReady() {
        // An empty playlist merges at once, since 0 >= 0.
        if (running && finishedSegments.size() >= m3u8Info.fileInfos.size()) {
            stop();
            List<M3U8Info.FileInfo> fileInfos = new LinkedList<>();
            for (M3U8Info.FileInfo fileInfo : m3u8Info.fileInfos) {
                File file = new File(segmentPath(fileInfo.url));
                if (!file.exists()) continue;
                fileInfo.file = file;
                fileInfos.add(fileInfo);
            }
            Log.d(TAG, "下载完成开始合并");
            M3u8Utils.mergeSegments(getContext(), this, m3u8Info, fileInfos);
        }
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * The file name comes from a hash of the URL, so a file from an earlier run is recognized by
     * its URL alone.
     */
    private String segmentPath(String segmentUrl) {
        return dirPath + StringUtils.md5(segmentUrl) + "_ts";
    }

    /**
     * Synchronized with stop, so a failure is resubmitted only while the pool exists. After stop,
     * failures are dropped, and successes still count but checkMergeReady will not merge.
     */
    private synchronized void onSegmentResult(VodSegmentTask segTask, boolean success) {
        if (success) {
            finishedSegments.add(segTask);
            checkMergeReady();
        } else if (executor != null) {
            executor.submit(segTask);
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        final Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;

        // The counters reset on each start. The loader below counts again the segments already on
        // disk.
        downloadedBytes = 0;
        finishedSegments.clear();
        // Set before the loader starts, so a stop() while the playlist or key is fetched clears
        // it and the loader then queues nothing. The monitor loop runs while it is true.
        running = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(dirPath + "video.json");
                    // video.json caches the parsed playlist, so once it is written, restarts reuse
                    // it without fetching again.
                    if (!file.exists()) {
                        Plan plan = Plan.getPlan(getTaskId());
                        M3U8Info fetchedInfo = new M3U8Info();
                        if (plan.url.startsWith("http")) {
                            fetchedInfo.load(plan.url);
                        } else {//例如：content:// 形式的本地m3u8
                            // A non-http plan URL is read as local content through its Uri, and
                            // load is given an empty base URL.
                            fetchedInfo.load("", com.valretro.common.util.FileUtils.readUriText(getContext(), ContentUtils.toUri(plan.url)));
                        }
                        FileUtils.writeStringToFile(file,
                                com.alibaba.fastjson.JSON.toJSONString(fetchedInfo, true)
                                , "utf-8");
                    } else {
                        Log.d(TAG, "本地video.json已经存在");
                    }
                    String m3u8Json = FileUtils.readFileToString(file, "utf-8");
                    // Both branches parse the playlist from the same file, whether it was just
                    // written or cached.
                    m3u8Info = com.alibaba.fastjson.JSON.parseObject(m3u8Json, M3U8Info.class);
                    Log.d(TAG, "m3u8加载完成");

                    String method = m3u8Info.encryptedMETHOD;
                    // AES-128 is accepted only when options().selected is true, and any other
                    // named method throws. An encrypted playlist with no method named passes this
                    // check.
                    if (m3u8Info.isEncrypted && !StringUtils.isEmpty(method)) {
                        method = method.toUpperCase();
                        Plan.updateM3U8EncryptMethod(getTaskId(), method);
                        if (method.equals("AES-128")) {
                            if (!DownloadApi.getCallback().getOptions().selected)
                                throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
                        } else {
                            throw new UnsupportedOperationException("unsupport " + method + " encrypted m3u8");
                        }
                    }

                    if (m3u8Info.isEncrypted) {
                        String keyFileUri = m3u8Info.encryptedURI;
                        // The key is fetched only for an absolute http URI not yet saved. It is
                        // stored under the name M3u8Utils.mergeSegments reads.
                        if (!StringUtils.isEmpty(keyFileUri) && keyFileUri.startsWith("http")) {
                            String keyFileLocalPath = getTaskDir(getContext(), getTaskId()) + "AES-128.key";
                            file = new File(keyFileLocalPath);
                            if (!file.exists()) {//not downloaded
                                try {
                                    HttpUtil.downloadFile(keyFileUri, plan.getHeader(), keyFileLocalPath, null);
                                } catch (Exception e) {
                                    // A key failure ends the task through onError before any
                                    // segment is queued.
                                    throw new IOException("download encrypt key error: " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Under the lock that stop() takes, so a stop during the fetch above is seen
                    // here and a later one waits until the segments are queued.
                    synchronized (VodDownloadTask.this) {
                        // Skips queueing if stop ran during the fetch above.
                        if (!running) return;
                        executor = Executors.newFixedThreadPool(DownloadApi.getCallback().getOptions().index);
                        for (M3U8Info.FileInfo fileInfo : m3u8Info.fileInfos) {
                            String localPath = segmentPath(fileInfo.url);
                            VodSegmentTask segmentTask = new VodSegmentTask(VodDownloadTask.this,
                                    fileInfo.url, plan.getHeader(), localPath);
                            // A segment whose final file exists is counted as done without
                            // downloading, and its bytes are not added to downloadedBytes.
                            if (new File(localPath).exists()) {//已经下载
                                finishedSegments.add(segmentTask);
                                Log.d(TAG, "下载任务已完成:" + fileInfo.url);
                            } else {
                                executor.submit(segmentTask);
                                Log.d(TAG, "提交下载任务:" + fileInfo.url);
                            }
                        }
                    }

                    //start monitor thread
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long lastDownloadBytes = 0;
                            // The loop exits once stop or checkMergeReady clears running.
                            while (running) {
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    Log.d(TAG, "监控下载被中断");
                                    running = false;
                                    break;
                                }
                                // While no bytes have arrived, each sample only sets the baseline.
                                if (lastDownloadBytes == 0) lastDownloadBytes = getDownloadedBytes();
                                else {
                                    long currentDownloadBytes = getDownloadedBytes();
                                    long speed = currentDownloadBytes - lastDownloadBytes;
                                    if (speed > 0) {
                                        int finishedCount = finishedSegments.size();
                                        int totalCount = m3u8Info.fileInfos.size();
                                        // Uses integer division. For example, 37 of 120 gives
                                        // 37*100/120 = 30, shown as "37 / 120". It updates only in
                                        // intervals where new bytes arrived.
                                        progressInfo.setProgress(finishedCount * 100 / totalCount, finishedCount + " / " + totalCount);
                                        progressInfo.setSpeed(speed);
                                        notifyProgress();
                                    }
                                    lastDownloadBytes = currentDownloadBytes;
                                }
                            }
                            Log.d(TAG, "监控下载停止");
                        }
                    });
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                    Log.d(TAG, "监控下载开始");
                    // Covers a playlist already fully on disk, where no worker will ever report.
                    checkMergeReady();
                } catch (Exception e) {
                    onError(e);
                }
            }
        }).start();//read m3u8 and download m3u8 segments
    }

    @Override
    public synchronized void stop() {
        // Clearing running blocks a later merge and ends the monitor. shutdownNow interrupts
        // workers and drops queued ones. A worker that then fails finds executor null and is not
        // resubmitted.
        running = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Unlike the live worker, it keeps no retry count.
     */
    private static class VodSegmentTask implements Runnable {
        private VodDownloadTask owner;
        private String url;
        private Map<String, String> headers;
        private String localPath;

        public VodSegmentTask(VodDownloadTask owner, String url, Map<String, String> headers, String localPath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.localPath = localPath;
        }

        @Override
        public void run() {
            //下载过程加了个临时文件
            File file = new File(this.localPath + "_downloading");
            // A partial file left by an interrupted run is removed before downloading again.
            if (file.exists()) file.delete();
            try {
                HttpUtil.downloadFile(url, headers, file.getAbsolutePath(), new Callback<Long>() {
                    @Override
                    public void accept(Long downloadedBytes) {
                        // Each amount the download callback reports is added to the owner's total
                        // for speed sampling.
                        owner.addDownloadedBytes(downloadedBytes);
                    }
                });
                // The final name appears only after downloadFile returns, which the loader's
                // existence check relies on.
                file.renameTo(new File(this.localPath));
                owner.onSegmentResult(this, true);
            } catch (IOException e) {
                //404等错误视为完成并跳过, 其他错误重新提交下载
                boolean ok = true;
                // FileNotFoundException and ProtocolException count as done, so the segment has no
                // file and is left out of the merge. Any other IOException resubmits it for as
                // long as the pool exists.
                if (!(e instanceof FileNotFoundException) && !(e instanceof ProtocolException)) {
                    ok = false;
                }
                e.printStackTrace();
                owner.onSegmentResult(this, ok);
            }
        }
    }

}
