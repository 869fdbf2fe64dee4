/*
 * Routes taps on download notifications, by their action extra, to the matching DownloadApi call
 * or app screen; an unknown action does nothing.
 */
package com.m3u8loader.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valretro.common.util.FileUtil;
import com.valretro.download.api.DownloadApi;

/**
 * Handles the actions DownloadService puts on its notifications (the "action" extra).
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        // A missing taskId reads as 0.
        long taskId = intent.getLongExtra("taskId", 0);
        // Needed before the switch, which throws NullPointerException on a null String.
        if (action == null) {
            return;
        }
        switch (action) {
            case "DownloadContent": {
                Intent main = new Intent(context, MainActivity.class);
                // A receiver's context is not an Activity, so starting a screen from it needs a
                // new task.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(main);
                break;
            }
            case "DownloadStop":
                DownloadApi.failTask(context, taskId);
                break;
            case "DownloadDelete":
                DownloadApi.deleteTask(context, taskId, false);
                break;
            case "DownloadComplete":
                // The uri extra is passed on as a file path, which openFile turns into a File.
                FileUtil.openFile(context, intent.getStringExtra("uri"));
                break;
        }
    }
}
