/*
 * Runs whole downloads under Robolectric against a local TestServer: plain files, name clashes,
 * failures, HLS on-demand, master and live playlists, parallel ranges, restarts, stopping,
 * notification actions and forced merges. The server and Dl are instance fields, so JUnit builds a
 * fresh pair for each test and close stops the server afterwards. Tests register what the server
 * answers, start tasks through Dl or DownloadApi followed by deliver, then poll plan state and
 * check saved files, server hit counts and notifications.
 */
package com.m3u8loader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.m3u8loader.TestServer;
import com.m3u8loader.component.MainActivity;
import com.valretro.common.util.StringUtils;
import com.valretro.download.api.DownloadApi;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final TestServer server = new TestServer();
    /**
     * Built after the server, since Dl needs it; Dl launches MainActivity, so the app is running
     * before each test body.
     */
    private final Dl dl = new Dl(server);

    /**
     * Needed only to declare the exception that TestServer's constructor can throw from the field
     * initialiser.
     */
    public DownloadTest() throws Exception {
    }

    @After
    public void close() {
        // Releases the port and server threads between tests.
        server.close();
    }

    /** A body that the server sends only once the gate opens. */
    private static Supplier<String> held(CountDownLatch gate, String body) {
        return () -> {
            try {
                // Waits at most 20 s and then returns the body either way, so a gate that is never
                // opened cannot hang a server thread for good.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            return body;
        };
    }

    private static String text(String path) throws Exception {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    // A plain file lands under a free name, and each completion notification opens its own file.
    @Test
    public void plainFileIsSavedAndCompletionOpensIt() throws Exception {
        byte[] body = TestServer.bytes(300000, 1);
        server.file("/f/clip.mp4", body, "video/mp4").text("/f/first.txt", "first");
        // A file already named clip.mp4 in the download directory forces the new task to pick
        // clip(1).mp4.
        FileUtils.writeStringToFile(new File(DownloadTask.getDownloadDir(dl.app) + "clip.mp4"), "old", "utf-8");
        // A first task is finished before the second so that two completion notifications exist,
        // each checked to open its own file.
        long first = dl.add("/f/first.txt", "first.txt", false);
        Dl.await(first, Plan.Status_Finish);
        long id = dl.add("/f/clip.mp4", "clip.mp4", false);
        Plan plan = Dl.await(id, Plan.Status_Finish);
        assertEquals("clip(1).mp4", plan.fileName);
        assertEquals(DownloadTask.getDownloadDir(dl.app) + "clip(1).mp4", plan.targetUri);
        assertArrayEquals(body, FileUtils.readFileToByteArray(new File(plan.targetUri)));
        assertEquals(body.length, plan.fileSize);
        for (Plan done : new Plan[]{Plan.getPlan(first), plan}) {
            // send fires the notification's PendingIntent; the activity it starts is then taken
            // from the shadow's queue.
            dl.notice("Download Complete", done.fileName).contentIntent.send();
            Intent view = dl.nextActivity("view");
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.fromFile(new File(done.targetUri)), view.getData());
        }
    }

    // getUniqueFileName counts before the last extension and turns names over 100 characters into a uuid.
    @Test
    public void uniqueFileNameRules() throws Exception {
        String dir = DownloadTask.getDownloadDir(dl.app);
        new File(dir + "report.tar.gz").createNewFile();
        // With report.tar.gz and report.tar(1).gz present, the counter goes before the last
        // extension only, so the next free name is report.tar(2).gz.
        new File(dir + "report.tar(1).gz").createNewFile();
        long id = Plan.addPlan("http://x/r", null, "report.tar.gz", false);
        assertEquals("report.tar(2).gz", DownloadTask.getUniqueFileName(dl.app, id));
        // 101 characters plus ".mp4" is over 100, so the expected name is 32 lowercase hex digits
        // that keep the .mp4 extension.
        char[] longName = new char[101];
        Arrays.fill(longName, 'n');
        id = Plan.addPlan("http://x/l", null, new String(longName) + ".mp4", false);
        assertTrue(DownloadTask.getUniqueFileName(dl.app, id).matches("[0-9a-f]{32}\\.mp4"));
    }

    // A 404 fails a plain download; in the free version an AES-128 playlist fails before any key or segment fetch.
    @Test
    public void missingFileAndEncryptedPlaylistFail() throws Exception {
        // Nothing is registered at /none.bin, so the server answers 404.
        long missing = dl.add("/none.bin", "none.bin", false);
        Dl.await(missing, Plan.Status_Failed);
        // The playlist gives the method in lower case, while the plan below is expected to hold it
        // as AES-128.
        server.text("/e/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=aes-128,URI=\"k.key\"\n"
                + "#EXTINF:2,\ns0.ts\n#EXT-X-ENDLIST\n");
        server.text("/e/k.key", "0123456789abcdef").text("/e/s0.ts", "s0");
        long id = dl.add("/e/index.m3u8", "enc.mp4", false);
        Plan plan = Dl.await(id, Plan.Status_Failed);
        assertEquals("only pro version allow to download encrypted m3u8", plan.remark);
        assertEquals("AES-128", plan.m3u8EncryptMethod);
        assertEquals(Plan.Type_M3U8, plan.type);
        // Zero hits on the key and the segment show the task stopped right after reading the
        // playlist.
        assertEquals(0, server.hits("/e/k.key") + server.hits("/e/s0.ts"));
    }

    // An on-demand playlist is fetched with two segment threads and merged in playlist order.
    @Test
    public void vodPlaylistMergesSegmentsInOrder() throws Exception {
        // Highest count seen of threads that have a VodSegmentTask frame on their stack at the
        // same moment.
        AtomicInteger busy = new AtomicInteger();
        // Segment URIs are relative, root-relative and absolute, so all three ways of resolving
        // against the playlist URL are exercised; each must land under /v/.
        server.text("/v/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2,\ns0.ts\n"
                + "#EXTINF:2,\n/v/s1.ts\n#EXTINF:2,\n" + server.url("/v/s2.ts") + "\n#EXTINF:2,\ns3.ts\n"
                + "#EXTINF:2,\ns4.ts\n#EXT-X-ENDLIST\n");
        // s0 keeps its request busy for one second while sampling threads, giving the other
        // segments time to start; a peak of exactly 2 means two segment workers ran side by side.
        server.dynamic("/v/s0.ts", () -> {
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                int n = (int) Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st)
                        .anyMatch(f -> f.getClassName().endsWith("$VodSegmentTask"))).count();
                busy.accumulateAndGet(n, Math::max);
            }
            return "S0";
        });
        for (int i = 1; i < 5; i++) {
            server.text("/v/s" + i + ".ts", "S" + i);
        }
        long id = dl.add("/v/index.m3u8", "vod.mp4", false);
        Plan plan = Dl.await(id, Plan.Status_Finish);
        assertEquals(2, busy.get());
        assertEquals(Plan.Type_M3U8, plan.type);
        // The segments are joined in playlist order even though s0 is the slowest to arrive.
        assertEquals("S0S1S2S3S4", text(plan.targetUri));
        // A playlist with EXT-X-ENDLIST is fetched only once.
        assertEquals(1, server.hits("/v/index.m3u8"));
        // The per-task working directory under .tasks is removed once the merge is done.
        assertFalse(new File(DownloadTask.getDownloadDir(dl.app) + ".tasks/" + id).exists());
    }

    // A master playlist stops at Resolution with its variants saved and a notification.
    @Test
    public void masterPlaylistWaitsForResolution() throws Exception {
        server.text("/m/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n");
        long id = dl.add("/m/master.m3u8", "master.mp4", false);
        // A playlist of EXT-X-STREAM-INF variants makes the task stop at Resolution instead of
        // downloading.
        Dl.await(id, Plan.Status_Resolution);
        String json = text(DownloadTask.getTaskDir(dl.app, id) + "video.json");
        // Variant URIs are stored resolved against the master playlist's URL.
        assertTrue(json.contains("\"isMaster\":true") && json.contains(server.url("/m/high.m3u8")));
        dl.notice("Select Resolution", server.url("/m/master.m3u8"));
    }

    // A live playlist keeps recording new segments until finishTask merges them.
    @Test
    public void liveStreamRecordsUntilFinished() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Each fetch moves the window one segment forward until it stays at 3: fetch 1 lists seg1
        // and seg2, fetch 2 seg2 and seg3, fetch 3 and later seg3 and seg4. No EXT-X-ENDLIST is
        // ever sent, so the playlist stays live.
        server.dynamic("/l/live.m3u8", () -> {
            int s = Math.min(fetches.incrementAndGet(), 3);
            return "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + s + "\n#EXTINF:0.2,\nseg" + s + ".ts\n"
                    + "#EXTINF:0.2,\nseg" + (s + 1) + ".ts\n";
        });
        for (int i = 1; i < 5; i++) {
            server.text("/l/seg" + i + ".ts", "L" + i);
        }
        long id = dl.add("/l/live.m3u8", "live.mp4", false);
        File dir = new File(DownloadTask.getTaskDir(dl.app, id));
        // Waits until three _ts segment files are saved in the task directory, which takes more
        // than one playlist fetch.
        Dl.until("3 segments", () -> dir.list((d, name) -> name.endsWith("_ts")).length == 3);
        assertEquals(Plan.Type_Live, Plan.getPlan(id).type);
        // finishTask only queues a service intent; deliver hands it to the service.
        DownloadApi.finishTask(dl.main, id);
        dl.deliver();
        // The merged file is expected to hold seg2 to seg4, three segments matching the three
        // saved files.
        assertEquals("L2L3L4", text(Dl.await(id, Plan.Status_Finish).targetUri));
    }

    // A parallel download asks for three inclusive ranges and merges them in order.
    @Test
    public void parallelDownloadMergesRangesInOrder() throws Exception {
        // 12 MiB + 5 bytes with seed 3, split into three ranges.
        byte[] body = TestServer.bytes(12 * 1024 * 1024 + 5, 3);
        server.file("/big.bin", body, "application/octet-stream");
        long id = dl.add("/big.bin", "big.bin", true);
        Dl.until("finish", () -> Plan.Status_Finish.equals(Plan.getPlan(id).status));
        assertArrayEquals(body, FileUtils.readFileToByteArray(new File(Plan.getPlan(id).targetUri)));
        // Four requests are expected: one probe for the size and one for each of the three ranges.
        assertEquals(4, server.hits("/big.bin"));
    }

    // Range rule: the last range is the one that reaches the last byte, also when the size is a whole number
    // of 5 MiB + 1 blocks (or one byte less), so no request starts past the end (the server answers 416).
    @Test
    public void parallelRangesEndAtTheLastByte() throws Exception {
        // Sizes of 2 × (5 MiB + 1) bytes and one byte less; each must take exactly two ranges, so
        // three hits are the probe plus two ranges, and a range starting past the end would have
        // drawn a 416.
        for (int size : new int[]{2 * (5 * 1024 * 1024 + 1), 2 * (5 * 1024 * 1024 + 1) - 1}) {
            byte[] body = TestServer.bytes(size, size);
            server.file("/" + size, body, null);
            long id = dl.add("/" + size, size + ".bin", true);
            Dl.await(id, Plan.Status_Finish);
            assertArrayEquals(body, FileUtils.readFileToByteArray(new File(Plan.getPlan(id).targetUri)));
            assertEquals(3, server.hits("/" + size));
        }
    }

    // Restart of a parallel task whose ranges were all saved before the merge ran: they are merged, with only the probe.
    @Test
    public void savedRangesMergeOnRestart() throws Exception {
        byte[] body = TestServer.bytes(1000, 5);
        server.file("/saved.bin", body, null);
        long id = Plan.addPlan(server.url("/saved.bin"), null, "saved.bin", true);
        // The whole 1000-byte body is written as the file 0_ in the task directory before
        // resuming, so the restart finds every range saved and only the probe reaches the server.
        FileUtils.writeByteArrayToFile(new File(DownloadTask.getTaskDir(dl.app, id) + "0_"), body);
        DownloadApi.resumeTask(dl.main, id);
        dl.deliver();
        assertArrayEquals(body, FileUtils.readFileToByteArray(new File(Dl.await(id, Plan.Status_Finish).targetUri)));
        assertEquals(1, server.hits("/saved.bin"));
    }

    // Stopping an on-demand task while its playlist is still being fetched: no segment is queued or merged after.
    @Test
    public void stopDuringPlaylistFetchQueuesNothing() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        server.dynamic("/w/index.m3u8", held(gate, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\ns0.ts\n#EXT-X-ENDLIST\n"));
        server.text("/w/s0.ts", "S0");
        long id = Plan.addPlan(server.url("/w/index.m3u8"), null, "w.mp4", false);
        // The plan is switched to M3U8 directly, so resuming goes straight to the playlist loader.
        Plan.change2M3U8(id, server.url("/w/index.m3u8"));
        DownloadApi.resumeTask(dl.main, id);
        dl.deliver();
        // The gate holds the playlist response, so the task is stopped while that fetch is still
        // in flight.
        Dl.until("playlist asked for", () -> server.hits("/w/index.m3u8") == 1);
        DownloadApi.failTask(dl.main, id);
        dl.deliver();
        // Opened only after the stop has been delivered, so the loader receives the playlist after
        // the task already failed.
        gate.countDown();
        // Waits until video.json is written and no thread has a VodDownloadTask$1 frame left; the
        // 300 ms sleep that follows gives any late segment request time to show in the hits.
        Dl.until("loader done", () -> new File(DownloadTask.getTaskDir(dl.app, id) + "video.json").exists()
                && Thread.getAllStackTraces().values().stream().noneMatch(st -> Arrays.stream(st)
                .anyMatch(f -> f.getClassName().endsWith("VodDownloadTask$1"))));
        Thread.sleep(300);
        assertEquals(0, server.hits("/w/s0.ts"));
        assertEquals(Plan.Status_Failed, Plan.getPlan(id).status);
    }

    // With two tasks running, each progress notification's body opens the start screen and its Stop and
    // Delete act on its own task.
    @Test
    public void progressNotificationStopsAndDeletes() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // /slow answers only once the gate opens in the finally block, so both tasks stay in
        // Downloading throughout.
        server.dynamic("/slow", held(gate, "x"));
        try {
            long a = dl.add("/slow", "a.bin", false);
            long b = dl.add("/slow", "b.bin", false);
            File dir = new File(DownloadTask.getTaskDir(dl.app, b));
            List<Notification> progress = dl.progressNotices();
            // One progress notification per running task is expected, the foreground one included.
            assertEquals(2, progress.size());
            for (Notification shown : progress) {
                shown.contentIntent.send();
                Intent start = dl.nextActivity("start screen");
                assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
            }
            Notification n = shadowOf(dl.service.get()).getLastForegroundNotification();
            // The first action of the last foreground notification is Stop, expected to fail task
            // a.
            assertEquals("Stop", n.actions[0].title.toString());
            n.actions[0].actionIntent.send();
            Dl.await(a, Plan.Status_Failed);
            dl.deliver();
            // b still downloading shows that Stop acted only on its own task.
            assertEquals(Plan.Status_Downloading, Plan.getPlan(b).status);
            n = shadowOf(dl.service.get()).getLastForegroundNotification();
            // The second action, Delete, is expected to remove plan b and its task directory.
            assertEquals("Delete", n.actions[1].title.toString());
            n.actions[1].actionIntent.send();
            Dl.until("deleted", () -> Plan.getPlan(b) == null);
            dl.deliver();
            assertFalse(dir.exists());
            // With no task left running, the service is expected to stop itself.
            assertTrue(shadowOf(dl.service.get()).isStoppedBySelf());
            assertEquals(Plan.Status_Failed, Plan.getPlan(a).status);
        } finally {
            // Opening the gate in finally lets the held server threads return even when an
            // assertion fails.
            gate.countDown();
        }
    }

    // Force merge joins the saved segments and opens the file manager; without video.json it says so.
    @Test
    public void forceMergeJoinsSavedSegments() throws Exception {
        // Id 77 has no plan, only a task directory with a hand-written video.json listing three
        // segment URLs.
        String dir = DownloadTask.getTaskDir(dl.app, 77);
        FileUtils.writeStringToFile(new File(dir + "video.json"),
                "{\"fileInfos\":[{\"url\":\"u1\"},{\"url\":\"u2\"},{\"url\":\"u3\"}]}", "utf-8");
        // Segments are saved under md5 of their URL plus _ts; u2 is left out, so the merge has to
        // skip it and join only A and C.
        FileUtils.writeStringToFile(new File(dir + StringUtils.md5("u1") + "_ts"), "A", "utf-8");
        FileUtils.writeStringToFile(new File(dir + StringUtils.md5("u3") + "_ts"), "C", "utf-8");
        dl.forceMerge(77);
        assertEquals("app.download.ui.FileManagerActivity",
                dl.nextActivity("file manager").getStringExtra("proxyClass"));
        File[] out = new File(DownloadTask.getDownloadDir(dl.app))
                .listFiles((d, name) -> name.matches("video_force_merge_\\d+\\.mp4"));
        assertEquals(1, out.length);
        assertEquals("AC", text(out[0].getPath()));
        // Force merge leaves the saved segment files in place.
        assertTrue(new File(dir + StringUtils.md5("u1") + "_ts").exists());
        // Id 78 has no video.json, so a toast reports it and nothing is merged.
        dl.forceMerge(78);
        assertEquals("video.json not found", ShadowToast.getTextOfLatestToast());
    }
}
