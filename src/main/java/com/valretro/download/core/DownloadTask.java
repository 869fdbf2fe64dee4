/*
 * Base for a download task tied to a service and a task id. It builds the per-task chunk directory
 * and the output directory paths and chooses a free output file name. It turns each outcome
 * (error, finish or resolution) into a Plan status update, a notification where one applies, and
 * removal of the task from the service. Subclasses supply start(), stop() and the ProgressInfo
 * that notifyProgress sends to Plan and to the progress notification.
 */
package com.valretro.download.core;

import android.content.Context;
import android.os.Environment;

import com.valretro.common.util.FileUtils;
import com.valretro.common.util.StorageUtil;
import com.valretro.common.util.StringUtils;
import com.valretro.download.api.StorageLocation;
import com.valretro.download.component.DownloadService;

import java.io.File;
import java.util.UUID;

public abstract class DownloadTask {
    protected DownloadService service;
    private long taskId;

    protected DownloadTask(DownloadService service, long taskId) {
        this.service = service;
        this.taskId = taskId;
    }

    /**
     * Splits at the last dot, so archive.tar.gz keeps .gz as its extension; if a.zip exists it
     * tries a(1).zip, a(2).zip and so on. A result over 100 characters becomes a 32-character
     * dashless UUID plus the extension. Being static synchronized, name choices from different
     * tasks are serialized on the class.
     */
    public synchronized static String getUniqueFileName(Context context, long taskId) {
        String fileName = Plan.getPlan(taskId).fileName;// 取得原始文件名
        int dotIndex = fileName.lastIndexOf(".");
        // 获取不带扩展名的文件名
        String prefix = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
        // 获取文件扩展名
        String ext = dotIndex >= 0 ? fileName.substring(dotIndex) : "";

        String fileDir = getDownloadDir(context);

        int counter = 0;
        fileName = prefix + ext;

        // 如果文件已存在，添加计数器来重命名文件
        while (new File(fileDir + fileName).exists()) {
            counter++;
            fileName = prefix + "(" + counter + ")" + ext;
        }
        if (fileName.length() > 100) {
            String id = UUID.randomUUID().toString().replace("-", "");
            fileName = id + ext;
        }
        return fileName;
    }

    // 该方法负责删除指定任务目录及其内容
    public static void deleteTaskDir(Context context, long taskId) {
        // 1. 构建任务目录文件对象
        File fileToDelete = new File(getTaskDir(context, taskId));
        // 2. 检查文件是否存在并为文件夹
        if (fileToDelete.exists() && fileToDelete.isDirectory()) {
            // 3. 调用 FileUtils 的递归删除方法
            FileUtils.deleteRecursively(fileToDelete);
        }
    }

    /**
     * Returns the .tasks/<taskId>/ folder under the external downloads directory, with a trailing
     * slash, and creates it on first use.
     */
    public static String getTaskDir(Context context, long taskId) {
        File dir = StorageUtil.getExternalDir(context, Environment.DIRECTORY_DOWNLOADS);
        File taskDir = new File(dir.getAbsolutePath() + "/.tasks/" + taskId + "/");
        if (!taskDir.exists()) {
            // 创建目录
            taskDir.mkdirs();
        }

        return taskDir.getAbsolutePath() + "/";
    }

    /**
     * Output goes to the shared downloads directory when the current storage location is named
     * Downloads, otherwise to the app-specific one; the path ends with a slash.
     */
    public static String getDownloadDir(Context context) {
        File fileDir;
        if (StorageLocation.getCurrent(context).name.equals("Downloads")) {
            fileDir = StorageUtil.getExternalDir(context, Environment.DIRECTORY_DOWNLOADS);
        } else {
            fileDir = StorageUtil.getAppSpecificDir(context, Environment.DIRECTORY_DOWNLOADS);
        }
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return fileDir.getAbsolutePath() + "/";
    }

    protected Context getContext() {
        return service.getApplicationContext();
    }

    public long getTaskId() {
        return taskId;
    }

    public abstract ProgressInfo getProgressInfo();

    /**
     * A null error still marks the task failed; the remark is written only for a non-empty
     * message. The task directory is kept, so chunks already written are still there for a later
     * start().
     */
    protected void onError(Throwable e) {
        if (e != null) {
            String message = e.getMessage();
            if (!StringUtils.isEmpty(message)) {
                // 错误消息写到数据库
                Plan.updateRemark(getTaskId(), message);
            }
            e.printStackTrace();
        }
        // 失败
        Plan.updateStatus(taskId, Plan.Status_Failed);
        stop();
        service.removeTask(taskId, false);
    }

    /**
     * The task directory is deleted only on this success path, after the completion notification.
     */
    protected void onFinish() {
        // 状态更新到数据库
        Plan.updateStatus(taskId, Plan.Status_Finish);
        // 通知下载完成
        Plan plan = Plan.getPlan(taskId);
        service.showCompleteNotification(plan);
        // 清除缓存文件
        deleteTaskDir(getContext(), taskId);
        // 删除任务
        service.removeTask(taskId, false);
    }

    protected void onResolve() {
        // 状态更新到数据库
        Plan.updateStatus(taskId, Plan.Status_Resolution);
        // 显示通知
        Plan plan = Plan.getPlan(taskId);
        service.showResolutionNotification(plan);
        // 删除任务
        service.removeTask(taskId, false);
    }

    public abstract void start();

    public abstract void stop();

    /**
     * Copies the subclass's current speed, progress and progress text into Plan, then refreshes
     * this task's progress notification.
     */
    protected void notifyProgress() {
        ProgressInfo p = getProgressInfo();
        Plan.updateProgress(getTaskId(), p.getSpeed(), p.getProgress(), p.getProgressText());
        // 进度通知
        service.showProgressNotification(this);
    }
}
