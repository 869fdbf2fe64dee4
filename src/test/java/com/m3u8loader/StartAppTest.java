/*
 * Launches MainActivity from the launcher intent under Robolectric, checks that the task list is
 * shown and that the buttons of the first two rows line up, then draws the window into a bitmap
 * and writes it as a PNG. Native graphics mode and the fixed 360x640 dp xhdpi qualifiers make the
 * measured layout and the picture real and repeatable. The layout checks run before the drawing,
 * so a broken layout fails before any file is written.
 */
package com.m3u8loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m3u8loader.component.MainActivity;
import com.valretro.download.component.TaskListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and leaves a picture of the start screen in target/screenshots/start.png
 * (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherIntentOpensTheTaskList() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so assertNotNull reports that plainly instead of failing inside buildActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // visible attaches the window so the decor view is measured and laid out, which the top
        // and height checks and the drawing below depend on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // Runs work posted to the main looper during startup so the views are in their final state
        // before they are inspected.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.taskListView) instanceof TaskListView);
        assertEquals(false, activity.isFinishing());

        // Each row's buttons share a top and a height, and a label breaks only between words.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only the first two children of the content root are checked; each must be a ViewGroup of
        // TextView buttons, or the casts throw ClassCastException.
        for (int r = 0; r < 2; r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView button = (TextView) row.getChildAt(i);
                // Top and height are joined into one string so a mismatch shows both values at
                // once, for example "0/96" against "0/144".
                assertEquals(row.getChildAt(0).getTop() + "/" + row.getChildAt(0).getHeight(),
                        button.getTop() + "/" + button.getHeight());
                for (int line = 0; line < button.getLineCount() - 1; line++) {
                    // getLineEnd gives the offset just past a line's last character, so the
                    // character before it must be a space; a break inside a word would leave a
                    // letter there. The last line is skipped because it ends with the text itself.
                    assertEquals(' ', button.getText().charAt(button.getLayout().getLineEnd(line) - 1));
                }
            }
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // mkdirs creates target/screenshots under the working directory; its result is ignored
        // because it also returns false when the directory already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false when encoding fails; the quality of 100 has no effect on PNG,
            // which is lossless.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        // A blank or nearly empty picture compresses to very few bytes, so a file over 1000 bytes
        // is taken as a sign that the screen was drawn.
        assertTrue(png.length() > 1000);
    }
}
