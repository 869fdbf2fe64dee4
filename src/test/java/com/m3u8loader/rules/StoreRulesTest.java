/*
 * Checks persistent storage rules: AppConfig preferring a saved config over assets/config.json,
 * Plan rows in the database, and how DownloadApi counts and deletes them, plus the KeyValueUtil
 * store. Plans are added through Plan.addPlan and moved to Finish with updateTarget and
 * updateStatus, as in addFinished. Several tests call DatabaseUtil.init again mid-test to show
 * that rows survive a re-init. deleteAllTasks is observed through the files it removes and the
 * Stop service intents read from Robolectric's started-service queue.
 */
package com.m3u8loader.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.base.AppConfig;
import com.activeandroid.query.Select;
import com.m3u8loader.R;
import com.m3u8loader.component.MainActivity;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.common.util.DatabaseUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // A saved config wins over assets/config.json on the About screen; clearing it falls back.
    @Test
    public void savedConfigWinsOverAssets() {
        // With no saved config, the email comes from assets/config.json.
        assertEquals("support@example.com", AppConfig.getEmail(app));
        AppConfig.saveConfig("{\"constant\":{\"email\":\"new@example.org\"}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // openAbout starts an activity, and its intent is replayed into a ProxyActivity so the
        // About screen renders the saved email.
        main.openAbout(null);
        Intent about = shadowOf(app).getNextStartedActivity();
        ProxyActivity screen = Robolectric.buildActivity(ProxyActivity.class, about).setup().get();
        assertEquals("new@example.org", ((TextView) screen.findViewById(R.id.email)).getText().toString());
        // The saved object replaces the assets config rather than merging with it, so
        // whatsAppGroup is missing.
        assertNull(AppConfig.getConfigObject(app, "whatsAppGroup"));
        // Saving null clears the saved config, so lookups fall back to assets again.
        AppConfig.saveConfig(null);
        assertEquals("https://example.com/whatsapp-group",
                AppConfig.getConfigObject(app, "whatsAppGroup").getString("url"));
    }

    // getFinishedCount counts Finish plans; deleteAllTasks removes plans, task folders and, if asked, files.
    @Test
    public void deleteAllTasksAndFinishedCount() throws Exception {
        File kept = addFinished("kept.mp4");
        addFinished("other.mp4");
        assertEquals(2, DownloadApi.getFinishedCount());
        // Passing false keeps the downloaded files but still removes the finished plans.
        DownloadApi.deleteAllTasks(app, false);
        assertTrue(kept.exists());
        assertEquals(0, DownloadApi.getFinishedCount());

        File done = addFinished("done.mp4");
        long running = Plan.addPlan("http://127.0.0.1/a.m3u8", null, "a.mp4", false);
        // A segment file inside the running plan's task folder, which the delete must remove
        // together with the folder.
        File segment = new File(DownloadTask.getTaskDir(app, running) + "0.ts");
        assertTrue(segment.createNewFile());
        // Empties the started-service queue, so the loop below sees only intents from
        // deleteAllTasks.
        drainServices();
        DownloadApi.deleteAllTasks(app, true);
        assertFalse(done.exists());
        assertFalse(segment.getParentFile().exists());
        assertTrue(Plan.getPlanList().isEmpty());
        Set<Long> stopped = new HashSet<>();
        // Every started service must carry action Stop; taskId reads as -1 if it is missing.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals("Stop", i.getStringExtra("action"));
            stopped.add(i.getLongExtra("taskId", -1));
        }
        // Two distinct tasks were stopped, the running plan among them.
        assertEquals(2, stopped.size());
        assertTrue(stopped.contains(running));
    }

    // Plan rows: type by URL, header JSON round trip, updates, newest first, finished list; kept over a new init.
    @Test
    public void planRows() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Referer", "http://h/p");
        headers.put("Cookie", "a=1; b=2");
        // A LinkedHashMap keeps insertion order, and the round trip must return an equal map,
        // including the cookie value with its semicolon.
        long common = Plan.addPlan("http://h/a.mp4", headers, "a.mp4", false);
        long parallel = Plan.addPlan("https://h/b.zip", null, "b.zip", true);
        // A local .m3u8 path gets Type_M3U8 even with the parallel flag set to true.
        long local = Plan.addPlan("/sdcard/x.m3u8", null, "x.mp4", true);
        Plan a = Plan.getPlan(common);
        assertEquals(Plan.Type_Common, a.type);
        assertEquals(headers, a.getHeader());
        assertEquals("Downloading", a.status);
        assertEquals("0%", a.progressText);
        assertEquals(Plan.Type_Parallel, Plan.getPlan(parallel).type);
        // A null header map reads back as empty, not null.
        assertTrue(Plan.getPlan(parallel).getHeader().isEmpty());
        assertEquals(Plan.Type_M3U8, Plan.getPlan(local).type);

        Plan.change2Live(common, "http://h/live.m3u8");
        Plan.updateProgress(parallel, 5, 40, null);
        Plan.updateTarget(parallel, "/d/b.zip", "b(1).zip", 99);
        Plan.updateStatus(parallel, Plan.Status_Finish);
        Plan.updateStatus(common, Plan.Status_Finish);
        Plan.delete(local);
        // Re-initializing the database must keep every change made above.
        DatabaseUtil.init(app);

        a = Plan.getPlan(common);
        assertEquals(Plan.Type_Live, a.type);
        assertEquals("http://h/live.m3u8", a.url);
        // After change2Live and Finish, the common plan's text reads 0B.
        assertEquals("0B", a.progressText);
        Plan b = Plan.getPlan(parallel);
        // updateProgress was given null text, which reads back as an empty string, while progress
        // keeps 40.
        assertEquals("", b.progressText);
        assertEquals(40, b.progress);
        assertEquals("b(1).zip", b.fileName);
        assertEquals(99, b.fileSize);
        assertNull(Plan.getPlan(local));
        // The finished list is newest first: parallel was added after common, so it leads.
        assertEquals(parallel, (long) Plan.getFinishTaskList().get(0).getId());
        long newest = Plan.addPlan("http://h/c", null, "c", false);
        assertEquals(newest, (long) Plan.getPlanList().get(0).getId());
        // Three plans: common, parallel and newest, since local was deleted.
        assertEquals(3, Plan.getPlanList().size());
        assertEquals(2, Plan.getFinishTaskList().size());
    }

    // KeyValueUtil: defaults, typed values, one row per key on update, empty value and remove delete, kept over init.
    @Test
    public void keyValues() {
        assertEquals("d", KeyValueUtil.getString("k", "d"));
        assertEquals(3, KeyValueUtil.getInt("n", 3));
        assertTrue(KeyValueUtil.getBoolean("b", true));
        KeyValueUtil.put("k", "v1");
        KeyValueUtil.put("k", "v2");
        KeyValueUtil.put("n", 7);
        // 1L << 40 is 1099511627776, beyond int range, so this exercises the long path.
        KeyValueUtil.put("l", 1L << 40);
        KeyValueUtil.put("b", false);
        DatabaseUtil.init(app);
        assertEquals("v2", KeyValueUtil.getString("k", null));
        // Writing k twice left a single row.
        assertEquals(1, DatabaseUtil.select(new Select().from(KeyValueUtil.class).where("key=?", "k")).size());
        assertEquals(7, KeyValueUtil.getInt("n", 0));
        assertEquals(1L << 40, KeyValueUtil.getLong("l", 0));
        assertFalse(KeyValueUtil.getBoolean("b", true));
        // An empty value deletes the key, so the default comes back.
        KeyValueUtil.put("k", "");
        KeyValueUtil.remove("n");
        assertEquals("gone", KeyValueUtil.getString("k", "gone"));
        assertEquals(-1, KeyValueUtil.getInt("n", -1));
        KeyValueUtil.clear();
        assertEquals(0, KeyValueUtil.getLong("l", 0));
    }

    /**
     * Adds a plan, creates a real file in the download folder, points the plan at it and marks it
     * Finish, then returns the file for existence checks.
     */
    private File addFinished(String name) throws Exception {
        long id = Plan.addPlan("http://127.0.0.1/" + name, null, name, false);
        File file = new File(DownloadTask.getDownloadDir(app) + name);
        assertTrue(file.createNewFile());
        Plan.updateTarget(id, file.getAbsolutePath(), name, 0);
        Plan.updateStatus(id, Plan.Status_Finish);
        return file;
    }

    private void drainServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }
}
