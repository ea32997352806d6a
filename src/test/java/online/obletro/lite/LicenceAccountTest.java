/*
 * Drives the licence, account and feedback flows of MainActivity, ObleTroCaptureService and
 * FeedbackSupport under Robolectric against StubServers. Each test then checks both the requests
 * the servers recorded and what the "obletro" preferences hold. Each recorded request is a String
 * array whose index 1 is the path and index 2 the body. waitFor, click and find drive the real UI
 * and wait on real background threads, idling the main looper so that posted results are
 * delivered. The last two tests call FeedbackSupport's builders directly, with no UI.
 */
package online.obletro.lite;

import static online.obletro.lite.AppStartTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import app.capture.DelayedAction;
import app.capture.FeedbackResult;
import app.device.DeviceUtils;
import app.feedback.FeedbackSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** Licence check, account, feedback, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAccountTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the queue test also stops and restarts the servers midway.
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("obletro", Context.MODE_PRIVATE);
    }

    /** Runs posted work until the condition holds (background threads are real), at most 15 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle delivers anything the final background step posted before the condition is
        // asserted.
        ShadowLooper.idleMainLooper();
        // On timeout the test fails here instead of hanging.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no control " + text, view);
        // performClick runs the listener at once, and idling afterwards runs what it posted, so
        // the caller sees the updated screen.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first EditText in depth-first order; the feedback dialog has a single note
     * field.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void refusedLicenceShowsTheRenewDialogAndClearsTheLicence() throws Exception {
        // Seeds a previously valid licence so the test can see the refusal wipe it.
        prefs.edit().putBoolean("license_access_valid", true).putLong("license_validated_at", 5L).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The spaces around the key check that it is trimmed before it is sent and stored.
        activity.licenseKeyInput.setText(" KEY-12345678 ");
        activity.emailInput.setText("ana@example.ro");
        click(activity.getWindow().getDecorView(), "Verifică");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        JSONObject request = new JSONObject(StubServers.licenceChecks.get(0)[2]);
        assertEquals("KEY-12345678", request.getString("license_key"));
        assertEquals("ana@example.ro", request.getString("email"));
        assertEquals(DeviceUtils.getDeviceId(app), request.getString("device_id"));
        // The signature is checked only for shape: 64 lowercase hex characters.
        assertTrue(request.getString("signature").matches("[0-9a-f]{64}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Licența nu este activă.", shadowOf(dialog).getMessage().toString());
        // A refusal resets validity, the validation time and setup_completed, but keeps the key
        // the user typed.
        assertFalse(prefs.getBoolean("license_access_valid", true));
        assertEquals(0L, prefs.getLong("license_validated_at", -1L));
        assertFalse(prefs.getBoolean("setup_completed", true));
        assertEquals("KEY-12345678", prefs.getString("license_key", ""));
        // The dialog's positive button opens the renew URL that came back in the reply.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://license.example/renew", shadowOf(activity).getNextStartedActivity().getDataString());
        // The licence screen's own button opens the URL that the reply saved.
        click(activity.getWindow().getDecorView(), "Reînnoiește");
        assertEquals("https://license.example/renew", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedServiceRecheckStopsCapture() throws Exception {
        prefs.edit().putBoolean("license_access_valid", true).commit();
        ObleTroCaptureService service = Robolectric.buildService(ObleTroCaptureService.class).create().get();
        service.licenseKey = "KEY-12345678";
        service.running = true;
        // Runs a DelayedAction on the service at once; the test then waits until the service has
        // called stopSelf.
        new DelayedAction(service, 4).run();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The refusal records its reason, stops capture and clears cached validity, after exactly
        // one server check.
        assertEquals("license_expired_or_inactive", service.licenseBlockReason);
        assertFalse(service.running);
        assertFalse(prefs.getBoolean("license_access_valid", true));
        assertEquals(1, StubServers.licenceChecks.size());
    }

    @Test
    public void accountScreenCopiesTheCodeChecksAndSignsOut() throws Exception {
        // Seeds a finished setup with a key, email and referral code, so the app opens on a screen
        // where the Cont control can be clicked.
        prefs.edit().putString("license_key", "KEY-12345678").putString("email", "ana@example.ro")
                .putString("referral_code", "ANA7").putBoolean("setup_completed", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "Cont");
        // The key is shown masked: its prefix and last four characters stay, and the middle
        // becomes dots.
        assertTrue(find(root, "Licență: KEY-••••5678") != null);
        click(root, "Copiază codul");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The referral code is the first item placed on the clipboard.
        assertEquals("ANA7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After the reply the card and the renew button show what it saved.
        click(root, "Verifică licența");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String card = find(root, "Licență: ").getText().toString();
        // The card must now show the server's status and message and no longer the never-checked
        // text.
        assertTrue(card, card.contains("Server: expired · Licența nu este activă.") && !card.contains("niciodată"));
        click(root, "Reînnoiește");
        assertEquals("https://license.example/renew", shadowOf(activity).getNextStartedActivity().getDataString());
        click(root, "Deconectare");
        // Signing out asks for confirmation; the positive button clears the key and email and
        // leaves an empty licence form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("license_key"));
        assertFalse(prefs.contains("email"));
        assertNotNull(activity.licenseKeyInput);
        assertEquals("", activity.licenseKeyInput.getText().toString());
    }

    @Test
    public void feedbackConfirmedByTheServerIsMarkedSubmitted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With false the test picks a choice and types a note before sending; the queued test
        // passes true and sends at once with status works.
        activity.showFeedbackDialog(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View box = dialog.getWindow().getDecorView();
        click(box, "Merge greu");
        findEdit(box).setText("cardul apare târziu");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success is seen through the thank-you toast, which appears once the server's reply has
        // been judged as confirmed.
        waitFor(() -> "Feedback trimis. Mulțumim!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(245, prefs.getInt("feedback_submitted_version_code", 0));

        assertEquals(1, StubServers.feedback.size());
        assertEquals("/api/feedback-submit.php", StubServers.feedback.get(0)[1]);
        String form = StubServers.feedback.get(0)[2];
        // The form body is URL-encoded, and the choice made in the dialog arrives as status=slow.
        assertTrue(form.contains("&status=slow&") && form.contains("device_id=" + DeviceUtils.getDeviceId(app)));
        assertEquals("slow", prefs.getString("feedback_last_status", ""));
        assertEquals("api_form", prefs.getString("feedback_last_transport", ""));
        // A confirmed send leaves nothing queued.
        assertEquals("[]", prefs.getString("feedback_pending_queue_v3", "[]"));
    }

    @Test
    public void feedbackWithoutAServerIsQueuedAndSentByTheNextFlush() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the servers down the send fails. finally restarts them so the flush below and later
        // tests can reach them.
        StubServers.stop();
        try {
            activity.showFeedbackDialog(true);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Serverul nu a confirmat"));
        } finally {
            StubServers.start();
        }
        JSONArray queue = new JSONArray(prefs.getString("feedback_pending_queue_v3", "[]"));
        assertEquals(1, queue.length());
        assertEquals("works", queue.getJSONObject(0).getString("status"));
        // No version code was stored and nothing reached the server, so the item exists only in
        // the queue.
        assertFalse(prefs.contains("feedback_submitted_version_code"));
        assertTrue(StubServers.feedback.isEmpty());

        // Feedback queued from another thread while the flush is sending is kept.
        Thread late = new Thread(() -> FeedbackSupport.enqueuePendingFeedback(app, new JSONObject()));
        // Fires when the flush writes feedback_last_transport, while it is sending. The NEW check
        // starts the late thread only once. The spin waits until that thread is blocked on a
        // monitor or has finished.
        SharedPreferences.OnSharedPreferenceChangeListener whileSending = (p, key) -> {
            if (!"feedback_last_transport".equals(key) || late.getState() != Thread.State.NEW) return;
            late.start();
            while (late.getState() != Thread.State.BLOCKED && late.getState() != Thread.State.TERMINATED) Thread.yield();
        };
        prefs.registerOnSharedPreferenceChangeListener(whileSending);
        FeedbackSupport.flushPendingFeedback(app);
        // The sent item must leave the queue while the empty object added during sending stays,
        // giving [{}].
        late.join();
        assertEquals(1, StubServers.feedback.size());
        assertEquals("[{}]", prefs.getString("feedback_pending_queue_v3", ""));
        assertEquals(245, prefs.getInt("feedback_submitted_version_code", 0));
    }

    @Test
    public void feedbackRepliesAreJudgedByStatusAndBody() throws Exception {
        // A 204 with an empty body counts as confirmed; a 502 with only whitespace does not and is
        // tagged empty_response.
        FeedbackResult r = FeedbackSupport.buildFeedbackResult(204, "", "api_form");
        assertTrue(r.confirmed);
        r = FeedbackSupport.buildFeedbackResult(502, " ", "api_form");
        assertFalse(r.confirmed);
        assertEquals("empty_response", r.tags);
        // JSON: a positive word or id, judged with the real HTTP status.
        assertTrue(FeedbackSupport.buildFeedbackResult(200, "{\"status\":\"Saved\"}", "m").confirmed);
        assertTrue(FeedbackSupport.buildFeedbackResult(200, "{\"saved_id\":3}", "m").confirmed);
        // The real status 500 wins over an http_status of 200 inside the body.
        r = FeedbackSupport.buildFeedbackResult(500, "{\"ok\":true,\"http_status\":200}", "m");
        assertFalse(r.confirmed);
        assertEquals(500, r.httpStatus);
        // An explicit ok:false passes its error on as both message and tag; without an error the
        // tag and the message are generic.
        r = FeedbackSupport.buildFeedbackResult(200, "{\"ok\":false,\"error\":\"rate_limited\"}", "m");
        assertFalse(r.confirmed);
        assertEquals("rate_limited", r.message);
        assertEquals("rate_limited", r.tags);
        r = FeedbackSupport.buildFeedbackResult(200, "{\"ok\":false}", "m");
        assertEquals("server_not_confirmed", r.tags);
        assertEquals("Serverul nu a confirmat salvarea.", r.message);
        // Not JSON: thank-you words count for the public form only; "ok" alone counts for all.
        assertTrue(FeedbackSupport.buildFeedbackResult(200, "<p>Mulțumim!</p>", "public_form").confirmed);
        r = FeedbackSupport.buildFeedbackResult(200, "<p>Mulțumim!</p>", "api_form");
        assertFalse(r.confirmed);
        assertEquals("non_json_response", r.tags);
        assertTrue(FeedbackSupport.buildFeedbackResult(200, "OK", "api_form").confirmed);
        // A plain OK needs a success status: with 404 it is not confirmed.
        assertFalse(FeedbackSupport.buildFeedbackResult(404, "OK", "api_form").confirmed);
        // A reply without http_status counts as 200.
        assertTrue(FeedbackSupport.parseFeedbackResponse(new JSONObject().put("success", true)).confirmed);
    }

    @Test
    public void feedbackPayloadMapsTheChoiceToPublicStatusAndAnswer() throws Exception {
        // The spaces around the stored key show that contact is trimmed while email is passed
        // through as stored.
        prefs.edit().putString("license_key", " KEY-9 ").commit();
        // The choice is trimmed and matched regardless of case; an empty note leaves what_change
        // as just the prefix and the answer.
        JSONObject p = FeedbackSupport.buildFeedbackPayload(app, " Only_Uber ", "", new JSONObject());
        assertEquals("slow", p.getString("feedback_public_status"));
        assertEquals("Works only on Uber", p.getString("answer"));
        assertEquals("Android app feedback: Works only on Uber", p.getString("what_change"));
        assertEquals("KEY-9", p.getString("contact"));
        assertEquals(" KEY-9 ", p.getString("email"));
        assertTrue(p.toString().contains(Build.MODEL));
        // Each row holds a choice, its expected public status and its expected answer. An unknown
        // choice falls back to works, and both single-platform choices map to slow.
        String[][] cases = {{"does_not_work", "not_work", "The app does not work"}, {"slow", "slow", "The app is slow"},
                {"only_bolt", "slow", "Works only on Bolt"}, {"bogus", "works", "The app works"}};
        for (String[] c : cases) {
            p = FeedbackSupport.buildFeedbackPayload(app, c[0], "notă", new JSONObject());
            assertEquals(c[0], c[1], p.getString("feedback_public_status"));
            assertEquals(c[0], c[2], p.getString("answer"));
            // A non-empty note is joined to the answer with a middle dot.
            assertEquals("Android app feedback: " + c[2] + " · notă", p.getString("what_change"));
        }
    }
}
