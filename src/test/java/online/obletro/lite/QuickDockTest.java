/*
 * Exercises Quick Dock from both ends. One end is MainActivity's tools screen, whose buttons
 * change the dock preferences and start or stop the bar service. The other is that service, which
 * draws a horizontal bar of app shortcuts in an overlay window. Tests click views found by their
 * text, then hand the newest intent for the dock service to one reused service controller, as
 * repeated starts reach a running service. The last test covers QuickDockPrefs alone: defaults
 * written once, parsing of the stored package list, and the cap of six apps.
 */
package online.obletro.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import app.capture.DockApp;
import app.capture.QuickDockPrefs;

/** Quick Dock: the tools screen, the floating bar service and the dock preferences. */
@RunWith(RobolectricTestRunner.class)
public class QuickDockTest {
    private Application app;
    private MainActivity activity;
    private ServiceController<ObleTroQuickDockService> dock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted here, and barOnScreen is a static field that would
        // otherwise carry over from an earlier test.
        ShadowSettings.setCanDrawOverlays(true);
        ObleTroQuickDockService.barOnScreen = false;
    }

    /** The tools screen, past the licence screen through a saved key and a finished setup. */
    private void openTools() {
        app.getSharedPreferences("obletro", 0).edit()
                .putString("license_key", "SAVED-KEY").putBoolean("setup_completed", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showToolsScreen();
    }

    private void click(String text) {
        // Clicks the first view, in a depth-first walk, whose text starts with the given words,
        // then runs what the click posted.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, view);
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // A prefix match, so texts with more after the searched words, such as the dock status
        // line, are still found.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands the newest intent sent to the dock service to it, as Android would. */
    private ObleTroQuickDockService deliver() {
        Intent intent = null;
        // Drains every started service and keeps only the last one aimed at the dock; earlier
        // starts, and starts of other services, are dropped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (ObleTroQuickDockService.class.getName().equals(next.getComponent().getClassName())) intent = next;
        }
        assertNotNull("no intent for the dock service", intent);
        // The first delivery builds and creates the service. Later ones reuse the same instance
        // with the new intent, so fields such as attached and bar carry over between starts.
        dock = dock == null ? Robolectric.buildService(ObleTroQuickDockService.class, intent).create() : dock.withIntent(intent);
        dock.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return dock.get();
    }

    private static List<String> labels(ObleTroQuickDockService service) {
        List<String> labels = new ArrayList<>();
        // Child 0 of the bar is the drag handle; each later child is one app item whose second
        // child holds its label.
        for (int i = 1; i < service.bar.getChildCount(); i++) {
            labels.add(((TextView) ((LinearLayout) service.bar.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return labels;
    }

    /** The overlay windows on screen. */
    private static List<View> windows(ObleTroQuickDockService service) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            // Only application overlays count, so any other window is ignored.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(view);
        }
        return overlays;
    }

    /** A package with a launcher activity, as the picker and the dock find it. */
    private void installLauncherApp(String packageName, String label) {
        // Installs the package and gives it one activity answering MAIN with the LAUNCHER and
        // DEFAULT categories, so queries for launchable apps return it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void enablingFromToolsAttachesBarWithDefaultApps() {
        // A fresh install: enabled, but no bar is up, so the screen says so.
        openTools();
        assertTrue(QuickDockPrefs.isDockEnabled(activity));
        assertNotNull(find(activity.getWindow().getDecorView(), "Quick Dock: oprit"));
        // Reset with no bar: the status shows on the rebuilt screen, and the service does not stay.
        click("Resetează poziția");
        assertNotNull(find(activity.getWindow().getDecorView(), "Poziția Quick Dock a fost resetată."));
        // The reset sends a start to the dock service; with no bar up, it does not attach and
        // stops itself.
        ObleTroQuickDockService idle = deliver();
        assertFalse(idle.attached);
        assertTrue(shadowOf(idle).isStoppedBySelf());
        // That service stopped itself, so the next delivery builds a new one.
        dock = null;
        click("Pornește Quick Dock");
        ObleTroQuickDockService service = deliver();
        assertTrue(service.attached);
        // The bar is the only overlay window, and it does not take focus.
        assertEquals(Arrays.asList((View) service.bar), windows(service));
        assertTrue((service.windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertEquals(LinearLayout.HORIZONTAL, service.bar.getOrientation());
        // With no apps chosen, the bar holds the four default apps in this order.
        assertEquals(Arrays.asList("Waze", "Uber Driver", "Bolt Driver", "ObleTro Lite"), labels(service));
        assertNotNull(find(activity.getWindow().getDecorView(), "Quick Dock: pornit"));
    }

    @Test
    public void addingAndRemovingAnAppChangesTheBar() {
        installLauncherApp("com.example.nav", "Navigator");
        openTools();
        activity.startQuickDock();
        ObleTroQuickDockService service = deliver();
        click("Adaugă aplicație");
        // The picker lists installed launcher apps by label. Choosing Navigator saves it and
        // restarts the dock, which appends it after the defaults.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(find(picker.getWindow().getDecorView(), "Navigator").performClick());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Waze", "Uber Driver", "Bolt Driver", "ObleTro Lite", "Navigator"), labels(deliver()));
        // Tools screen again, with a remove button on the app's row.
        ViewGroup row = (ViewGroup) find(activity.getWindow().getDecorView(), "Navigator").getParent();
        // On the rebuilt tools screen the app's row holds its label first and the remove button
        // second. Removing it sends another start, and the bar returns to the defaults in the same
        // window.
        assertTrue(row.getChildAt(1).performClick());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Waze", "Uber Driver", "Bolt Driver", "ObleTro Lite"), labels(deliver()));
        assertEquals(Arrays.asList((View) service.bar), windows(service));
    }

    @Test
    public void tapOnItemStartsThatApp() {
        installLauncherApp("com.example.nav", "Navigator");
        // The package list is written straight to preferences, so bar child 1 is Waze and child 2
        // is Navigator.
        app.getSharedPreferences("obletro_quick_dock", 0).edit()
                .putBoolean("dock_enabled", true).putString("selected_packages_v2", "com.waze,com.example.nav").commit();
        app.startService(new Intent(app, ObleTroQuickDockService.class));
        ObleTroQuickDockService service = deliver();
        // Tapping an item starts that app's launcher activity as a new task, which a start from a
        // service needs.
        service.bar.getChildAt(2).performClick();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.nav", "com.example.nav.Main"), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dragThenReleaseSavesClampedPlaceAndResetRestoresDefault() {
        openTools();
        activity.startQuickDock();
        ObleTroQuickDockService service = deliver();
        // The default place is kept to compare against after the reset.
        int defaultX = service.windowParams.x;
        // A non-zero width shows the bar was laid out, which the clamp below depends on.
        assertTrue(service.bar.getWidth() > 0);
        View handle = service.bar.getChildAt(0);
        // The drag goes far past the right and top edges. On release the saved place is clamped so
        // the bar ends flush with the right edge (screen width minus bar width) and at y 0.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 5000, -5000, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 5000, -5000, 0));
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        SharedPreferences prefs = app.getSharedPreferences("obletro_quick_dock", 0);
        assertTrue(prefs.getBoolean("position_set_v2", false));
        assertEquals(metrics.widthPixels - service.bar.getWidth(), prefs.getInt("dock_x_v2", -1));
        assertEquals(0, prefs.getInt("dock_y_v2", -1));
        // A new start places the bar where it was left.
        activity.refreshQuickDockService();
        service = deliver();
        assertEquals(metrics.widthPixels - service.bar.getWidth(), service.windowParams.x);

        // Reset removes the saved flag, and the next start uses the default place again.
        click("Resetează poziția");
        service = deliver();
        assertFalse(prefs.contains("position_set_v2"));
        assertEquals(defaultX, service.windowParams.x);
    }

    @Test
    public void stopFromToolsDetachesTheBar() {
        openTools();
        click("Pornește Quick Dock");
        ObleTroQuickDockService service = deliver();
        LinearLayout bar = service.bar;
        // Stop detaches the bar from the window manager and the service stops itself.
        click("Oprește Quick Dock");
        deliver();
        assertFalse(service.attached);
        assertFalse(windows(service).contains(bar));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void prefsDefaultsOnceParsingAndSixAppCap() {
        MainActivity bare = Robolectric.buildActivity(MainActivity.class).get();
        // Defaults are written only once: after the dock is turned off, a second initDefaults
        // leaves it off, and an unset list loads as the default packages.
        QuickDockPrefs.initDefaults(bare);
        assertTrue(QuickDockPrefs.isDockEnabled(bare));
        QuickDockPrefs.setDockEnabled(bare, false);
        QuickDockPrefs.initDefaults(bare);
        assertFalse(QuickDockPrefs.isDockEnabled(bare));
        assertEquals(QuickDockPrefs.defaultPackages, QuickDockPrefs.loadSelectedPackages(bare));

        SharedPreferences prefs = bare.getSharedPreferences("obletro_quick_dock", 0);
        // Parsing trims each entry and drops blanks and repeats, so " com.waze, ,com.waze,x "
        // gives com.waze and x; a list of only spaces falls back to the defaults.
        prefs.edit().putString("selected_packages_v2", " com.waze, ,com.waze,x ").commit();
        assertEquals(Arrays.asList("com.waze", "x"), QuickDockPrefs.loadSelectedPackages(bare));
        prefs.edit().putString("selected_packages_v2", "  ").commit();
        assertEquals(QuickDockPrefs.defaultPackages, QuickDockPrefs.loadSelectedPackages(bare));

        // Saving keeps the first six distinct entries, so a, b, a, c … g gives a,b,c,d,e,f;
        // loading seven stored entries also yields six.
        QuickDockPrefs.saveSelectedPackages(bare, new ArrayList<>(Arrays.asList("a", "b", "a", "c", "d", "e", "f", "g")));
        assertEquals("a,b,c,d,e,f", prefs.getString("selected_packages_v2", null));
        prefs.edit().putString("selected_packages_v2", "1,2,3,4,5,6,7").commit();
        assertEquals(6, QuickDockPrefs.loadSelectedPackages(bare).size());

        prefs.edit().putString("selected_packages_v2", "com.google.android.apps.maps,org.unknown").commit();
        // A known package gets a fixed label; an unknown one, not installed here, shows its
        // package name instead.
        ArrayList entries = QuickDockPrefs.loadEntries(bare);
        assertEquals("Google Maps", ((DockApp) entries.get(0)).label);
        assertEquals("org.unknown", ((DockApp) entries.get(1)).label);
    }
}
