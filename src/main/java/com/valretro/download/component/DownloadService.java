/*
 * Foreground service that runs download tasks for stored plans, driven by Start, Stop and Finish
 * intents that carry a taskId. Running tasks live in a concurrent map keyed by plan id, and
 * synchronized methods keep that map in step with the notifications. The task tracked in
 * currentTaskId, where 0 means none, is shown in the foreground notification with id
 * Integer.MAX_VALUE, and every other task gets a notification under its own id. The service stops
 * itself when the map empties, and onDestroy stops every task and ends the process.
 */
package com.valretro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.download.pro.PanelDimens;
import com.valretro.common.util.NotificationUtils;
import com.valretro.common.util.StorageUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.download.core.ChunkedDownloadTask;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.LiveStreamTask;
import com.valretro.download.core.Plan;
import com.valretro.download.core.PlaylistDownloadTask;
import com.valretro.download.core.VodDownloadTask;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    //当前正在通知栏上显示的任务
    private volatile long currentTaskId = 0;

    //当前正在下载的任务
    private final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();

    /**
     * There is no binding; callers reach the service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "下载服务创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");
        stopForeground(true);

        Set<Long> keys = tasks.keySet();

        // Stopping tasks while looping over keySet works because ConcurrentHashMap iterators allow
        // the removal that stopTask does through removeTask.
        for(Long taskId : keys){
            stopTask(taskId);
        }

        tasks.clear();
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing taskId reads as 0, the value currentTaskId uses for no task.
        String action = intent.getStringExtra("action");
        long taskId = intent.getLongExtra("taskId", 0);

        // An intent with no action stops the service. Every path returns START_NOT_STICKY, so the
        // system does not recreate the service on its own after killing it.
        if(StringUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        switch (action) {
            case "Start":
                startTask(taskId);
                break;
            case "Stop":
                stopTask(taskId);
                break;
            case "Finish":
                finishTask(taskId);
                break;
            default:
                //如果是其他指令，停止自己
                stopSelf();
                return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * The task is stopped before it is removed, so it does no more work. If the plan is gone, as
     * after DownloadApi.deleteTask, which deletes the plan before sending Stop, its directory is
     * cleared. removeTask handles the notification and service shutdown.
     */
    private synchronized void stopTask(long taskId){
        DownloadTask task = tasks.get(taskId);
        if(task != null){
            task.stop();
        }
        removeTask(taskId, false);
        if(Plan.getPlan(taskId) == null){
            DownloadTask.deleteTaskDir(this, taskId);
        }
    }

    /**
     * Takes the task out of the pool; only a LiveStreamTask does further work, merging its
     * segments, and other types are just dropped.
     */
    private synchronized void finishTask(long taskId){
        DownloadTask task = tasks.remove(taskId);
        if(task != null) {
            if (task instanceof LiveStreamTask) {
                ((LiveStreamTask) task).mergeSegments();
            }
        }
    }

    /**
     * 使用任务ID作为通知栏ID
     * @param taskId
     * @return
     */
    private int toNotificationId(long taskId){
        // Parses the id's decimal form back to int, so 42 gives 42; an id outside int range throws
        // NumberFormatException.
        return Integer.parseInt(taskId + "");
    }

    /**
     * Builds the intent the notifications broadcast, aimed at the class named in the stored
     * download_notification_class setting, with that name as action and the given action as an
     * extra; it returns null when the class cannot be loaded.
     */
    private Intent createActionIntent(String action) {
        String classPath = StorageUtil.getString(
                this,
                "download_notification_class",
                null
        );

        Intent actionIntent = null;

        try {
            actionIntent = new Intent(this, Class.forName(classPath));
            actionIntent.setAction(classPath);
            actionIntent.putExtra("action", action);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return actionIntent;
    }

    /**
     * The foreground task's notification goes with stopForeground, and any other task's is
     * cancelled by its id. restart makes startTask build a fresh task for the same plan. Otherwise
     * the service stops when nothing is left, or refreshForeground picks another task to show.
     */
    public synchronized void removeTask(long taskId, boolean restart){

        tasks.remove(taskId);

        if(taskId == currentTaskId){
            stopForeground(true);
        }else {
            //移除通知栏
            NotificationUtils.cancelNotification(this, toNotificationId(taskId));
        }

        if(restart){
            startTask(taskId);
        }else{
            if(tasks.isEmpty()) {
                stopSelf();
            }else{
                //刷新通知栏
                refreshForeground();
                Log.d(TAG, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + tasks.size());
            }
        }
    }

    private synchronized void startTask(long taskId){

        //任务已在下载，仅刷新通知栏
        DownloadTask downloadTask = tasks.get(taskId);
        // A task already in the pool is not created again; only the notifications are refreshed.
        if(downloadTask != null){
            refreshForeground();
            return;
        }

        //1. 获取下载任务
        Plan plan = Plan.getPlan(taskId);

        // A missing plan starts nothing, and refreshForeground then stops the service if the pool
        // is empty.
        if(plan == null){
            //任务不存在，仅刷新通知栏
            refreshForeground();
            return;
        }

        //2. 使用不同协议开启下载任务
        switch (plan.type) {
            // Plan.type picks the task class, and any other type value gets PlaylistDownloadTask.
            case Plan.Type_M3U8: downloadTask = new VodDownloadTask(this, plan.getId()); break;
            case Plan.Type_Live: downloadTask = new LiveStreamTask(this, plan.getId()); break;
            case Plan.Type_Parallel: downloadTask = new ChunkedDownloadTask(this, plan.getId());break;
            default: downloadTask = new PlaylistDownloadTask(this, plan.getId()); break;
        }

        //3. 放入正在下载的任务池
        tasks.put(taskId, downloadTask);
        Log.d(TAG, "创建任务" + downloadTask + ", taskId=" + downloadTask.getTaskId());

        //4. 刷新通知栏
        refreshForeground();
        // The task joins the pool and the notifications are posted before it starts, so
        // showProgressNotification accepts it and the foreground notification is already up.
        downloadTask.start();
    }

    private synchronized void refreshForeground(){

        if(tasks.isEmpty()){
            currentTaskId = 0;
            stopSelf();
            return;
        }

        //1. 获取通知栏显示的task
        DownloadTask showTask = tasks.get(currentTaskId);

        if(showTask == null){
            // The task already shown stays shown while it is still running; otherwise the first
            // task the ConcurrentHashMap iterator yields becomes the foreground one.
            showTask = tasks.values().iterator().next();
        }

        //2. 更新当前显示的下载任务
        currentTaskId = showTask.getTaskId();

        //3. 通知所有任务
        for(DownloadTask task : tasks.values()){
            showProgressNotification(task);
        }
    }

    public synchronized void showProgressNotification(DownloadTask task) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Plan plan = Plan.getPlan(task.getTaskId());

        // Nothing is shown for a plan that is gone or not Downloading, or for a task already
        // removed from the pool, so a call after removal cannot bring its notification back.
        if(plan == null || !plan.status.equals(Plan.Status_Downloading)){
            return;
        }

        //任务已不在下载池中
        if(tasks.get(task.getTaskId()) == null){
            return;
        }

        String title = plan.url;

        //太长控制一下
        if (title.length() > 32) {
            // Urls longer than 32 characters are cut to their first 32 plus "...", 35 characters
            // in all.
            title = title.substring(0, 32) + "...";
        }

        String summary = "File Download";
        if (task instanceof VodDownloadTask) {
            summary = "M3U8 Download";
        } else if (task instanceof LiveStreamTask) {
            summary = "Live Stream Download";
        }

        String contentText = task.getProgressInfo().getProgressText();
        // setProgress below uses a maximum of 100, so getProgress is read as a percentage.
        int contentProgress = task.getProgressInfo().getProgress();

        Intent actionIntent = createActionIntent("DownloadContent");

        Intent stopActionIntent = createActionIntent("DownloadStop");
        Intent deleteActionIntent = createActionIntent("DownloadDelete");

        stopActionIntent.putExtra("taskId", task.getTaskId());
        deleteActionIntent.putExtra("taskId", task.getTaskId());

        // The channel is created on first use only; later calls reuse the existing channel and its
        // settings.
        if(notificationManager.getNotificationChannel("DownloadContent") == null) {

            NotificationChannel channel = new NotificationChannel("DownloadContent",
                    "DownloadContent", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, "DownloadContent");
        builder.setSmallIcon(PanelDimens.progressIcon);
        builder.setContentTitle(title);
        builder.setSubText(summary);
        builder.setContentText(contentText);
        builder.setProgress(100, contentProgress, false);
        // All three intents share one target class and action and differ only in extras, so
        // request codes keep their PendingIntents apart: 9999 for the content, which every progress
        // notification shares and a refresh only updates, and per task (negative, so never 9999 or a
        // plan's completion code) for Stop and Delete, which carry the task's id.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 9999, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);

        // Stop and Delete request codes come from the task id: id 5 gives -10 and -11, so no two
        // tasks share one.
        builder.addAction(0, "Stop",
                PendingIntent.getBroadcast(this, -2 * toNotificationId(task.getTaskId()), stopActionIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        builder.addAction(0, "Delete",
                PendingIntent.getBroadcast(this, -2 * toNotificationId(task.getTaskId()) - 1, deleteActionIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = builder.build();

        // The foreground task's own-id notification is cancelled because it now appears under the
        // fixed foreground id. Calling startForeground with that same id each time replaces the
        // content when currentTaskId moves to another task.
        if (currentTaskId == task.getTaskId()) {
            //通知栏前台显示的任务
            NotificationUtils.cancelNotification(this, toNotificationId(task.getTaskId()));
            startForeground(Integer.MAX_VALUE, notification);
        } else {
            //send notify
            //标记为不可清除
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Each other task keeps a separate notification under its own id, which removeTask
            // later cancels.
            notificationManager.notify(toNotificationId(task.getTaskId()), notification);
        }
    }

    /**
     * 下载完成通知
     * @param plan
     */
    public synchronized void showCompleteNotification(Plan plan) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The plan's own notification id, also the request code of its tap action.
        int noticeId = Integer.MAX_VALUE - toNotificationId(plan.getId());

        String title = "Download Complete";
        String summary = plan.fileName;

        Intent actionIntent = createActionIntent("DownloadComplete");
        actionIntent.putExtra("uri", plan.targetUri);

        if(notificationManager.getNotificationChannel("DownloadComplete") == null) {
            NotificationChannel channel = new NotificationChannel("DownloadComplete",
                    "DownloadComplete", NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, "DownloadComplete");
        builder.setSmallIcon(PanelDimens.completeIcon);
        builder.setContentTitle(title);
        builder.setContentText(summary);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so a tap
        // carries this plan's current targetUri.
        builder.setContentIntent(PendingIntent.getBroadcast(this, noticeId, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        // Posted under Integer.MAX_VALUE minus the plan id, which gives 2147483642 for plan 5,
        // apart from the foreground id Integer.MAX_VALUE.
        notificationManager.notify(noticeId, notification);
    }

    /**
     * Uses the same "DownloadComplete" channel, request code and notification id (both the plan's
     * own) as the completion notice, so for one plan each replaces the other.
     */
    public synchronized void showResolutionNotification(Plan plan) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int noticeId = Integer.MAX_VALUE - toNotificationId(plan.getId());

        String title = "Select Resolution";
        String summary = plan.url;

        // A tap sends the DownloadContent action with no uri, and the plan's url is shown as the
        // text.
        Intent actionIntent = createActionIntent("DownloadContent");

        if(notificationManager.getNotificationChannel("DownloadComplete") == null) {
            NotificationChannel channel = new NotificationChannel("DownloadComplete",
                    "DownloadComplete", NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, "DownloadComplete");
        builder.setSmallIcon(PanelDimens.completeIcon);
        builder.setContentTitle(title);
        builder.setContentText(summary);
        builder.setContentIntent(PendingIntent.getBroadcast(this, noticeId, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        notificationManager.notify(noticeId, notification);
    }

}
