/*
 * Shows every stored download plan as a list row and turns taps on a row's controls into download
 * actions. getData rebuilds the whole list from Plan.getPlanList. It turns each Plan into a
 * JSONObject whose flags (canStart, canResolution, isFinish and others) drive a row layout chosen
 * by plan type. The touch handler reads the row's "id" and dispatches on the tapped control to
 * DownloadApi, a resolution dialog or a popup menu, then usually calls getData again. startMonitor
 * re-polls getData every 1.5 s on the UI thread until the view is detached, and the host context
 * must be an Activity (a BaseActivity for the menu).
 */
package com.valretro.download.component;

import app.download.pro.LayoutIds;
import app.download.pro.ViewIds;
import app.download.ui.FileManagerActivity;
import app.download.ui.MergeTaskActivity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.Callback;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.common.util.UiUtils;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3U8Info;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class TaskListView extends FrameLayout {

    private JListView listView;
    /**
     * Shared by the monitor thread's loop and onDetachedFromWindow; once it is false the loop
     * exits after its current sleep.
     */
    private volatile boolean running;// 是否运行中
    /**
     * Receives startDownload and watchOnTv requests; while it is null, picking a resolution or the
     * TV entry does nothing.
     */
    private TaskListener listener;
    /**
     * Only when true can the more menu offer the TV entry, and then only for plan URLs containing
     * .m3u8 or .mp4.
     */
    private boolean castEnabled = false;

    public TaskListView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // The list and its touch handling are built only at runtime, so in a layout editor preview
        // this view stays empty and listView stays null.
        if (!isInEditMode()) {
            // Inflated without a parent and then added to fill this view.
            this.listView = (JListView) LayoutInflater.from(context).inflate(LayoutIds.taskList, null);
            this.addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // onItemClick is left empty; every action comes through onItemTouch, which gets the
            // touched child view and the row's JSONObject built by getData.
            this.listView.setOnListClickListener(new JListView.OnListItemListener() {
                @Override
                public void onItemClick(View itemView, JSONObject data, int index) {
                }

                @Override
                public void onItemTouch(View itemView, JSONObject data, int index) {
                    // getData put Plan.getId under "id", so this is the database id that every
                    // DownloadApi and Plan call below expects.
                    final long taskId = data.getLongValue("id");
                    // Each branch matches one control id and returns, so a single touch triggers
                    // at most one action.
                    final int viewId = itemView.getId();
                    // 打开
                    if (viewId == ViewIds.openView) {
                        DownloadApi.openFile(TaskListView.this.getContext(), taskId);
                        return;
                    }
                    // 开始
                    if (viewId == ViewIds.resumeView) {
                        DownloadApi.resumeTask(TaskListView.this.getContext(), taskId);
                        // Refreshing at once updates the row's buttons without waiting for the
                        // monitor's next poll.
                        getData();
                        return;
                    }
                    // 选择分辨率下载
                    if (viewId == ViewIds.resolutionView) {
                        // 读取m3u8数据
                        File jsonFile = new File(DownloadTask.getTaskDir(TaskListView.this.getContext(), taskId) + "video.json");
                        if (!jsonFile.exists()) {
                            Toast.makeText(context, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final M3U8Info m3u8Info;
                        try {
                            // The saved playlist is read back into an M3U8Info with fastjson; any
                            // read or parse error shows a toast and stops here.
                            m3u8Info = JSON.parseObject(FileUtils.readFileToString(jsonFile, "utf-8"), M3U8Info.class);
                        } catch (Exception e) {
                            Toast.makeText(context, "error m3u8 file", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 排序一下分辨率
                        m3u8Info.fileInfos.sort(new Comparator<M3U8Info.FileInfo>() {
                            @Override
                            public int compare(M3U8Info.FileInfo a, M3U8Info.FileInfo b) {
                                String resolutionA = a.getResolution(), resolutionB = b.getResolution();
                                resolutionA = resolutionA == null ? "" : resolutionA;
                                resolutionB = resolutionB == null ? "" : resolutionB;
                                if (resolutionA.equals(resolutionB)) return 0;

                                int heightA, heightB;
                                try {
                                    heightA = Integer.parseInt(resolutionA.split("x")[1]);
                                } catch (Exception e) {
                                    return 1;
                                }
                                try {
                                    heightB = Integer.parseInt(resolutionB.split("x")[1]);
                                } catch (Exception e) {
                                    return -1;
                                }
                                if (heightA > heightB) return -1;
                                if (heightA < heightB) return 1;
                                return 0;
                            }
                        });
                        // 选择分辨率
                        final List<String> resolutions = new LinkedList<String>();
                        for (M3U8Info.FileInfo fileInfo : m3u8Info.fileInfos) {
                            String resolution = fileInfo.getResolution();
                            if (StringUtils.isEmpty(resolution)) {
                                resolution = "unknown";
                            }
                            resolutions.add(resolution.toLowerCase());
                        }
                        DialogUtil.showListDialog((Activity) TaskListView.this.getContext(),
                                "Select Resolution To Download",
                                resolutions.toArray(new String[resolutions.size()]),
                                new DialogUtil.ListItemClickListener() {
                                    @Override
                                    public void onItemClick(int itemIndex, String text) {
                                        if (listener != null) {
                                            Plan plan = Plan.getPlan(taskId);

                                            // The picked variant's URL, already resolved to
                                            // absolute by M3U8Info.load, starts a new download
                                            // under the current plan's file name and headers.
                                            DownloadInfo downloadInfo = new DownloadInfo(null, m3u8Info.fileInfos.get(itemIndex).url);
                                            downloadInfo.fileName = plan.fileName;
                                            downloadInfo.headers = Plan.getPlan(taskId).getHeader();
                                            listener.startDownload(downloadInfo);
                                            getData();
                                        }
                                    }
                                });
                        return;
                    }
                    // 失败
                    if (viewId == ViewIds.failView) {
                        DownloadApi.failTask(TaskListView.this.getContext(), taskId);
                        getData();
                        return;
                    }
                    // 完成
                    if (viewId == ViewIds.finishView) {
                        DownloadApi.finishTask(TaskListView.this.getContext(), taskId);
                        getData();
                        return;
                    }
                    // 更多
                    if (viewId == ViewIds.moreView) {
                        // The menu is rebuilt on each tap from the plan's current url and
                        // targetUri. Entries are later matched by their text, so each label added
                        // here must equal its case label below.
                        final Plan plan = Plan.getPlan(taskId);
                        final BaseActivity activity = (BaseActivity) TaskListView.this.getContext();

                        final List<String> menus = new LinkedList<String>();
                        if (castEnabled && (plan.url.contains(".m3u8") || plan.url.contains(".mp4"))) {
                            menus.add("Watch On TV");
                        }
                        // Move is offered only once the plan has a targetUri to move.
                        if (!StringUtils.isEmpty(plan.targetUri)) {
                            menus.add("Move");
                        }
                        menus.add("Copy Url");
                        menus.add("Share Url");
                        menus.add("Delete");
                        menus.add("Delete With File");
                        if (plan.url.contains(".m3u8")) {
                            menus.add("Force Merge M3U8");
                        }
                        DialogUtil.showPopupMenu(activity, itemView,
                                menus.toArray(new String[menus.size()]),
                                new DialogUtil.MenuItemClickListener() {
                                    @Override
                                    public void onItemClick(int index, final String text) {
                                        switch (text) {
                                            // 剪贴
                                            case "Copy Url": {
                                                FileUtil.copyText(TaskListView.this.getContext(), plan.url);
                                                Toast.makeText(context, "Copy Success", Toast.LENGTH_SHORT).show();
                                                break;
                                            }
                                            // 分享
                                            case "Share Url": {
                                                FileUtil.shareText(TaskListView.this.getContext(), "Share Url", plan.url);
                                                break;
                                            }
                                            // 删除
                                            case "Delete": {
                                                // The task is removed only after confirmation; false
                                                // keeps the downloaded file, and the next case
                                                // passes true so the file goes too.
                                                DialogUtil.showConfirm(activity, "Delete this task?", new DialogUtil.ConfirmListener() {
                                                    @Override
                                                    public void onResult(boolean isOk) {
                                                        if (isOk) {
                                                            DownloadApi.deleteTask(TaskListView.this.getContext(), taskId, false);
                                                            getData();
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                            // 删除携带文件
                                            case "Delete With File": {
                                                DialogUtil.showConfirm(activity, "Delete this task with file?", new DialogUtil.ConfirmListener() {
                                                    @Override
                                                    public void onResult(boolean isOk) {
                                                        if (isOk) {
                                                            DownloadApi.deleteTask(TaskListView.this.getContext(), taskId, true);
                                                            getData();
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                            // 强制合并m3u8
                                            case "Force Merge M3U8": {
                                                MergeTaskActivity.startMergeTask(activity, taskId);
                                                break;
                                            }
                                            // 移动
                                            case "Move": {
                                                // The plan's stored targetUri is handed to moveOut,
                                                // and the success toast shows only when its callback
                                                // runs.
                                                FileManagerActivity.moveOut(activity, plan.targetUri, new Callback() {
                                                    @Override
                                                    public void accept(Object data) {
                                                        Toast.makeText(activity, "Move Success", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                break;
                                            }
                                            // Only the URL is passed on; the listener decides how
                                            // to cast it, and nothing happens without one.
                                            case "Watch On TV":{
                                                if(listener != null){
                                                    listener.watchOnTv(plan.url);
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }

    // 开始监控
    public void startMonitor() {
        // Set before the thread starts so the loop runs at least once. The field is volatile so
        // the worker sees a change made on another thread. A call while the thread runs starts
        // no second one.
        if (running) return;
        this.running = true;

        // getData touches views, so each poll is posted to the UI thread through the host
        // Activity, which requires getContext() to be an Activity, while the worker only sleeps.
        Thread monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");

                while (running) {
                    UiUtils.runOnUiThread((Activity) TaskListView.this.getContext(), new UiUtils.UiAction() {
                        @Override
                        public void run() {
                            getData();
                        }
                    });
                    try {
                        // 1500 ms between refreshes; an interrupt is only logged, and the loop
                        // carries on while running stays true.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }
        });
        monitorThread.setPriority(Thread.MIN_PRIORITY);
        monitorThread.start();
    }

    /**
     * The hosting screen's window is gone, so the polling thread ends and lets it go.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag lets the worker finish after its current sleep; a later startMonitor
        // call can start a fresh thread.
        running = false;
    }

    // 获取数据
    public void getData() {
        // The list is emptied and rebuilt from scratch on each call, so rows follow the database
        // order from getPlanList (highest id first); notifyDataSetChanged runs once after all rows
        // are bound.
        this.listView.getAdapter().clear(false);

        for (Plan plan : Plan.getPlanList()) {
            JSONObject data = new JSONObject();
            data.put("id", plan.getId());
            data.put("type", plan.type);
            data.put("url", plan.url);
            data.put("targetUri", plan.targetUri);
            data.put("size", StringUtils.formatSize(plan.fileSize));
            data.put("status", plan.status);
            data.put("speed", StringUtils.formatSize(plan.speed) + " / s");
            data.put("progress", plan.progressText);
            data.put("canOperate", true);
            // The encryption flag and its label both come from m3u8EncryptMethod, so the label is
            // present exactly when the flag is true.
            data.put("isM3U8Encrypted", !StringUtils.isEmpty(plan.m3u8EncryptMethod));
            if (!StringUtils.isEmpty(plan.m3u8EncryptMethod)) {
                data.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }
            String status = plan.status;
            // Status decides the row's actions: only Downloading can pause, only Failed can start,
            // and Resolution shows the picker with progress forced to "100%".
            data.put("isFinish", Plan.Status_Finish.equals(status));
            data.put("canPause", Plan.Status_Downloading.equals(status));
            data.put("canStart", Plan.Status_Failed.equals(status));

            if (Plan.Status_Resolution.equals(status)) {
                data.put("canResolution", true);
                data.put("progress", "100%");
            }
            // targetUri, when set, replaces the download URL as the row's fileUrl.
            data.put("fileUrl", plan.url);
            if (!StringUtils.isEmpty(plan.targetUri)) {
                data.put("fileUrl", plan.targetUri);
            }
            data.put("remark", plan.remark);
            // A remark is shown only for a failed plan that has one.
            data.put("showRemark", Plan.Status_Failed.equals(status) && !StringUtils.isEmpty(plan.remark));

            // The layout follows the plan type; any other type hits continue and gets no row.
            switch (plan.type) {
                case Plan.Type_Common: {
                    listView.bindItem(data, LayoutIds.commonItem, false);
                    break;
                }
                case Plan.Type_M3U8: {
                    listView.bindItem(data, LayoutIds.m3u8Item, false);
                    break;
                }
                case Plan.Type_Live: {
                    listView.bindItem(data, LayoutIds.liveItem, false);
                    break;
                }
                case Plan.Type_Parallel: {
                    listView.bindItem(data, LayoutIds.parallelItem, false);
                    break;
                }
                default:
                    continue;
            }
        }
        this.listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Read each time the more menu opens, so a change applies from the next tap.
     */
    public void setCastEnable(boolean castEnabled) {
        this.castEnabled = castEnabled;
    }

    /**
     * Implemented by the host screen; this view hands off new downloads and TV playback rather
     * than doing them itself.
     */
    public interface TaskListener {
        public void watchOnTv(String url);

        public void startDownload(DownloadInfo downloadInfo);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }
}
