/*
 * Downloads one task's file as parallel 5 MiB byte ranges and joins them into the output file,
 * reusing chunk files that are already on disk. start() reads the content length from a header
 * probe and splits it into inclusive ranges. It queues a ChunkWorker for each missing range on a
 * fixed pool, while a low-priority thread polls the shared byte counter to report progress. Each
 * worker writes a _downloading file, renames it to its chunk path and reports to onChunkFinished.
 * That method resubmits failures and, once every range has reported, stops the pool and merges the
 * chunks in range order on a separate thread.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.common.util.Callback;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.NetUtils;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.component.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * 支持断点续传
 */
public final class ChunkedDownloadTask extends DownloadTask {
    private static final String TAG = "e";
    /**
     * Created in start() only after the ranges are built, and set back to null by stop(); while it
     * is null, failed chunks are not retried.
     */
    private ExecutorService executor;
    // 需要下载的文件区块
    private final Vector<long[]> ranges = new Vector<>();
    // 下载完成的文件区块
    private final Vector<ChunkWorker> completedChunks = new Vector<>();
    private final ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Sum of every byte count the workers report, reset to 0 by start(); it is changed and read
     * only under this object's lock, through addDownloadedBytes and getDownloadedBytes.
     */
    private volatile long downloadedBytes = 0;
    /**
     * Read by the progress thread without the lock; start() sets it, and stop() or an interrupted
     * progress thread clears it.
     */
    private volatile boolean running = false;
    /**
     * Field initializers run after the super constructor, so getContext() and getTaskId() already
     * have the service and id here; the path ends with a slash, so chunk names are appended to it
     * directly.
     */
    private String taskDir = DownloadTask.getTaskDir(getContext(), getTaskId());

    public ChunkedDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Names a chunk file after its inclusive range, e.g. 0_5242880 for the first range and
     * 10485762_ for an open-ended last one; start() checks this name to skip ranges that are
     * already finished.
     */
    private String getChunkPath(long start, long end) {
        if (end == -1) {
            return taskDir + start + "_";
        } else {
            return taskDir + start + "_" + end;
        }
    }

    /**
     * Called by workers and, for chunks already on disk, by start() while it holds the lock; being
     * synchronized, reports from several workers are counted one at a time, and workers that
     * finish early wait until start() has queued every range.
     */
    private synchronized void onChunkFinished(ChunkWorker task, boolean success) {
        if (success) {
            // 下载完成
            completedChunks.add(task);
            // 全部下载完成 开始合并
            if (completedChunks.size() >= ranges.size()) {
                // Stops the pool and the progress loop before merging; shutdownNow interrupts the
                // pool threads, including the worker reporting here, so the merge runs on its own
                // new thread.
                stop();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Plan.updateStatus(getTaskId(), Plan.Status_Merging);
                            // 取得最终文件路径
                            String targetFileName = getUniqueFileName(getContext(), getTaskId());
                            // 收集文件列表
                            List<File> chunkFiles = new LinkedList<>();
                            // Concatenates in the order the ranges were built, which is ascending
                            // by start, so each piece lands at its original offset in the target;
                            // missing or empty chunk files are skipped.
                            for (long[] range : ranges) {
                                String chunkPath = ChunkedDownloadTask.this.getChunkPath(range[0], range[1]);
                                File f = new File(chunkPath);
                                if (f.exists()) {
                                    chunkFiles.add(f);
                                }
                            }
                            // getUniqueFileName picks a name that does not exist yet in the
                            // download directory, so an existing file is not overwritten.
                            File targetFile = new File(getDownloadDir(getContext()) + targetFileName);
                            FileOutputStream fos = new FileOutputStream(targetFile);
                            try {
                                for (File file : chunkFiles) {
                                    if (file.exists() && file.isFile() && file.length() > 0) {
                                        try (FileInputStream in = new FileInputStream(file)) {
                                            IOUtils.copyLarge(in, fos);
                                        }
                                        // 删除临时文件
                                        file.delete();
                                    }
                                }
                            } finally {
                                // Closed in finally so the target stream is released even when a
                                // copy throws; the exception then reaches the catch below and goes
                                // to onError.
                                fos.close();
                            }
                            // 更新数据库
                            Plan.updateTarget(getTaskId(), targetFile.getAbsolutePath(), targetFileName, targetFile.length());
                            // onFinish also deletes the whole task directory, which removes any
                            // chunk file that the loop above skipped.
                            ChunkedDownloadTask.this.onFinish();
                        } catch (Exception e) {
                            ChunkedDownloadTask.this.onError(e);
                        }
                    }
                }).start();

                Log.d(TAG, "下载完成开始合并");
            }
        } else {
            // 当前区段下载失败 重试
            if (executor != null) {
                // The same worker is resubmitted after each failure, with no attempt count, as
                // long as the pool exists; after stop() the executor is null and the failure is
                // dropped.
                executor.submit(task);
            }
        }
    }

    private synchronized void addDownloadedBytes(long bytes) {
        // The lock makes the read-add-write a single step when several workers report at once, and
        // pairs it with getDownloadedBytes so the progress thread reads whole sums.
        downloadedBytes += bytes;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        // Does nothing when the task has no Plan; setup continues in the header callback, which
        // takes the lock again before it queues work.
        final Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }
        // The counters and ranges are reset, but a chunk already on disk is counted again below
        // without being downloaded.
        downloadedBytes = 0;
        completedChunks.clear();
        ranges.clear();
        // Set before the header probe, so a stop() while it runs clears it and nothing is queued
        // below.
        running = true;

        NetUtils.fetchHeaders(plan.url, new Callback<Map<String, String>>() {
            @Override
            public void accept(Map<String, String> map) {
                if (map == null) {
                    // 出错
                    onError(new IOException("fail to read content length"));
                    return;
                }
                long fileSize = 0;
                // Header names are compared in lower case, so Content-Length and content-length
                // both match; the first match is used.
                for (String s : map.keySet()) {
                    if ("content-length".equals(s.toLowerCase())) {
                        fileSize = Long.parseLong(map.get(s));
                        break;
                    }
                }
                // With no length header, fileSize stays 0 and the task fails here.
                if (fileSize <= 0) {
                    // 文件大小标头出错
                    onError(new IOException("fail to read content length"));
                    return;
                }

                // Ranges are inclusive, 5 MiB plus one byte each. For 12582912 bytes: [0,
                // 5242880], [5242881, 10485761], then [10485762, -1] because 15728642 is at or past
                // the last byte (12582911). -1 means read to the end.
                long blockSize = 5 * 1024 * 1024;// 每个文件区块大小 5M
                long nextStart = 0;
                do {
                    long start = nextStart;
                    long end = start + blockSize;
                    // 下载结束
                    boolean finished = false;
                    // A 100-byte file gives end 5242880, which is at or past its last byte 99, so
                    // the only range is [0, -1].
                    if (end >= fileSize - 1) {
                        end = -1;
                        finished = true;
                    }
                    nextStart = end + 1;
                    ranges.add(new long[]{start, end});
                    if (finished) {
                        break;
                    }
                } while (true);
                // 按配置的线程数创建线程池
                int maxPoolSize = DownloadApi.getCallback().getOptions().index;
                // The pool exists only once the ranges are known. onChunkFinished reads executor
                // to resubmit failures.
                // Under the lock that stop() takes, so a stop during the probe is seen here and a
                // later one waits until the ranges are queued.
                synchronized (ChunkedDownloadTask.this) {
                    if (!running) return;
                    executor = Executors.newFixedThreadPool(maxPoolSize);
                    // 提交下载任务
                    for (long[] range : ranges) {
                        String chunkPath = getChunkPath(range[0], range[1]);
                        ChunkWorker worker = new ChunkWorker(ChunkedDownloadTask.this, plan.url, plan.getHeader(), range[0], range[1], chunkPath);
                        File chunkFile = new File(chunkPath);
                        // Only the renamed final file counts here, because a leftover _downloading
                        // file has a different path. It is reported like a finished chunk, so the
                        // merge also starts when every chunk was already on disk.
                        if (chunkFile.exists()) {
                            onChunkFinished(worker, true);
                            Log.d(TAG, "下载任务已完成:" + range[0] + "-" + range[1]);
                        } else {
                            executor.submit(worker);
                            Log.d(TAG, "提交下载任务:" + range[0] + "-" + range[1]);
                        }
                    }
                }
                // 监控进度
                // Polls every 1.5 s at minimum priority until stop() clears running or the thread
                // is interrupted.
                Thread progressThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long lastDownloadedBytes = 0;
                        while (running) {
                            try {
                                // 1.5 秒间隔
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                Log.d(TAG, "监控下载被中断");
                                running = false;
                                break;
                            }
                            // A zero reading only sets the baseline, so nothing is reported until
                            // bytes have arrived and one more tick has passed.
                            if (lastDownloadedBytes == 0) {
                                lastDownloadedBytes = getDownloadedBytes();
                                continue;
                            }
                            long currentDownloadedBytes = getDownloadedBytes();
                            // Bytes added since the previous tick, about 1.5 s earlier; this count
                            // goes to setSpeed as it is, without dividing by the interval.
                            long bytesThisTick = currentDownloadedBytes - lastDownloadedBytes;
                            if (bytesThisTick > 0) {
                                int completedCount = completedChunks.size();
                                // Progress counts finished chunks, not bytes: 1 of 3 chunks gives
                                // 33, and a chunk that is partly written adds nothing.
                                int totalProgress = completedCount * 100 / ranges.size();
                                progressInfo.setProgress(totalProgress, completedCount + " / " + ranges.size());
                                // 速度
                                progressInfo.setSpeed(bytesThisTick);
                                // 更新到数据库
                                ChunkedDownloadTask.this.notifyProgress();
                            }
                            lastDownloadedBytes = currentDownloadedBytes;
                        }
                        Log.d(TAG, "监控下载停止");
                    }
                });
                // 最低优先级
                progressThread.setPriority(Thread.MIN_PRIORITY);
                progressThread.start();
                Log.d(TAG, "监控下载开始");
            }
        });
    }

    @Override
    public synchronized void stop() {
        // Both the merge path and onError call this; a repeated call finds executor null and only
        // clears running again.
        running = false;
        if (executor != null) {
            // Running workers are interrupted and queued ranges are dropped; a partial file left
            // behind is deleted when a worker for that range next runs.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Downloads one inclusive range into a temporary file and reports the outcome to its owner;
     * the same instance is resubmitted after a failure, so each run starts the range over.
     */
    private static class ChunkWorker implements Runnable {
        private ChunkedDownloadTask owner;
        private String url;
        private Map<String, String> headers;
        private long start;
        private long end;
        private String path;

        public ChunkWorker(ChunkedDownloadTask owner, String url, Map<String, String> headers,
                                 long start, long end, String path) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.start = start;
            this.end = end;
            this.path = path;
        }

        @Override
        public void run() {
            File partialFile = new File(path + "_downloading");
            // A leftover partial file from an earlier attempt is removed, so each attempt writes
            // the range from its first byte.
            if (partialFile.exists()) {
                partialFile.delete();
            }
            // 更新Range标头
            if (end > 0) {
                headers.put("Range", "bytes=" + start + "-" + end);
            } else {
                headers.put("Range", "bytes=" + start + "-");
            }
            // 开始下载
            try {
                HttpUtil.downloadFile(url, headers, partialFile.getAbsolutePath(), new Callback<Long>() {
                    @Override
                    public void accept(Long downloadedBytes) {
                        owner.addDownloadedBytes(downloadedBytes);
                    }
                });
                // 改名
                partialFile.renameTo(new File(path));
                owner.onChunkFinished(this, true);
            } catch (IOException e) {
                // An IOException is reported as a failure, which resubmits this worker while the
                // pool exists.
                e.printStackTrace();
                // 下载失败
                owner.onChunkFinished(this, false);
            }
        }
    }

}
