/*
 * Static entry points for downloads. Each one first changes the stored Plan, then sends
 * DownloadService an intent with an action and the plan id as taskId, so the service reads the
 * updated status. Adding a task creates a plan and resumes it, while failing, finishing and
 * deleting send Stop or Finish. A single static M3u8Handler is kept for other code to fetch.
 */
package com.valretro.download.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valretro.common.util.Callback;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.download.component.DownloadService;
import app.download.ui.NewDownloadActivity;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import java.io.File;
import java.util.List;

public final class DownloadApi {

    private static M3u8Handler callback;

    public static void addTask(Activity activity, DownloadInfo info){
        // Plan.addPlan yields the id that resumeTask then marks Downloading and starts.
        long taskId = Plan.addPlan(info.url, info.headers, info.fileName, info.parallel);
        resumeTask(activity, taskId);
    }

    public static void deleteAllTasks(Context context, boolean deleteFile){
        List<Plan> plans = Plan.getPlanList();
        for (Plan plan : plans) {
            deleteTask(context, plan.getId(), deleteFile);
        }
    }

    /**
     * The file is deleted only when targetUri is an absolute file path; any other form, such as a
     * content URI, is left alone. The plan is removed before Stop is sent, and Stop and the
     * directory cleanup run even when no plan exists.
     */
    public static void deleteTask(Context context, long taskId, boolean deleteFile){
        Plan plan = Plan.getPlan(taskId);

        if(plan != null){
            if(deleteFile){
                if(!StringUtils.isEmpty(plan.targetUri) && plan.targetUri.startsWith("/")){
                    File file = new File(plan.targetUri);
                    if(file.exists() && file.isFile()){
                        file.delete();
                    }
                }
            }
            Plan.delete(taskId);
        }

        sendAction(context, taskId, "Stop");
        DownloadTask.deleteTaskDir(context, taskId);
    }

    /**
     * Start uses startForegroundService because the service then shows its task as a foreground
     * notification; Stop and Finish use startService. Any other action builds the intent but sends
     * nothing.
     */
    private static void sendAction(Context context, long taskId, String action){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", action);
        intent.putExtra("taskId", taskId);

        switch (action){
            case "Start":
                context.startForegroundService(intent);
                break;
            case "Stop":
            case "Finish":
                context.startService(intent);
        }

    }

    public static M3u8Handler getCallback() {
        return callback;
    }

    public static void setCallback(M3u8Handler callback) {
        DownloadApi.callback = callback;
    }

    public static void finishTask(Context context, long taskId){
        Plan.updateStatus(taskId, Plan.Status_Merging);
        sendAction(context, taskId, "Finish");
    }

    /**
     * 已完成任务数
     * @return
     */
    public static int getFinishedCount(){
        return Plan.getFinishTaskList().size();
    }

    /**
     * 打开文件
     * @param context
     * @param taskId
     */
    public static void openFile(Context context, long taskId){
        Plan plan = Plan.getPlan(taskId);
        if(plan != null && !StringUtils.isEmpty(plan.targetUri)){
            FileUtil.openFile(context, plan.targetUri);
        }
    }

    /**
     * 任务失败
     * @param context
     * @param taskId
     */
    public static void failTask(Context context, long taskId){
        Plan.updateStatus(taskId, Plan.Status_Failed);
        sendAction(context, taskId, "Stop");
    }

    /**
     * 1. 开始一个下载任务
     * @param activity
     * @param taskInfo
     */
    public static void resolveTask(Activity activity, DownloadInfo taskInfo, boolean enableLocalM3U8, boolean enableParallel, Callback<DownloadInfo> callback){
        NewDownloadActivity.start(activity, taskInfo, enableLocalM3U8, enableParallel, callback);
    }

    /**
     * 2. 继续一个下载任务
     * @param context
     * @param taskId
     */
    public static void resumeTask(Context context, long taskId){
        // Downloading must be stored before Start is sent, because the service shows progress only
        // for plans in that status.
        Plan.updateStatus(taskId, Plan.Status_Downloading);
        sendAction(context, taskId, "Start");
    }

}
