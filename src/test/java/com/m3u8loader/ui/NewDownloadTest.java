/*
 * Drives the new-download form in Robolectric against a local TestServer that each test instance
 * owns and closes afterwards. Tests reach the form through the launcher's "New download" button,
 * fill inputs or inject a DownloadInfo, and invoke handlers by their bound method name. They then
 * check what the form left behind: Plan rows, toasts and the recorded service intent. The
 * picked-file test also runs DownloadService itself to see a local playlist merged to disk, and
 * the last test checks the asset test page's request monitor and JavaScript bridge.
 */
package com.m3u8loader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.*;
import android.widget.*;

import app.download.ui.NewDownloadActivity;
import com.m3u8loader.R;
import com.m3u8loader.TestServer;
import com.m3u8loader.component.MainActivity;
import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.webview.*;
import com.valretro.download.api.*;
import com.valretro.download.component.DownloadService;
import com.valretro.download.core.Plan;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class NewDownloadTest {
    private final TestServer server = new TestServer();

    /**
     * Java requires every constructor to declare the checked exception that the TestServer field
     * initializer can throw, and declaring it is all this empty constructor does.
     */
    public NewDownloadTest() throws Exception {
    }

    @After
    public void close() {
        server.close();
    }

    private static Activity form() {
        Ui.click(Ui.main(), "New download");
        return Ui.open(NewDownloadActivity.class);
    }

    private static void type(Activity form, String url, String name) {
        ((EditText) form.findViewById(R.id.urlInput)).setText(url);
        ((EditText) form.findViewById(R.id.fileNameInput)).setText(name);
    }

    // The form's DownloadInfo reaches the launcher's callback: a Plan row and a "Start" intent.
    @Test
    public void okAddsTheTask() throws Exception {
        server.file("/f.bin", TestServer.bytes(1000, 1), "application/octet-stream");
        Activity form = form();
        // The URL goes in without its first seven characters and the name with surrounding spaces;
        // the assertions below expect the full server URL and "movie.bin", so the form must
        // restore the prefix and trim the name.
        type(form, server.url("/f.bin").substring(7), " movie.bin ");
        ((EditText) form.findViewById(R.id.headersInput)).setText("Cookie: a=1\nno header\n:x\nX-Key:v:w");
        ((Switch) form.findViewById(R.id.parallelSwitch)).setChecked(true);
        Ui.press(form, "ok");
        Ui.await(form::isFinishing);
        Plan plan = Plan.getPlanList().get(0);
        assertEquals(server.url("/f.bin"), plan.url);
        assertEquals("movie.bin", plan.fileName);
        // Header lines split at the first colon with values trimmed: "Cookie: a=1" gives a=1, "no
        // header" has no colon and ":x" has an empty key, so both are dropped, and "X-Key:v:w"
        // keeps "v:w".
        assertEquals(Map.of("Cookie", "a=1", "X-Key", "v:w"), plan.getHeader());
        assertEquals(Plan.Type_Common, plan.type);
        assertEquals(Plan.Status_Downloading, plan.status);
        Ui.service("Start", plan.getId());
    }

    // ok refuses an empty URL or name, a name without extension, and a failed parallel size probe.
    @Test
    public void okValidatesTheForm() throws Exception {
        Activity form = form();
        // Each row is URL, file name and expected toast; the form stays open after each refusal,
        // so one activity serves all three.
        String[][] steps = {{"", "", "url is null"}, {"example.com/a", " ", "filename is null"},
                {"example.com/a", "movie", "error filename without extension"}};
        for (String[] step : steps) {
            type(form, step[0], step[1]);
            Ui.press(form, "ok");
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        // Nothing is expected to answer on port 1 of the loopback address, so with the parallel
        // switch on, the content-length probe fails.
        type(form, "127.0.0.1:1/a", "movie.mp4");
        ((Switch) form.findViewById(R.id.parallelSwitch)).setChecked(true);
        Ui.press(form, "ok");
        Ui.await(() -> ShadowToast.getTextOfLatestToast().startsWith("fail to read content length"));
        // A failed probe must leave no trace: the form stays open, no plan is stored and no
        // service intent is recorded.
        assertFalse(form.isFinishing());
        assertTrue(Plan.getPlanList().isEmpty());
        assertNull(shadowOf(Ui.app()).getNextStartedService());
    }

    // Name from the URL, MIME type or probed Content-Type; size probed; headers as Key:Value lines without Range.
    @Test
    public void formFillsNameSizeAndHeaders() throws Exception {
        server.file("/get/photo", TestServer.bytes(2048, 2), "image/png");
        server.file("/get/stream", TestServer.bytes(10, 3), "application/x-mpegurl");
        MainActivity main = Ui.main();
        // Each case is request path, preset MIME type, expected name and expected size text: the
        // unserved playlist path gets "video.mp4" and no size, "/get/clip" takes its extension
        // from the preset PDF type, "/get/photo" is served as image/png with 2048 bytes giving
        // "photo.png" and "2KB", and "/get/stream" is served with an m3u8 type and gets
        // "video.mp4" sized "10B".
        String[][] cases = {{"/live/index.m3u8?t=1", null, "video.mp4", ""},
                {"/get/clip", "application/pdf", "clip.pdf", ""}, {"/get/photo", null, "photo.png", "2KB"},
                {"/get/stream", null, "video.mp4", "10B"}};
        for (String[] c : cases) {
            DownloadInfo info = new DownloadInfo(null, server.url(c[0]));
            info.mimeType = c[1];
            // The Range key is padded and lowercased and the Cookie value padded, so the check
            // covers Range being dropped however it is written and values being trimmed.
            info.headers.put(" range ", "bytes=0-");
            info.headers.put("Cookie", " c=1 ");
            DownloadApi.resolveTask(main, info, false, false, i -> { });
            Activity form = Ui.open(NewDownloadActivity.class);
            Ui.await(() -> c[2].equals(Ui.text(form, R.id.fileNameInput)) && c[3].equals(Ui.text(form, R.id.sizeText)));
            String referer = "Referer:" + server.url("");
            // The form adds a Referer line for the server's root URL; it and the trimmed Cookie
            // may come in either order, each ending in a newline, and no Range line may appear.
            assertTrue(Ui.text(form, R.id.headersInput).matches(
                    "(" + referer + "\nCookie:c=1|Cookie:c=1\n" + referer + ")\n"));
        }
    }

    // A picked .m3u8 of at most 5 MiB becomes an M3U8 task that merges its segments, read to its end even
    // from a source that, like a pipe, reports nothing available.
    @Test
    public void selectFileStartsLocalM3u8() throws Exception {
        byte[] s1 = TestServer.bytes(3000, 4), s2 = TestServer.bytes(2000, 5);
        server.file("/s1.ts", s1, null).file("/s2.ts", s2, null);
        byte[] list = ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + server.url("/s1.ts")
                + "\n#EXTINF:10,\n" + server.url("/s2.ts") + "\n#EXT-X-ENDLIST\n").getBytes();
        Uri uri = Uri.parse("content://ui.docs/x");
        ShadowContentResolver resolver = shadowOf(Ui.app().getContentResolver());
        // Every open returns a stream whose available() is always 0, so a reader that stopped when
        // nothing is available would see an empty playlist.
        resolver.registerInputStreamSupplier(uri, () -> new FilterInputStream(new ByteArrayInputStream(list)) {
            @Override
            public int available() {
                return 0;
            }
        });
        Activity form = form();
        // Each pick is display name and size: a .txt name is refused, 5242881 bytes is one over 5
        // MiB and refused, and exactly 5242880 is accepted, so two refusals toast before the third
        // pick starts the task.
        for (String[] pick : new String[][]{{"list.txt", "10"}, {"list.m3u8", "5242881"}, {"list.m3u8", "5242880"}}) {
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
            cursor.setResults(new Object[][]{pick});
            resolver.setCursor(uri, cursor);
            Ui.press(form, "selectFile");
            Intent picker = Ui.started(Intent.ACTION_OPEN_DOCUMENT);
            shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        }
        assertEquals("error file", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(form.isFinishing());
        Plan plan = Plan.getPlanList().get(0);
        assertEquals(uri.toString(), plan.url);
        assertEquals("video.mp4", plan.fileName);
        assertEquals(Plan.Type_M3U8, plan.type);
        // Robolectric only records started services, so the service is built and started here with
        // the recorded Start intent to run the download.
        Robolectric.buildService(DownloadService.class, Ui.service("Start", plan.getId())).create().startCommand(0, 1);
        Ui.await(() -> Plan.Status_Finish.equals(Plan.getPlan(plan.getId()).status));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(s1);
        expected.write(s2);
        // The merged file must be the first segment's bytes followed by the second's, in playlist
        // order.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(Plan.getPlan(plan.getId()).targetUri).toPath()));
    }

    // The asset test page records media requests and MediaBridge.back closes it.
    @Test
    public void m3u8TestPage() throws Exception {
        Ui.press(form(), "m3u8Test");
        Intent intent = Ui.started();
        assertEquals(CommonWebActivity.class.getName(), intent.getComponent().getClassName());
        CommonWebActivity page = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        CommonWebView web = page.findViewById(R.id.webView);
        assertEquals("file:///android_asset/app-m3u8test.html", shadowOf(web).getLastLoadedUrl());
        for (String url : new String[]{server.url("/v/master.m3u8"), server.url("/logo.png")}) {
            // The request is a dynamic proxy that answers getUrl with the test URL and null for
            // any other method.
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, (WebResourceRequest) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class[]{WebResourceRequest.class},
                    (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null));
        }
        // Of the two intercepted requests only the playlist lands in the "Video" group; the image
        // does not.
        assertEquals(List.of(server.url("/v/master.m3u8")),
                web.getRequestMonitor().getGroupedRequests().get("Video").stream().map(r -> r.url).toList());
        ((MediaBridge) shadowOf(web).getJavascriptInterface("MediaBridge")).back();
        Ui.await(page::isFinishing);
    }
}
