/*
 * Exercises UI helpers against a live MainActivity under Robolectric: the input dialog, location
 * permission requests, fade-out animation and background tasks. It also covers the file picker's
 * MIME filter, image binding in JImageView and JShapeableImageView, and notification channel
 * pruning. Callbacks append strings to the shared results list, and tests wait on it with Poll
 * where the helper answers asynchronously. Image loading is served from a TestServer with a small
 * PNG generated in memory.
 */
package com.m3u8loader.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import app.view.binding.ConfigurableView;
import com.alibaba.fastjson.JSON;

import com.m3u8loader.Poll;
import com.m3u8loader.TestServer;
import com.m3u8loader.component.MainActivity;
import com.valretro.common.R;
import com.valretro.common.util.AnimationUtil;
import com.valretro.common.util.AsyncUtils;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FilePickerUtils;
import com.valretro.common.util.LocationPermissionUtils;
import com.valretro.common.util.NotificationUtils;
import com.valretro.juicer.view.JImageView;
import com.valretro.juicer.view.JShapeableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<String> results = new ArrayList<>();

    // The input dialog ignores an empty OK, hands over the text once the keyboard is hidden; cancel reports false.
    @Test
    public void inputDialogOkAndCancel() throws Exception {
        DialogUtil.InputDialogCallback callback = new DialogUtil.InputDialogCallback() {
            @Override
            public void onInputResult(boolean pressOk, String text) {
                // Encodes each result as pressOk:text, so order and content are checked with a
                // single string compare.
                results.add(pressOk + ":" + text);
            }
        };
        DialogUtil.showInputDialog(activity, "Name", "", callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK on an empty field must produce no result; the list check below expects exactly one
        // entry.
        dialog.findViewById(R.id.btn_ok).performClick();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("clip");
        dialog.findViewById(R.id.btn_ok).performClick();
        // Polled because the result comes only after the keyboard is hidden.
        Poll.until("ok result", () -> !results.isEmpty());
        assertEquals("[true:clip]", results.toString());
        assertFalse(dialog.isShowing());

        // Cancel must report false together with the preset text old.
        DialogUtil.showInputDialog(activity, null, "old", callback);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Poll.until("cancel result", () -> results.size() == 2);
        assertEquals("false:old", results.get(1));
    }

    // Location permissions are asked for and the answer reaches the callback, an interrupted request
    // (empty results) as a denial; fadeOut reports its end.
    @Test
    public void permissionsAndAnimation() throws Exception {
        LocationPermissionUtils.requestLocationPermission(activity, granted -> results.add("granted:" + granted));
        // A single request call asks for two permissions at once.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Request code 100 is answered directly, and a denial must reach the callback as false.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        LocationPermissionUtils.requestLocationPermission(activity, granted -> results.add("granted:" + granted));
        // Empty arrays model an interrupted request, which must also count as a denial.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals("[granted:false, granted:false]", results.toString());
        results.clear();

        // Fades the task list over 100 ms; the end callback must fire for the poll to finish.
        AnimationUtil.fadeOut(activity.findViewById(com.m3u8loader.R.id.taskListView), 100, true,
                new AnimationUtil.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        results.add("faded");
                    }
                });
        Poll.until("animation end", () -> results.contains("faded"));
    }

    // A background task without a dialog may set a loading text; the picker filters .jpg files as image/jpeg.
    @Test
    public void loadingTextWithoutDialogAndPickerTypes() {
        // With a null dialog, setLoadingText from the background must still work, and onComplete
        // receives the returned string.
        AsyncUtils.execute(activity, null, new AsyncUtils.TaskCallback() {
            @Override
            public Object runInBackground(AsyncUtils.LoadingTask task) {
                task.setLoadingText("1 MB");
                return "done";
            }

            @Override
            public void onComplete(Object result) {
                results.add((String) result);
            }
        });
        Poll.until("task done", () -> !results.isEmpty());
        // Extensions map to MIME types in the same order: jpg to image/jpeg, png to image/png.
        FilePickerUtils.openDocument(activity, new String[]{"jpg", "png"}, null);
        assertArrayEquals(new String[]{"image/jpeg", "image/png"},
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    // Image views: a rebinding cancels the picture still loading for the earlier one, so it keeps what it set.
    @Test
    public void reboundImageViewKeepsItsNewPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG built in memory gives the server a real image to decode.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        try (TestServer server = new TestServer()) {
            server.file("/p.png", png.toByteArray(), "image/png");
            // jbind names img as the data key that bindData reads.
            AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(com.m3u8loader.R.attr.jbind, "img").build();
            for (ImageView view : new ImageView[]{new JImageView(activity, attrs), new JShapeableImageView(activity, attrs)}) {
                // Fixed 50x50 layout params give the view a size to load into.
                view.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
                ((ConfigurableView) view).bindData(JSON.parseObject("{\"img\":\"" + server.url("/p.png") + "\"}"), true);
                ((ConfigurableView) view).bindData(JSON.parseObject("{\"img\":" + R.drawable.bg_dialog + "}"), true);
                // Captured right after rebinding to a resource id, which must cancel the network
                // load for the URL bound just before.
                Drawable bound = view.getDrawable();
                long end = System.currentTimeMillis() + 1500;
                // Waits 1.5 s of wall time, so a late network result would have arrived by now.
                Poll.until("late load", () -> System.currentTimeMillis() > end);
                // Same drawable object, so the earlier load never replaced the resource picture.
                assertSame(bound, view.getDrawable());
            }
        }
    }

    // deleteChannelsExcept keeps only the named notification channels.
    @Test
    public void notificationChannelsPruned() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new String[]{"DownloadContent", "DownloadComplete", "Old"}) {
            manager.createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW));
        }
        // Old is not in the keep list, so it is the one channel removed.
        NotificationUtils.deleteChannelsExcept(activity, new String[]{"DownloadContent", "DownloadComplete"});
        assertEquals(2, manager.getNotificationChannels().size());
        assertTrue(manager.getNotificationChannel("Old") == null);
    }
}
