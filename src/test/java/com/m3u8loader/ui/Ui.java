/*
 * Static helpers shared by the UI tests for building screens, finding and clicking views, reading
 * lists, popups and dialogs, and checking recorded intents. Actions idle the main looper
 * afterwards so posted work has run before the caller asserts. started() and service() each remove
 * the next recorded intent, so callers must read intents in launch order.
 */
package com.m3u8loader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import app.view.binding.ConfigurableView;
import com.m3u8loader.Poll;
import com.m3u8loader.R;
import com.m3u8loader.component.MainActivity;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.function.*;

final class Ui {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Uses the package's launch intent, as the home screen would.
     */
    static MainActivity main() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static Intent started() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    static Intent started(String action) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * Fails unless the next started intent targets ProxyActivity with a proxyClass extra naming
     * the delegate, then builds that activity from the same intent.
     */
    static ProxyActivity open(Class<?> delegate) {
        Intent intent = started();
        assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(delegate.getName(), intent.getStringExtra("proxyClass"));
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Searches depth-first with the root before its children and returns the first match, or null
     * when none matches.
     */
    static View find(View root, Predicate<View> p) {
        if (p.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), p);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static void tap(View v) {
        assertNotNull("no such view", v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Matches the whole text exactly, not a substring.
     */
    static View shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static void click(Activity a, String text) {
        tap(shows(a, text));
    }

    /**
     * method is the click handler name bound in the view's config, not a visible label.
     */
    static void press(Activity a, String method) {
        tap(find(a.getWindow().getDecorView(), v -> v instanceof ConfigurableView
                && method.equals(((ConfigurableView) v).getConfig().clickHandler)));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void await(BooleanSupplier condition) {
        Poll.until("condition", condition);
    }

    /**
     * Reads adapter items rather than child views, so rows off screen count too.
     */
    static List<String> items(ListView list, Function<Object, String> f) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(f.apply(list.getAdapter().getItem(i)));
        }
        return items;
    }

    static List<String> rows(JListView list, String key) {
        return items(list, o -> ((JListView.ListItem) o).data.getString(key));
    }

    /**
     * A missing taskId reads as -1 and fails the comparison.
     */
    static Intent service(String action, long id) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(action, intent.getStringExtra("action"));
        assertEquals(id, intent.getLongExtra("taskId", -1));
        return intent;
    }

    static ListView popup() {
        return (ListView) find(shadowOf(app()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
    }

    static List<String> menu() {
        return items(popup(), Object::toString);
    }

    /**
     * Clicks by position in the latest popup's list after asserting the label is there.
     */
    static void choose(String label) {
        int i = menu().indexOf(label);
        assertTrue(label, i >= 0);
        popup().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    static void confirm(boolean ok) {
        tap(ShadowDialog.getLatestDialog().findViewById(ok ? R.id.btn_ok : R.id.btn_cancel));
    }
}
