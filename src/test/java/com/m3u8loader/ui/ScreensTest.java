/*
 * Checks the launcher's secondary screens, the ad hooks and restore behaviour in Robolectric.
 * Screens are opened by clicking a launcher label and building the ProxyActivity intent that click
 * recorded, then asserted on shown text, stored preferences, started intents and files on disk.
 * The Card shadow adds a removable second storage directory for the settings test, and reset
 * clears the static AdManager ids the ad tests set so they do not carry into later tests.
 */
package com.m3u8loader.ui;

import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import app.download.ui.*;
import app.ui.*;
import com.m3u8loader.R;
import com.m3u8loader.TestServer;
import com.m3u8loader.component.MainActivity;
import com.valretro.ad.api.AdManager;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.common.proxy.ProxyDelegate;
import com.valretro.common.util.*;
import com.valretro.juicer.view.JListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Shadows getExternalFilesDirs to return the normal directory plus a "card/<type>" directory
     * two levels above it, flagged removable, giving the settings screen a second storage
     * location.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Card extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File card = new File(getExternalFilesDir(type).getParentFile().getParentFile(), "card/" + type);
            ShadowEnvironment.setExternalStorageRemovable(card, true);
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    @After
    public void reset() {
        AdManager.setUnitId(null);
        AdManager.setAppId(null);
    }

    private static Activity screen(String button, Class<?> delegate) {
        Ui.click(Ui.main(), button);
        return Ui.open(delegate);
    }

    // Every launcher button opens its screen through the ProxyActivity intent it builds.
    @Test
    public void launcherButtonsOpenTheirScreens() {
        Activity main = Ui.main();
        // Each row is launcher label, delegate class and a text the opened screen must show; Files
        // and Secure Folder share FileManagerActivity and are told apart only by that text.
        Object[][] screens = {{"New download", NewDownloadActivity.class, "Local M3U8 file"},
                {"Files", FileManagerActivity.class, "Files"}, {"Secure Folder", FileManagerActivity.class, "Secure Folder"},
                {"Settings", SettingsActivity.class, "Threads"}, {"Feedback", FeedbackActivity.class, "Send email"},
                {"Rate", RateActivity.class, "Open Google Play"}, {"WhatsApp", WhatsAppActivity.class, "Join"},
                {"About", AboutActivity.class, "support@example.com"}};
        for (Object[] s : screens) {
            Ui.click(main, (String) s[0]);
            Activity screen = Ui.open((Class<?>) s[1]);
            assertFalse(screen.isFinishing());
            assertNotNull((String) s[2], Ui.shows(screen, (String) s[2]));
        }
    }

    // Threads and location shown, the picker stores the choice, the free thread button opens the pro page.
    @Test
    @Config(shadows = Card.class)
    public void settingsLocationAndProCheck() {
        Activity settings = screen("Settings", SettingsActivity.class);
        // Defaults are two threads and the Downloads location, with sizeText holding the public
        // Downloads directory's absolute path.
        assertEquals("2", Ui.text(settings, R.id.threadText));
        assertEquals("Downloads", Ui.text(settings, R.id.pathText));
        assertEquals(getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS).getAbsolutePath(),
                Ui.text(settings, R.id.sizeText));
        Ui.press(settings, "downloadLocation");
        // The SDCard entry is backed by the removable directory Card adds; choosing it switches
        // the shown path to StorageUtil's SD card directory.
        assertEquals(List.of("Downloads", "SDCard"), Ui.menu());
        Ui.choose("SDCard");
        // The choice is persisted under this key, not only shown.
        assertEquals("SDCard", KeyValueUtil.getString("DownloadLocation_Current_Location", null));
        assertEquals("SDCard", Ui.text(settings, R.id.pathText));
        assertEquals(StorageUtil.getSdCardDir(settings, DIRECTORY_DOWNLOADS).getAbsolutePath(),
                Ui.text(settings, R.id.sizeText));
        // The thread button opens the rate page instead of changing the count, which stays at 2.
        Ui.press(settings, "thread");
        assertFalse(Ui.open(RateActivity.class).isFinishing());
        assertEquals("2", Ui.text(settings, R.id.threadText));
    }

    // A screen restored before the start screen ran opens a fresh start screen, clearing the old task, and closes.
    @Test
    public void restoredScreenRestartsTheStartScreen() {
        // The ProxyActivity is built directly with no start screen run first; it must start
        // MainActivity with exactly NEW_TASK and CLEAR_TASK as flags and finish itself.
        Activity restored = Robolectric.buildActivity(ProxyActivity.class,
                ProxyDelegate.createIntent(Ui.app(), AboutActivity.class)).setup().get();
        Intent start = Ui.started();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        assertTrue(restored.isFinishing());
    }

    // About shows the version name and the config email.
    @Test
    public void aboutShowsVersionAndEmail() {
        Activity about = screen("About", AboutActivity.class);
        // The shown version is "V" followed by the version name.
        assertEquals("V1.0.0", Ui.text(about, R.id.version));
        assertEquals("support@example.com", Ui.text(about, R.id.email));
    }

    // Feedback mails the config address with package, version code and name.
    @Test
    public void feedbackSendsEmail() {
        Ui.press(screen("Feedback", FeedbackActivity.class), "sendEmail");
        Intent mail = Ui.started(Intent.ACTION_SENDTO);
        // The recipient is the data uri's scheme-specific part, and the body ends with the
        // package, version code and name lines.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("Package: com.m3u8loader\nVersionCode: 1\nVersionName: 1.0.0"));
    }

    // The rate page opens the store page of the pro package.
    @Test
    public void rateOpensProStorePage() {
        Ui.press(screen("Rate", RateActivity.class), "goToPlay");
        assertEquals("https://play.google.com/store/apps/details?id=com.m3u8loader.pro",
                Ui.started(Intent.ACTION_VIEW).getDataString());
    }

    // WhatsApp shows the config link and QR image, join opens the link.
    @Test
    public void whatsAppShowsLinkAndJoins() throws Exception {
        Activity page = screen("WhatsApp", WhatsAppActivity.class);
        assertEquals("https://example.com/whatsapp-group", Ui.text(page, R.id.linkText));
        // The QR image is set after the screen opens, so its drawable is polled.
        Ui.await(() -> ((ImageView) page.findViewById(R.id.qrCode)).getDrawable() != null);
        Ui.press(page, "join");
        assertEquals("https://example.com/whatsapp-group", Ui.started(Intent.ACTION_VIEW).getDataString());
    }

    // The start screen's banner hides without a unit id, shows the ad with one.
    @Test
    public void bannerFollowsUnitId() {
        assertEquals(View.GONE, Ui.main().findViewById(R.id.bannerAd).getVisibility());
        AdManager.setUnitId("unit");
        // A second start screen is built after the id is set; its banner is visible and its first
        // child reads "Ad".
        ViewGroup banner = Ui.main().findViewById(R.id.bannerAd);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    // setAdListener continues at once, or after a loaded interstitial shows and closes.
    @Test
    public void interstitialThenContinue() {
        AtomicInteger continued = new AtomicInteger();
        // Without an app id the listener runs before setAdListener returns, making the count 1;
        // after the app id is set and AdManager initialised, the second listener has also run by
        // the time the call returns, making it 2.
        AdManager.setAdListener(continued::incrementAndGet);
        assertEquals(1, continued.get());
        AdManager.setAppId("app");
        AdManager.init(Ui.app());
        AdManager.setAdListener(continued::incrementAndGet);
        assertEquals(2, continued.get());
    }

    /**
     * Writes 100 + hoursAgo bytes and backdates the modification time by hoursAgo hours; old.mp4
     * below gets 103 bytes three hours back. The long literal keeps the millisecond product from
     * overflowing int.
     */
    private static File file(File dir, String name, int hoursAgo) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), TestServer.bytes(100 + hoursAgo, hoursAgo));
        f.setLastModified(System.currentTimeMillis() - hoursAgo * 3600_000L);
        return f;
    }

    /**
     * Reads fileName from every adapter item, so the result follows the list's sort order.
     */
    private static List<String> names(Activity page) {
        return Ui.rows(page.findViewById(R.id.listView), "fileName");
    }

    /**
     * row is a child index among laid-out rows, and label must be present in the popup menu.
     */
    private static void more(Activity page, int row, String label) {
        Ui.tap(((JListView) page.findViewById(R.id.listView)).getChildAt(row).findViewById(R.id.moreButton));
        Ui.choose(label);
    }

    // Download folders' files newest first, tap opens, the more menu's actions, the Secure Folder view.
    @Test
    public void filesListedAndManaged() throws Exception {
        File pub = getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
        File old = file(pub, "old.mp4", 3);
        File mid = file(pub, "mid.txt", 2);
        new File(pub, "folder").mkdirs();
        // The list merges the public and internal Downloads directories and leaves out the
        // subfolder and the Secure Folder file, sorted newest first: 1, 2, then 3 hours old.
        File recent = file(StorageUtil.getInternalDir(Ui.app(), DIRECTORY_DOWNLOADS), "new.mp4", 1);
        File secure = new File(Ui.app().getFilesDir(), "SecureFolder");
        file(secure, "mid.txt", 5);
        Activity page = screen("Files", FileManagerActivity.class);
        assertEquals(List.of("new.mp4", "mid.txt", "old.mp4"), names(page));

        JListView list = page.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(recent.getAbsolutePath(), Ui.started(Intent.ACTION_VIEW).getData().getPath());

        more(page, 0, "Detail");
        // new.mp4 holds 101 bytes, shown as "101B"; the message ends with a tab after the path.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString()
                .matches("Name\nnew.mp4\n\nSize\n101B\n\nLast modified\n.+\n\nPath\n" + recent.getAbsolutePath() + "\t"));

        // Row 2 is old.mp4; the save dialog's result is written to the registered temp file, the
        // source is deleted, and the list drops to two rows.
        more(page, 2, "Move out");
        Intent create = Ui.started(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("old.mp4", create.getStringExtra(Intent.EXTRA_TITLE));
        File target = File.createTempFile("out", ".mp4");
        shadowOf(page.getContentResolver()).registerOutputStream(Uri.fromFile(target), new FileOutputStream(target));
        shadowOf(page).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        Ui.await(() -> names(page).size() == 2);
        assertFalse(old.exists());
        assertArrayEquals(TestServer.bytes(103, 3), Files.readAllBytes(target.toPath()));
        assertEquals("Move Success", ShadowToast.getTextOfLatestToast());

        // Row 1 is now mid.txt; Secure Folder already holds a mid.txt, so the moved file becomes
        // mid(1).txt with its bytes intact.
        more(page, 1, "Move to Secure Folder");
        Ui.await(() -> names(page).size() == 1);
        assertFalse(mid.exists());
        assertArrayEquals(TestServer.bytes(102, 2), Files.readAllBytes(new File(secure, "mid(1).txt").toPath()));

        more(page, 0, "Delete");
        Ui.confirm(true);
        assertFalse(recent.exists());
        assertEquals(List.of(), names(page));

        // mid(1).txt is listed before the five-hour-old mid.txt.
        assertEquals(List.of("mid(1).txt", "mid.txt"), names(screen("Secure Folder", FileManagerActivity.class)));
    }
}
