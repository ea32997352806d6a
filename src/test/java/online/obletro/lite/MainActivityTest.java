/*
 * Drives the main activity through Robolectric the way a launch would, then reads its screens by
 * searching the window's view tree for text prefixes and inspects the intents it queues for
 * services and activities. Every test starts from setUp's saved licence key and completed setup,
 * and edits the same preference file before launch() so that the activity reads that state at
 * startup. Clicks and dialog presses idle the main looper afterwards, so posted work has run
 * before any assertion. Tests that reach the licence check start StubServers and poll its recorded
 * checks, because that check finishes off the main looper.
 */
package online.obletro.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.capture.CityJsBridge;
import app.device.DeviceUtils;
import stats.StatsDay;
import stubs.StubServers;

/** MainActivity's screens, launched as Android launches the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The activity is expected to read this same preference file; commit() writes
        // synchronously, so the values are in place before any launch.
        prefs = app.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        // Past the licence screen with a saved key (the licence server itself always refuses).
        prefs.edit().putString("license_key", "SAVED-KEY").putBoolean("setup_completed", true).commit();
    }

    private MainActivity launch() {
        // setup() carries the activity through create, start and resume; idling the looper
        // afterwards runs whatever those steps posted, such as the first screen build.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The view whose text starts with the given text, or null. */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        // Fails with the missing text in the message instead of a null pointer on the click.
        assertNotNull("no control " + text, view);
        view.performClick();
        // Runs what the click handler posted, such as a rebuilt screen, before the caller looks at
        // the views.
        ShadowLooper.idleMainLooper();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void drainStartedServices() {
        // Each call removes one queued intent, so the empty loop body empties the queue and later
        // reads see only what the next action started.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    /** The next settings update sent to the capture service, or null (a licence reply may send other intents). */
    private Intent nextSettingsUpdate() {
        // Consumes and skips any other started-service intent; returns null once the queue is
        // empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if ("online.obletro.lite.CAPTURE_UPDATE_SETTINGS".equals(intent.getAction())) return intent;
        }
        return null;
    }

    private static boolean licenceChecked(String key) {
        for (String[] check : StubServers.licenceChecks) {
            // The key is searched for inside the third element of each recorded check, by
            // containment rather than equality.
            if (check[2].contains(key)) return true;
        }
        return false;
    }

    @Test
    public void startupRoutesToLicenceSetupOrHome() {
        // With no saved key the licence screen must show: its input exists, and neither a step
        // header nor START is present.
        prefs.edit().clear().commit();
        MainActivity fresh = launch();
        assertNotNull(fresh.licenseKeyInput);
        assertNull(find(fresh, "Pas "));
        assertNull(find(fresh, "START"));
        // setup_step counts from zero, so a saved 2 is shown as "Pas 3 din 5".
        prefs.edit().putString("license_key", "SAVED-KEY").putInt("setup_step", 2).commit();
        assertNotNull(find(launch(), "Pas 3 din 5"));
        prefs.edit().putBoolean("setup_completed", true).commit();
        assertNotNull(find(launch(), "START"));
    }

    @Test
    public void wizardSavesTargetsAndPushesThemToTheRunningCapture() {
        // Step 4 is the last one ("Pas 5 din 5"); the running flag is what makes a save push the
        // targets to the capture service.
        prefs.edit().putBoolean("setup_completed", false).putInt("setup_step", 4).putBoolean("obletro_running", true).commit();
        MainActivity activity = launch();
        assertNotNull(find(activity, "Pas 5 din 5"));
        activity.costPerKmInput.setText("0.9");
        activity.costPerMinInput.setText("0.1");
        activity.minLeiHourInput.setText("95");
        activity.minLeiMinInput.setText("1.5");
        activity.minLeiKmInput.setText("3.5");
        // Emptied first so that nextSettingsUpdate returns the update this save sends and not one
        // from launch.
        drainStartedServices();
        click(activity, "Salvează și verifică");
        assertEquals("0.9", prefs.getString("cost_per_km", ""));
        // The entered "95" comes back as "95.0", so values are stored in their parsed double form;
        // "0.9" happens to look the same either way.
        assertEquals("95.0", prefs.getString("min_lei_hour", ""));
        Intent update = nextSettingsUpdate();
        assertEquals(ObleTroCaptureService.class.getName(), update.getComponent().getClassName());
        assertEquals(0.9, update.getDoubleExtra("cost_per_km", 0), 1e-9);
        assertEquals(0.1, update.getDoubleExtra("cost_per_min", 0), 1e-9);
        assertEquals(95.0, update.getDoubleExtra("min_lei_hour", 0), 1e-9);
        assertEquals(1.5, update.getDoubleExtra("min_lei_min", 0), 1e-9);
        assertEquals(3.5, update.getDoubleExtra("min_lei_km", 0), 1e-9);

        drainStartedServices();
        // Choosing a metric on its own also pushes an update: it carries reason "metric_ron_h" and
        // the full targets, with cost_per_km still 0.9.
        click(activity, "lei/oră");
        assertNotNull(find(activity, "Indicator principal pe card: lei/oră"));
        update = nextSettingsUpdate();
        assertEquals("ron_h", prefs.getString("metric_mode", ""));
        assertEquals("ron_h", update.getStringExtra("metric_mode"));
        assertEquals("metric_ron_h", update.getStringExtra("reason"));
        assertEquals(0.9, update.getDoubleExtra("cost_per_km", 0), 1e-9);

        // With capture stopped, nothing is sent.
        prefs.edit().putBoolean("obletro_running", false).commit();
        // The queue is emptied after the running flag is cleared, so a null below means this click
        // sent nothing.
        drainStartedServices();
        click(activity, "lei/km");
        assertNull(nextSettingsUpdate());
    }

    @Test
    public void deviceChoiceShowsOnItsStep() {
        // Step 0 is the device choice, and phone mode is shown when nothing is saved.
        prefs.edit().putBoolean("setup_completed", false).putInt("setup_step", 0).commit();
        MainActivity activity = launch();
        assertNotNull(find(activity, "Mod curent: telefon"));
        click(activity, "Tabletă");
        assertEquals("tablet", prefs.getString("display_mode", ""));
        assertNotNull(find(activity, "Mod curent: tabletă"));
    }

    @Test
    public void savingKeepsTheOldValueOfAFieldThatIsNotANumber() {
        // Saved values seed the inputs, and a field that does not parse keeps its saved value.
        prefs.edit().putBoolean("setup_completed", false).putInt("setup_step", 4)
                .putString("cost_per_km", "0.7").putString("min_lei_hour", "90.0").putString("min_lei_km", "3.2").commit();
        MainActivity activity = launch();
        assertEquals("0.7", activity.costPerKmInput.getText().toString());
        // Traced: "0,85" becomes 0.85 because a comma is taken as the decimal point, "nouăzeci" is
        // no number so 90.0 stays, " 2 " is trimmed to "2.0", and the empty field keeps 3.2.
        activity.costPerKmInput.setText("0,85");
        activity.minLeiHourInput.setText("nouăzeci");
        activity.minLeiMinInput.setText(" 2 ");
        activity.minLeiKmInput.setText("");
        // Calls saveSettings directly, without a button click, to test only the parsing and
        // storing.
        activity.saveSettings();
        assertEquals("0.85", prefs.getString("cost_per_km", ""));
        assertEquals("90.0", prefs.getString("min_lei_hour", ""));
        assertEquals("2.0", prefs.getString("min_lei_min", ""));
        assertEquals("3.2", prefs.getString("min_lei_km", ""));
    }

    @Test
    public void cityDialogSavesTheCityAndMovesToPermissions() {
        prefs.edit().putBoolean("setup_completed", false).putInt("setup_step", 1).commit();
        MainActivity activity = launch();
        click(activity, "Setează orașul");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // List item index 2 followed by the positive button must store Timișoara and move on to
        // the permissions step, whose button reads "Verifică tot".
        shadowOf(dialog).clickOnItem(2);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Timișoara", prefs.getString("selected_city", ""));
        assertNotNull(find(activity, "Verifică tot"));
    }

    /**
     * Grants each check the permissions screen looks at: overlay drawing, this package's
     * accessibility service in the secure setting, notifications, fine location and exemption from
     * battery optimisation.
     */
    private void grantEverything() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "online.obletro.lite/online.obletro.lite.ObleTroHybridAccessibilityService");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void verificationWithEverythingGrantedChecksTheLicence() throws Exception {
        StubServers.start();
        grantEverything();
        prefs.edit().putString("license_key", "VERIFY-KEY").commit();
        MainActivity activity = launch();
        click(activity, "START");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A progress dialog stays up while verification runs.
        assertTrue(dialog.isShowing());
        // Three seconds of looper time must be enough for the dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        // The licence request completes on another thread, so real time is polled for up to 15 s
        // in 50 ms steps.
        long until = System.currentTimeMillis() + 15000;
        while (!licenceChecked("VERIFY-KEY") && System.currentTimeMillis() < until) Thread.sleep(50);
        assertTrue(licenceChecked("VERIFY-KEY"));
    }

    @Test
    public void verificationWithAMissingPermissionOpensThePermissionsScreen() throws Exception {
        StubServers.start();
        grantEverything();
        // Overlay permission is revoked after grantEverything, so only that one permission is
        // missing.
        ShadowSettings.setCanDrawOverlays(false);
        prefs.edit().putString("license_key", "MISSING-KEY").commit();
        MainActivity activity = launch();
        click(activity, "START");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        // Rows mark a missing permission with ✕ and a granted one with ✓.
        assertNotNull(find(activity, "✕  Afișare peste alte aplicații"));
        assertNotNull(find(activity, "✓  Accesibilitate"));
        // Gives any background licence request 300 ms to be recorded before asserting that none
        // was made.
        Thread.sleep(300);
        assertFalse(licenceChecked("MISSING-KEY"));
        // The confirmation's status shows on the rebuilt screen.
        click(activity, "Am setat");
        assertEquals("Setările de fundal au fost confirmate manual pentru " + MainActivity.deviceManufacturer() + ".",
                activity.statusView.getText().toString());
    }

    @Test
    public void startAfterConsentSendsCaptureStartWithTheSettings() {
        // With the disclosure already accepted, startCaptureFlow goes straight to the
        // screen-capture consent request, and the saved settings must travel in the start intent.
        prefs.edit().putBoolean("screen_capture_disclosure_accepted_v242", true).putString("cost_per_km", "0.8")
                .putString("metric_mode", "ron_min").putString("display_mode", "tablet").commit();
        MainActivity activity = launch();
        activity.startCaptureFlow();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SCREEN_CAPTURE, consent.requestCode);
        // Emptied so that the first started service after the result is the capture start.
        drainStartedServices();
        Intent data = new Intent("consent");
        // The "consent" action lets the test recognise this exact data intent inside the start
        // intent's result_data.
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, data);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("online.obletro.lite.CAPTURE_START", start.getAction());
        assertEquals(ObleTroCaptureService.class.getName(), start.getComponent().getClassName());
        assertEquals("SAVED-KEY", start.getStringExtra("license_key"));
        assertEquals(DeviceUtils.getDeviceId(app), start.getStringExtra("device_id"));
        assertEquals(Activity.RESULT_OK, start.getIntExtra("result_code", 0));
        assertEquals("consent", ((Intent) start.getParcelableExtra("result_data")).getAction());
        assertEquals(0.8, start.getDoubleExtra("cost_per_km", 0), 1e-9);
        // No hourly target was saved, yet the start intent carries 80.0.
        assertEquals(80.0, start.getDoubleExtra("min_lei_hour", 0), 1e-9);
        assertEquals("ron_min", start.getStringExtra("metric_mode"));
        assertEquals("tablet", start.getStringExtra("display_mode"));

        // A refused consent starts nothing.
        activity.startCaptureFlow();
        // A cancelled result with null data must start no service.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void disclosuresGateCaptureConsentAndAccessibilitySettings() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.startCaptureFlow();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The disclosure dialog comes first, and no consent request is made while it is open.
        assertNull(shadow.getNextStartedActivityForResult());
        // Set by hand so the negative press can be seen to clear the flag.
        activity.disclosureAccepted = true;
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.disclosureAccepted);
        assertTrue(activity.statusView.getText().toString().startsWith("START anulat"));
        assertNull(shadow.getNextStartedActivityForResult());
        // Declining also leaves nothing saved, so the dialog will appear again next time.
        assertFalse(prefs.getBoolean("screen_capture_disclosure_accepted_v242", false));

        activity.startCaptureFlow();
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("screen_capture_disclosure_accepted_v242", false));
        assertTrue(activity.disclosureAccepted);
        assertNotNull(shadow.getNextStartedActivityForResult());
        // Cleared so that the getNextStartedActivity calls below read only the accessibility
        // settings intents.
        shadow.clearNextStartedActivities();

        activity.showAccessibilityDisclosure();
        AlertDialog accessibility = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNull(shadow.getNextStartedActivity());
        press(accessibility, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("accessibility_disclosure_accepted_v242", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Once accepted, no dialog comes between the button and the settings.
        activity.showAccessibilityDisclosure();
        // assertSame shows that no new dialog was built; the settings screen is opened straight
        // away.
        assertSame(accessibility, ShadowAlertDialog.getLatestDialog());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void stopSendsCaptureStopAndHidesTheCard() {
        MainActivity activity = launch();
        // Removes the intents queued during launch so that the next two are the ones STOP sends.
        drainStartedServices();
        click(activity, "STOP");
        // The order is fixed: the stop to the capture service is queued before the hide to the
        // overlay service.
        Intent stop = shadowOf(app).getNextStartedService();
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals("online.obletro.lite.CAPTURE_STOP", stop.getAction());
        assertEquals(ObleTroCaptureService.class.getName(), stop.getComponent().getClassName());
        assertEquals("online.obletro.lite.HIDE", hide.getAction());
        assertEquals(ObleTroOverlayService.class.getName(), hide.getComponent().getClassName());
        assertEquals("ObleTro este oprit.", activity.statusView.getText().toString());
    }

    @Test
    public void statsScreenShowsTodayAndResetClearsIt() {
        // The stored day is old, yet the screen still shows these totals: 60 lei over 40 min gives
        // 90 lei/oră and 60 lei over 20 km gives 3 lei/km.
        app.getSharedPreferences("obletro_stats", 0).edit().putString("day", "2020-01-01").putInt("offers", 3)
                .putFloat("sum_price", 60f).putFloat("sum_km", 20f).putFloat("sum_min", 40f).putInt("count_green", 2).commit();
        MainActivity activity = launch();
        click(activity, "Statistici");
        String card = find(activity, "Ziua:").getText().toString();
        assertTrue(card, card.contains("Oferte: 3") && card.contains("90 lei/oră") && card.contains("3 lei/km"));
        assertTrue(find(activity, "Profitabile:").getText().toString().startsWith("Profitabile: 2"));
        click(activity, "Resetează statisticile");
        SharedPreferences stats = app.getSharedPreferences("obletro_stats", 0);
        assertEquals(0, stats.getInt("offers", 0));
        // After a reset only the "day" key is left, set to today.
        assertEquals(1, stats.getAll().size());
        assertEquals(StatsDay.today(), stats.getString("day", ""));
        assertTrue(find(activity, "Ziua:").getText().toString().contains("Oferte: 0"));
    }

    @Test
    public void historyListsTheNewestOfferFirst() {
        // The entry at 2000 is newer than the one at 1000, so the second row must be listed above
        // the first.
        prefs.edit().putString("offer_history", "[{\"at\":1000,\"platform\":\"uber\",\"verdict\":\"PROFITABILĂ\",\"price\":25,\"km\":10,\"minutes\":20,\"lei_hour\":75},"
                + "{\"at\":2000,\"platform\":\"bolt\",\"verdict\":\"NEPROFITABILĂ\",\"price\":12.5,\"km\":9,\"minutes\":25,\"lei_hour\":30}]").commit();
        MainActivity activity = launch();
        click(activity, "Istoric");
        // Every TextView's text is joined with newlines, so an expected two-line row matches
        // whether it is one view holding a newline or two sibling views.
        String page = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        int bolt = page.indexOf("bolt · NEPROFITABILĂ\n12.5 lei · 9 km · 25 min · 30 lei/oră");
        int uber = page.indexOf("uber · PROFITABILĂ\n25 lei · 10 km · 20 min · 75 lei/oră");
        // indexOf gives -1 for a missing row, so bolt >= 0 and uber > bolt check both presence and
        // order.
        assertTrue(page, bolt >= 0 && uber > bolt);
    }

    /**
     * Depth-first, appending a view's text before its children's.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void heatmapTabLoadsThePageWithTheCityBridge() {
        // The saved city must reach the page through the JavaScript bridge.
        prefs.edit().putString("selected_city", "Cluj-Napoca").commit();
        MainActivity activity = launch();
        click(activity, "Heatmap");
        WebView web = findWebView(activity.getWindow().getDecorView());
        assertNotNull(web);
        assertEquals("file:///android_asset/obletro_heatmap.html", shadowOf(web).getLastLoadedUrl());
        // The bridge is registered under the name "ObleTroSettings" and has to report the saved
        // city.
        Object bridge = shadowOf(web).getJavascriptInterface("ObleTroSettings");
        assertEquals("Cluj-Napoca", ((CityJsBridge) bridge).getSelectedCity());
    }

    /**
     * Returns the first WebView in depth-first order, or null if the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
