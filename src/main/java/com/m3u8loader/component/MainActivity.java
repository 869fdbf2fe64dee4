/*
 * Shows the download task list and opens the other screens from button handlers. As the list's
 * TaskListener it gets two requests back: startDownload runs the resolve form and adds the
 * confirmed task, and watchOnTv opens the link in another app. newDownload enters the same
 * startDownload path with a fresh DownloadInfo.
 */
package com.m3u8loader.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.download.ui.FileManagerActivity;
import app.ui.AboutActivity;
import app.ui.FeedbackActivity;
import app.ui.RateActivity;
import app.ui.SettingsActivity;
import app.ui.WhatsAppActivity;
import com.m3u8loader.R;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.Callback;
import com.valretro.common.util.FileUtil;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.TaskListView;

/**
 * The launcher screen: the download task list and a button for each screen.
 */
public class MainActivity extends BaseActivity implements TaskListView.TaskListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so BaseActivity does not redirect this screen to itself.
        BaseApplication.from(this).markLaunchHandled();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TaskListView taskListView = findViewOf(R.id.taskListView, TaskListView.class);
        // Registers this activity so the list's watchOnTv and startDownload calls reach the
        // overrides below.
        taskListView.setListener(this);
        taskListView.startMonitor();
    }

    /**
     * Each button handler is public, returns void and takes one View, the form Android's onClick
     * layout attribute requires.
     */
    public void newDownload(View v) {
        startDownload(new DownloadInfo(null, ""));
    }

    public void openFiles(View v) {
        FileManagerActivity.startFileManager(this, true);
    }

    /**
     * Unlike openFiles, this builds the intent itself and sets the isSecureFolder extra to true.
     */
    public void openSecureFolder(View v) {
        Intent intent = ProxyDelegate.createIntent(this, FileManagerActivity.class);
        intent.putExtra("isSecureFolder", true);
        startActivity(intent);
    }

    public void openSettings(View v) {
        SettingsActivity.start(this);
    }

    public void openFeedback(View v) {
        FeedbackActivity.start(this);
    }

    public void openRate(View v) {
        RateActivity.start(this);
    }

    public void openWhatsApp(View v) {
        WhatsAppActivity.start(this);
    }

    public void openAbout(View v) {
        AboutActivity.start(this);
    }

    @Override
    public void watchOnTv(String url) {
        // FileUtil adds no NEW_TASK flag here, since this context is an Activity.
        FileUtil.openUrl(this, url);
    }

    /**
     * The new-download form, with local m3u8 and parallel shown; what it confirms becomes a task.
     */
    @Override
    public void startDownload(DownloadInfo downloadInfo) {
        DownloadApi.resolveTask(this, downloadInfo, true, true, new Callback<DownloadInfo>() {
            @Override
            public void accept(DownloadInfo info) {
                // MainActivity.this is needed because a plain this here is the Callback; addTask
                // gets the info the form returned, not the one passed in.
                DownloadApi.addTask(MainActivity.this, info);
            }
        });
    }
}
