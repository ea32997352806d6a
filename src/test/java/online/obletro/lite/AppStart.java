/*
 * Prints what the first screen shows when the app starts under Robolectric. It starts StubServers,
 * sets up MainActivity and drains the main looper so that posted work lands. It then walks the
 * decor view tree and prints every visible non-empty text, one per line. It asserts nothing, so it
 * fails only on an exception.
 */
package online.obletro.lite;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServers;

/**
 * The README's start command (not part of the test run): Robolectric, as the Android host, creates
 * ObleTroApp and launches MainActivity from the manifest with the stand-in servers up, then prints
 * the texts of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServers.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted during setup, so the screen is complete before it is read.
        ShadowLooper.idleMainLooper();
        StringBuilder out = new StringBuilder("=== First screen: " + activity.getApplication().getClass().getSimpleName()
                + " / " + activity.getClass().getSimpleName() + " ===\n");
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children, since nothing inside an
        // invisible group shows either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
