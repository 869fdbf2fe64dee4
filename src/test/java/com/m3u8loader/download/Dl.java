/*
 * Drives downloads as the running app would: it launches MainActivity, queues tasks through
 * DownloadApi, then takes the service intent that call recorded on Robolectric's shadow
 * application and hands it to a DownloadService controller. The service is created on the first
 * delivery and later receives each further intent with a rising start id. Waits for notifications,
 * activities and plan states go through Poll.until, which keeps running the main looper while
 * downloads finish on background threads.
 */
package com.m3u8loader.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.download.ui.MergeTaskActivity;

import com.m3u8loader.Poll;
import com.m3u8loader.TestServer;
import com.m3u8loader.component.MainActivity;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.DownloadService;
import com.valretro.download.core.Plan;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app, adds tasks as the task list does and feeds the service the intents the app sends. */
final class Dl {
    final Application app = RuntimeEnvironment.getApplication();
    final TestServer server;
    final MainActivity main;
    /**
     * Null until the first deliver; every later intent goes to the same service instance.
     */
    ServiceController<DownloadService> service;
    /**
     * Incremented before each startCommand, so start ids run 1, 2, 3 as Android numbers them.
     */
    private int startId;

    Dl(TestServer server) {
        this.server = server;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup brings the activity to the resumed state so it can serve as the Context passed to
        // DownloadApi.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    long add(String path, String name, boolean parallel) {
        DownloadInfo info = new DownloadInfo(null, server.url(path));
        info.fileName = name;
        info.parallel = parallel;
        // Under Robolectric this call only records a started-service intent; deliver is what makes
        // the service act on it.
        DownloadApi.addTask(main, info);
        deliver();
        // Returns the id of entry 0 of the plan list, which the tests treat as the task just
        // added.
        return Plan.getPlanList().get(0).getId();
    }

    void deliver() {
        // getNextStartedService removes the intent from the shadow's queue, so each deliver
        // consumes exactly one started intent.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // create runs onCreate only on the first delivery; later deliveries only call
            // onStartCommand.
            service = Robolectric.buildService(DownloadService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    void forceMerge(long taskId) {
        MergeTaskActivity.startMergeTask(main, taskId);
        // Robolectric records started activities without launching them, so the ProxyActivity that
        // startMergeTask asks for is built and set up here by hand.
        ProxyActivity page = Robolectric.buildActivity(ProxyActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        ArrayList<View> found = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(found, "Force merge", View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches, then idles the main looper so work posted by
        // the click runs.
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a shown notification with this title and text. */
    Notification notice(String title, String text) {
        // A one-element array lets the lambda store the match, since locals captured by a lambda
        // must be effectively final.
        Notification[] found = new Notification[1];
        until(title + " " + text, () -> {
            for (Notification n : shadowOf(manager()).getAllNotifications()) {
                // String.valueOf turns a missing extra into "null", so a notification without a
                // title or text is skipped rather than throwing.
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The progress notifications shown, the foreground one included. */
    List<Notification> progressNotices() {
        List<Notification> shown = new ArrayList<>(shadowOf(manager()).getAllNotifications());
        // Keeps only notifications on the DownloadContent channel, dropping completion and other
        // notices.
        shown.removeIf(n -> !"DownloadContent".equals(n.getChannelId()));
        return shown;
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for the next activity that the app starts and takes it. */
    Intent nextActivity(String what) {
        // peek leaves the activity queued, so the getNextStartedActivity that follows takes that
        // same intent.
        until(what, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    static void until(String what, BooleanSupplier done) {
        Poll.until(what, done);
    }

    static Plan await(long id, String status) {
        // getPlan is checked for null first because a plan can be absent, for example after a
        // delete.
        until(status, () -> Plan.getPlan(id) != null && status.equals(Plan.getPlan(id).status));
        return Plan.getPlan(id);
    }
}
