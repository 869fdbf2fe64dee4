/*
 * Exercises the start screen's task list against Plan rows written straight to the database.
 * plan() inserts a plan with a Cookie header and the name show.mp4, start() builds the start
 * screen and waits for one list child per plan, and row(), shown() and tap() find a row by plan id
 * among laid-out children. The h1600dp qualifier makes the screen tall, and every row these tests
 * add must fit on it for start() to finish. Button taps are checked through recorded service
 * intents, the plan status they write, and the menus and dialogs they open.
 */
package com.m3u8loader.ui;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.TextView;

import app.download.ui.*;
import app.view.binding.*;
import com.alibaba.fastjson.JSON;
import com.m3u8loader.R;
import com.m3u8loader.TestServer;
import com.valretro.download.core.*;
import com.m3u8loader.component.MainActivity;
import com.valretro.download.component.TaskListView;
import com.valretro.juicer.view.JListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TaskListTest {
    private final TestServer server = new TestServer();
    private Activity main;

    public TaskListTest() throws Exception {
    }

    @After
    public void close() {
        server.close();
    }

    /**
     * A target makes the row show the file path and a size; 2048 bytes appear as "2KB".
     */
    private long plan(String path, String status, File target) {
        long id = Plan.addPlan(server.url(path), Map.of("Cookie", "c=1"), "show.mp4", false);
        Plan.updateStatus(id, status);
        if (target != null) {
            Plan.updateTarget(id, target.getAbsolutePath(), target.getName(), 2048);
        }
        return id;
    }

    private JListView list() {
        // The JListView is the first child of the taskListView container.
        return (JListView) ((ViewGroup) main.findViewById(R.id.taskListView)).getChildAt(0);
    }

    private void start() throws Exception {
        main = Ui.main();
        Ui.await(() -> list().getChildCount() == Plan.getPlanList().size());
    }

    private View row(long id) {
        JListView list = list();
        // rows() covers every adapter item, so the adapter index minus the first visible position
        // gives the child index; the assert fails if the row is out of view or absent.
        int i = Ui.rows(list, "id").indexOf("" + id) - list.getFirstVisiblePosition();
        assertTrue("no row " + id, i >= 0 && i < list.getChildCount());
        return list.getChildAt(i);
    }

    private String shown(long id) {
        StringBuilder sb = new StringBuilder();
        // Visible bound views are joined with '|' in collector order: views whose config marks a
        // list part click appear as their resource entry name, the others as their text, such as
        // "resumeView" for the failed row below.
        for (ConfigurableView v : ViewCollector.collectConfigViews(row(id))) {
            if (((View) v).getVisibility() == View.VISIBLE) {
                sb.append(v.getConfig().listPartClick ? main.getResources().getResourceEntryName(((View) v).getId())
                        : ((TextView) v).getText()).append('|');
            }
        }
        return sb.toString();
    }

    private void tap(long id, int part) {
        Ui.tap(row(id).findViewById(part));
    }

    // Rows bind plans through jbind/jvisible and follow the database on refresh.
    @Test
    public void rowsBindPlansAndRefresh() throws Exception {
        long failed = plan("/a.bin", Plan.Status_Failed, null);
        Plan.updateRemark(failed, "boom");
        long enc = plan("/b.m3u8", Plan.Status_Downloading, null);
        Plan.change2M3U8(enc, server.url("/b.m3u8"));
        Plan.updateM3U8EncryptMethod(enc, "AES-128");
        long done = plan("/c.bin", Plan.Status_Finish, new File("/sdcard/c.bin"));
        long live = plan("/d.m3u8", Plan.Status_Downloading, null);
        Plan.change2Live(live, server.url("/d.m3u8"));
        long res = plan("/e.m3u8", Plan.Status_Resolution, null);
        start();
        // A failed plan shows a percentage, its remark and resume; an AES-128 M3U8 shows a "0 / 0"
        // counter and the encryption note; a finished plan shows its target path and 2KB with
        // open; a live plan shows a byte count with both stop and finish; a resolution plan shows
        // 100% and the resolution button.
        assertEquals(server.url("/a.bin") + "|0B|Failed|0B / s|0%|boom|resumeView|moreView|", shown(failed));
        assertEquals(server.url("/b.m3u8") + "|0B|Downloading|0B / s|0 / 0|Encrypted By AES-128|failView|moreView|", shown(enc));
        assertEquals("/sdcard/c.bin|2KB|Finish|0B / s|0%|openView|moreView|", shown(done));
        assertEquals(server.url("/d.m3u8") + "|0B|Downloading|0B / s|0B|failView|finishView|moreView|", shown(live));
        assertEquals(server.url("/e.m3u8") + "|0B|Resolution|0B / s|100%|resolutionView|moreView|", shown(res));
        Plan.updateStatus(enc, Plan.Status_Failed);
        // The status written to the database reaches the row on a later refresh without rebuilding
        // the screen.
        Ui.await(() -> shown(enc).endsWith("|Failed|0B / s|0 / 0|Encrypted By AES-128|resumeView|moreView|"));
    }

    // The list's refresh thread ends when its screen is destroyed.
    @Test
    public void refreshThreadEndsWithTheScreen() {
        // Threads already running TaskListView's nested classes are excluded, so only the one
        // started by this screen is tracked.
        Set<Thread> before = refreshThreads();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        Set<Thread> mine = new HashSet<>();
        Ui.await(() -> {
            mine.addAll(refreshThreads());
            mine.removeAll(before);
            return mine.size() == 1;
        });
        screen.pause().stop().destroy();
        Ui.await(() -> !mine.iterator().next().isAlive());
    }

    private static Set<Thread> refreshThreads() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A thread counts if any stack frame belongs to a nested or anonymous class of
            // TaskListView, recognised by the '$' after its name.
            if (Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(TaskListView.class.getName() + "$"))) {
                found.add(thread);
            }
        });
        return found;
    }

    // Open, resume, stop and finish buttons and the more menu's actions.
    @Test
    public void rowButtonsAndMoreMenu() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        File kept = File.createTempFile("kept", ".bin");
        long done = plan("/c.m3u8", Plan.Status_Finish, file);
        long failed = plan("/a.bin", Plan.Status_Failed, kept);
        long running = plan("/b.bin", Plan.Status_Downloading, null);
        long live = plan("/d.m3u8", Plan.Status_Downloading, null);
        Plan.change2Live(live, server.url("/d.m3u8"));
        start();
        tap(done, R.id.openView);
        assertEquals(file.getAbsolutePath(), Ui.started(Intent.ACTION_VIEW).getData().getPath());
        tap(failed, R.id.resumeView);
        Ui.service("Start", failed);
        tap(running, R.id.failView);
        Ui.service("Stop", running);
        tap(live, R.id.finishView);
        Ui.service("Finish", live);
        // Robolectric only records the service intents, so these statuses were written by the row
        // buttons themselves: Downloading on resume, Failed on stop, Merging on finish.
        assertEquals(Plan.Status_Downloading, Plan.getPlan(failed).status);
        assertEquals(Plan.Status_Failed, Plan.getPlan(running).status);
        assertEquals(Plan.Status_Merging, Plan.getPlan(live).status);

        tap(running, R.id.moreView);
        assertEquals(List.of("Copy Url", "Share Url", "Delete", "Delete With File"), Ui.menu());
        tap(failed, R.id.moreView);
        Ui.choose("Copy Url");
        assertEquals(server.url("/a.bin"), ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy Success", ShadowToast.getTextOfLatestToast());
        tap(failed, R.id.moreView);
        Ui.choose("Share Url");
        // Share starts a chooser whose wrapped intent carries the URL as text.
        assertEquals(server.url("/a.bin"),
                Ui.started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        tap(failed, R.id.moreView);
        Ui.choose("Delete");
        Ui.confirm(false);
        assertNotNull(Plan.getPlan(failed));
        tap(failed, R.id.moreView);
        Ui.choose("Delete");
        Ui.confirm(true);
        // Plain Delete removes the plan but keeps its target file, and a Stop intent for it is
        // recorded.
        assertNull(Plan.getPlan(failed));
        assertTrue(kept.exists());
        Ui.service("Stop", failed);

        tap(done, R.id.moreView);
        // A finished plan's menu adds Move first and Force Merge M3U8 last.
        assertEquals(List.of("Move", "Copy Url", "Share Url", "Delete", "Delete With File", "Force Merge M3U8"), Ui.menu());
        Ui.choose("Force Merge M3U8");
        Intent merge = Ui.started();
        assertEquals(MergeTaskActivity.class.getName(), merge.getStringExtra("proxyClass"));
        assertEquals(done, merge.getLongExtra("taskId", -1));
        tap(done, R.id.moreView);
        Ui.choose("Move");
        assertEquals(file.getName(), Ui.started(Intent.ACTION_CREATE_DOCUMENT).getStringExtra(Intent.EXTRA_TITLE));
        tap(done, R.id.moreView);
        Ui.choose("Delete With File");
        Ui.confirm(true);
        assertNull(Plan.getPlan(done));
        assertFalse(file.exists());
    }

    // The resolution button lists the variants highest first; the chosen one opens the form.
    @Test
    public void resolutionOpensFormForChosenVariant() throws Exception {
        // This plan has no saved playlist, so its resolution button only toasts.
        long bare = plan("/x.m3u8", Plan.Status_Resolution, null);
        long res = plan("/master.m3u8", Plan.Status_Resolution, null);
        M3U8Info master = new M3U8Info();
        master.load(server.url("/master.m3u8"), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100000\naudio.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080\n"
                + "hd.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nmid.m3u8\n");
        // The parsed master playlist is saved as JSON in the plan's task directory, where the
        // resolution button reads it.
        Files.write(new File(DownloadTask.getTaskDir(Ui.app(), res) + "video.json").toPath(), JSON.toJSONString(master).getBytes());
        start();
        tap(bare, R.id.resolutionView);
        assertEquals("m3u8 file not exists", ShadowToast.getTextOfLatestToast());
        tap(res, R.id.resolutionView);
        JListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        // Variants run high to low, with the one lacking RESOLUTION labelled "unknown" and last;
        // bandwidth falls in the same order here.
        assertEquals(List.of("1920x1080", "1280x720", "640x360", "unknown"), Ui.rows(list, "text"));
        // Position 1 is 1280x720, whose mid.m3u8 resolves against the master URL; idling lets the
        // form start.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Activity form = Ui.open(NewDownloadActivity.class);
        assertEquals(server.url("/mid.m3u8"), Ui.text(form, R.id.urlInput));
        assertEquals("show.mp4", Ui.text(form, R.id.fileNameInput));
        // The form keeps the plan's name and its Cookie header.
        assertTrue(Ui.text(form, R.id.headersInput).contains("Cookie:c=1\n"));
    }
}
