/*
 * Drives the capture service's offer pipeline end to end under Robolectric. A fake accessibility
 * window or a drawn bitmap supplies the text. The scan tick or the OCR entry points turn that text
 * into a scored offer. Each test then checks the SHOW intent sent for the overlay, the offer
 * history, the stats preferences and the heatmap reports that reach the stub servers. setUp starts
 * the stub servers, clears the reporter's last report key, puts a launcher screen in front and
 * builds a fresh service marked running with a random device id, so each test begins idle and its
 * reports can be told apart. The helpers spin the main looper and poll with short sleeps, because
 * part of the work finishes on background threads.
 */
package online.obletro.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.capture.CaptureStats;
import app.capture.HeatmapReporter;
import app.capture.OfferHistory;
import app.capture.PendingFrame;
import app.capture.ProjectionStopCallback;
import app.capture.ScoredOffer;
import stubs.StubServers;

/** The live offer pipeline: scan tick, accessibility text and OCR frames to the overlay card and the reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferPipelineTest {
    /**
     * Package names the pipeline treats as Uber and Bolt, and the action the capture service uses
     * to start the overlay with an offer.
     */
    static final String UBER = "com.ubercab.driver", BOLT = "ee.mtakso.driver", SHOW = "online.obletro.lite.SHOW";
    /**
     * An Uber offer as accessibility text gives it: price 32,50, pickup 3 min (1,2 km) and trip 14
     * min (7,5 km), with both addresses.
     */
    static final String UBER_CARD = "UberX · Exclusiv\n32,50 lei\nCâștig net\nLa 3 min (1,2 km) distanță\n"
            + "Strada Lipscani 10, București\nCursă: 14 min (7,5 km)\nBulevardul Unirii 5, București\nAcceptă";
    /**
     * A Bolt offer in its own layout, with pickup and trip written as minutes · km.
     */
    static final String BOLT_CARD = "Bolt · Comfort\n24,80 lei\nNet, taxe incluse\n4 min · 1,5 km\n"
            + "Strada Eminescu 12, Cluj\n16 min · 8,3 km\nCalea Dorobanților 20, Cluj\nAcceptă";
    /**
     * Bolt text as OCR would read it, without addresses; the tests swap its price to tell one read
     * from another.
     */
    static final String BOLT_OCR = "Bolt\n22,40 lei\n3 min · 1,1 km\n12 min · 6,4 km\nAcceptă";
    /**
     * Launcher icon labels, that is, text with no offer in it.
     */
    static final String HOME = "YouTube\nPhotos\nTools\nTemu\nWork & Finance";

    Application app;
    ObleTroCaptureService svc;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // The reporter keeps its last report key in a static field, which outlives the previous
        // test; clearing it means a key left by an earlier test cannot hold back this test's first
        // report.
        HeatmapReporter.lastReportKey = "";
        app = RuntimeEnvironment.getApplication();
        // A launcher event comes first, so the service starts with a non-offer screen in front.
        screen("com.android.launcher3", "Home");
        svc = Robolectric.buildService(ObleTroCaptureService.class).create().get();
        // A fresh id per test lets reports() pick this test's heatmap bodies out of all those sent
        // to the shared stub server.
        svc.deviceId = "dev-" + UUID.randomUUID();
        // The MediaProjection consent is a device step that cannot run here.
        svc.running = true;
    }

    /** One accessibility event whose active window holds the given text. */
    static ObleTroHybridAccessibilityService screen(String pkg, String text) {
        // Sets up a new accessibility service whose active window is a single node holding the
        // whole text under the given package, then feeds it one content-changed event for that
        // package. Tests keep the returned service so they can add nodes or connect it.
        ObleTroHybridAccessibilityService a11y = Robolectric.setupService(ObleTroHybridAccessibilityService.class);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        root.setText(text);
        shadowOf(a11y).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(pkg);
        a11y.onAccessibilityEvent(event);
        return a11y;
    }

    /** Runs the main looper (its clock standing still) until a service start with the action, or null after 20 s. */
    Intent awaitStart(String action) throws Exception {
        // 400 rounds with a 50 ms sleep make the 20 s. Each round runs the main looper's due tasks
        // and drains every started service, discarding starts with other actions, so a HIDE queued
        // before a SHOW is skipped.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) if (action.equals(next.getAction())) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** A service start already due, or null. */
    Intent awaitStartOnce() {
        // Unlike awaitStart, this neither waits nor filters by action, so a null here means
        // nothing at all was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Uses the same 400 × 50 ms polling as awaitStart; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !done.call(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertTrue(done.call());
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The heatmap reports of this test's device id (one from an earlier test may still land). */
    static List<JSONObject> reports(String deviceId) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        // Each stub entry keeps the request body at index 2; a body is kept when it contains the
        // device id as a quoted JSON string.
        for (String[] r : StubServers.heatmapReports) if (r[2].contains("\"" + deviceId + "\"")) mine.add(new JSONObject(r[2]));
        return mine;
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by the given time and runs what falls due, whereas
        // idleMainLooper runs only what is due now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void uberAccessibilityOfferGoesThroughTheTickToTheCardHistoryStatsAndHeatmap() throws Exception {
        screen(UBER, UBER_CARD);
        // One tick run by hand: it must read the Uber card from the accessibility window and also
        // schedule the next tick.
        svc.pipelineCheck.run();
        assertTrue(svc.handler.hasCallbacks(svc.pipelineCheck));
        Intent show = awaitStart(SHOW);
        assertNotNull(show);
        assertEquals("32,50", show.getStringExtra("price"));
        assertEquals("PROFITABIL\u0102", show.getStringExtra("verdict"));
        // 115 matches 32,50 lei over the 3 + 14 minutes of pickup and trip: 32,5 / 17 × 60 ≈
        // 114,7, rounded.
        assertEquals("115", show.getStringExtra("lei_hour"));
        // The report goes out after the card. The 200 ms step lets the delayed part run, and a
        // stored HTTP status of 200 shows the stub server answered.
        idle(200);
        await(() -> prefs("obletro").getInt("heatmap_last_report_http", 0) == 200);
        assertEquals("ok", prefs("obletro").getString("last_offer_status", ""));
        assertEquals(1, reports(svc.deviceId).size());
        JSONObject report = reports(svc.deviceId).get(0);
        assertEquals("uber", report.getString("platform"));
        assertEquals(32.5, report.getDouble("price"), 0.001);
        JSONArray history = OfferHistory.load(app);
        assertEquals(1, history.length());
        assertEquals("uber", history.getJSONObject(0).getString("platform"));
        // One offer is counted, and it is counted green, matching the PROFITABILĂ verdict above.
        assertEquals(1, prefs("obletro_stats").getInt("offers", 0));
        assertEquals(1, prefs("obletro_stats").getInt("count_green", 0));
        assertEquals("after_offer", svc.lastTag);
    }

    @Test
    public void offerDrawnOnAFrameIsReadByTesseractAndShown() throws Exception {
        // A white 1000 × 600 frame with an Uber offer drawn in black at 52 px, one line every 105
        // px, so the real recognizer has text to read.
        Bitmap frame = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(52);
        String[] lines = {"UberX Exclusive", "RON 27,45", "5 min (1.8 km) away", "18 min (9.2 km) trip", "Accept"};
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 90 + i * 105, paint);
        svc.busy = true;
        svc.recognizeBitmap(frame, UBER);
        Intent show = awaitStart(SHOW);
        assertNotNull(show);
        assertEquals("27,45", show.getStringExtra("price"));
        assertEquals("A\u0218A \u0218I A\u0218A", show.getStringExtra("verdict"));
        // 72 matches 27,45 over 5 + 18 minutes: 27,45 / 23 × 60 ≈ 71,6.
        assertEquals("72", show.getStringExtra("lei_hour"));
        assertEquals("OCR MediaProjection + Stable Core", show.getStringExtra("route_source"));
        // The service takes the frame once it is passed in and recycles it when done.
        assertTrue(frame.isRecycled());
    }

    @Test
    public void boltAccessibilityOfferIsShownAsBolt() throws Exception {
        // A lone cross without a description is the close control; the card goes 12 dp below it.
        ObleTroHybridAccessibilityService a11y = screen(BOLT, BOLT_CARD);
        AccessibilityNodeInfo close = AccessibilityNodeInfo.obtain();
        close.setText("\u00d7");
        close.setBoundsInScreen(new Rect(270, 40, 310, 80));
        shadowOf(a11y.getRootInActiveWindow()).addChild(close);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(BOLT);
        a11y.onAccessibilityEvent(event);
        // Robolectric's default density makes 12 dp equal 12 px, so the close control's bottom
        // edge at 80 plus 12 gives 92.
        assertEquals(92, ObleTroHybridAccessibilityService.getRecommendedOverlayY(app, -1));
        svc.pipelineCheck.run();
        Intent show = awaitStart(SHOW);
        assertNotNull(show);
        assertEquals("24,80", show.getStringExtra("price"));
        assertEquals("Accessibility Bolt + Stable Core", show.getStringExtra("route_source"));
        idle(200);
        await(() -> prefs("obletro").getInt("heatmap_last_report_http", 0) == 200);
        assertEquals("bolt", OfferHistory.load(app).getJSONObject(0).getString("platform"));
        assertEquals("bolt", reports(svc.deviceId).get(0).getString("platform"));
    }

    @Test
    public void homeScreenGivesNoWorkNoCardAndFiveMissesHideTheCard() throws Exception {
        screen("com.android.launcher3", HOME);
        // With only launcher labels on screen the tick finds no work: busy stays false and the
        // next tick is still scheduled.
        svc.pipelineCheck.run();
        assertFalse(svc.busy);
        assertTrue(svc.handler.hasCallbacks(svc.pipelineCheck));
        for (int i = 1; i <= 5; i++) {
            svc.busy = true;
            // Each miss clears busy. Only the fifth miss in a row starts the overlay with HIDE;
            // the first four start nothing.
            svc.processOfferText(HOME, null, "accessibility_uber_fast");
            assertFalse(svc.busy);
            Intent next = shadowOf(app).getNextStartedService();
            if (i < 5) assertNull(next);
            else assertEquals("online.obletro.lite.HIDE", next.getAction());
        }
        // After the HIDE, nothing more is queued, even once 300 ms have passed.
        Thread.sleep(300);
        assertNull(awaitStartOnce());
    }

    @Test
    public void testVideoOfferIsShownButNotRecordedOrReported() throws Exception {
        // Under test mode an offer is shown but, as asserted below, kept out of the history, the
        // stats and the heatmap.
        prefs("obletro").edit().putBoolean("ocr_video_test_mode", true).commit();
        // The worker is held, so busy still shows the frame job that the tick handed over.
        CountDownLatch hold = new CountDownLatch(1);
        svc.worker.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        // With the worker blocked, the tick's frame job cannot run, so busy stays true until the
        // latch is released and the job finishes.
        svc.pipelineCheck.run();
        assertTrue(svc.busy);
        hold.countDown();
        await(() -> !svc.busy);
        // The card text is then handed in as an OCR result tagged as a test video burst.
        svc.handleOcrResult(UBER_CARD, null, "ocr_test_video_original_burst");
        assertNotNull(awaitStart(SHOW));
        idle(200);
        await(() -> "after_offer".equals(svc.lastTag));
        assertEquals("test_only_no_heatmap", prefs("obletro").getString("last_offer_status", ""));
        // Waits on an empty task submitted to the reporter's executor, behind any report work
        // queued before it, so a zero count is not just a send still pending.
        HeatmapReporter.executor.submit(() -> { }).get();
        assertEquals(0, reports(svc.deviceId).size());
        assertEquals(0, OfferHistory.load(app).length());
        assertEquals(0, prefs("obletro_stats").getInt("offers", 0));
    }

    @Test
    public void repeatedOfferIsSuppressedAndAChangedOneShown() throws Exception {
        // The first read is shown. The same text again clears busy but starts nothing within 500
        // ms; only a changed price is shown again.
        svc.processOfferText(UBER_CARD, null, "accessibility_uber_fast");
        assertNotNull(awaitStart(SHOW));
        svc.busy = true;
        svc.processOfferText(UBER_CARD, null, "accessibility_uber_fast");
        assertFalse(svc.busy);
        Thread.sleep(500);
        assertNull(awaitStartOnce());
        svc.processOfferText(UBER_CARD.replace("32,50", "41,90"), null, "accessibility_uber_fast");
        assertEquals("41,90", awaitStart(SHOW).getStringExtra("price"));
    }

    @Test
    public void unparseableOfferLikeFrameGoesToTheInvalidOfferShot() throws Exception {
        Bitmap frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // This text looks like an offer but has no pickup or trip legs, so the problem key starts
        // with LEGS_MISSING. The frame passed with it is recycled, though not at once, hence the
        // await.
        svc.processOfferText("UberX\n27,45 lei\nAcceptă", frame, "ocr_uber_original_burst");
        assertTrue(svc.lastProblemKey.startsWith("LEGS_MISSING|"));
        await(frame::isRecycled);
        assertFalse(svc.busy);
    }

    @Test
    public void failedOcrRecyclesItsCropAndEndsTheBurstEmpty() throws Exception {
        // A recognizer whose every pass fails, so each OCR pass over the crop comes back with an
        // exception.
        svc.textRecognizer = new TextRecognizer() {
            public Task<Text> process(InputImage image) { return Tasks.forException(new Exception("no text")); }
            public void close() { }
        };
        Bitmap crop = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A burst with a new frame number and no frame, for the Uber package.
        PendingFrame burst = new PendingFrame(++svc.frameCounter, null, UBER);
        svc.busy = true;
        // After all passes fail, the crop is recycled, busy is cleared and ocr_burst_empty is
        // recorded as the last exception.
        svc.runOcrPasses(burst, crop);
        await(() -> !svc.busy);
        assertTrue(crop.isRecycled());
        assertEquals("ocr_burst_empty", svc.lastException);
    }

    @Test
    public void boltOcrWaitsForAccessibilityTextThenFallsBackToTheOcrText() throws Exception {
        idle(4000);
        screen(BOLT, "Bolt Driver\nEști online").onServiceConnected();
        // A Bolt OCR read is held back while accessibility may still deliver the same offer:
        // nothing starts at once, and after 1250 ms the OCR text is shown as the fallback.
        svc.handleOcrResult(BOLT_OCR, null, "ocr_mediaprojection");
        assertNull(awaitStartOnce());
        idle(1250);
        Intent fallback = awaitStart(SHOW);
        assertEquals("22,40", fallback.getStringExtra("price"));
        assertEquals("OCR MediaProjection + Stable Core", fallback.getStringExtra("route_source"));
        // A second OCR read arrives, then the accessibility card comes within the wait. The card's
        // 24,80 is shown, not the OCR's 19,70, and it carries the accessibility route source.
        svc.handleOcrResult(BOLT_OCR.replace("22,40", "19,70"), null, "ocr_mediaprojection");
        screen(BOLT, BOLT_CARD);
        idle(1250);
        Intent accessibility = awaitStart(SHOW);
        assertEquals("24,80", accessibility.getStringExtra("price"));
        assertEquals("Accessibility Bolt + Stable Core", accessibility.getStringExtra("route_source"));
        await(() -> prefs("obletro").getInt("heatmap_last_report_http", 0) == 200);
    }

    @Test
    public void watchdogJobsCheckRecoverAndKeepTheServiceAlive() throws Exception {
        // Each watchdog job is run once by hand. With no projection frames and no media
        // permission, the frame watchdog, the periodic check and the startup check each record
        // why. The periodic check reschedules itself; the startup check does not.
        svc.frameWatchdog.run();
        assertEquals("pipeline_recovery_unavailable:first_frame_timeout", svc.lastException);
        svc.periodicCheck.run();
        assertEquals("media_permission_required:periodic", svc.lastException);
        assertTrue(svc.handler.hasCallbacks(svc.periodicCheck));
        svc.startupCheck.run();
        assertEquals("media_permission_required:startup", svc.lastException);
        assertFalse(svc.handler.hasCallbacks(svc.startupCheck));
        // With location permission, the heartbeat marks the service running in preferences, holds
        // the wake lock and schedules itself again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        svc.heartbeat.run();
        assertTrue(prefs("obletro").getBoolean("obletro_running", false));
        assertTrue(svc.wakeLock.isHeld());
        assertTrue(svc.handler.hasCallbacks(svc.heartbeat));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.43);
        fix.setLongitude(26.10);
        // A simulated GPS fix, delivered on the main looper, ends up in lastLocation.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(44.43, svc.lastLocation.getLatitude(), 0.0001);
    }

    @Test
    public void foregroundStartAndProjectionStop() {
        assertTrue(svc.startForegroundNotification());
        assertEquals(202, shadowOf(svc).getLastForegroundNotificationId());
        // The projection's stop callback ends capture: running turns false, the reason and the
        // stopped media status are stored, and the service stops itself.
        new ProjectionStopCallback(svc).onStop();
        assertFalse(svc.running);
        assertEquals("media_projection_stopped", svc.serviceStoppedReason);
        assertEquals("stopped", prefs("obletro").getString("media_status_semantic", ""));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void heatmapReportTakesOnlyPlausibleNewOffersWithAPlatform() throws Exception {
        // Five report attempts, of which only the fourth reaches the server. 5 lei an hour is
        // dropped as implausible. The test_only_no_heatmap status is not sent. A blank platform
        // from a manual source is dropped. 32 lei with a plausible rate is sent. The identical
        // fifth call is dropped as a repeat.
        CaptureStats stats = new CaptureStats();
        stats.source = "accessibility_uber_fast";
        stats.platform = "uber";
        ScoredOffer score = new ScoredOffer();
        score.priceRon = 30.0; score.totalMin = 20.0; score.totalKm = 10.0; score.ronPerHour = 5.0; score.ronPerKm = 3.0;
        svc.reportOfferResult("ok", "", stats, score);
        score.ronPerHour = 90.0;
        svc.reportOfferResult("test_only_no_heatmap", "", stats, score);
        score.priceRon = 31.0;
        stats.platform = "";
        stats.source = "manual";
        svc.reportOfferResult("ok", "", stats, score);
        score.priceRon = 32.0;
        stats.platform = "uber";
        svc.reportOfferResult("ok", "", stats, score);
        svc.reportOfferResult("ok", "", stats, score);
        // Waits behind the executor's queued sends before counting.
        HeatmapReporter.executor.submit(() -> { }).get();
        assertEquals(1, reports(svc.deviceId).size());
        assertEquals(32.0, reports(svc.deviceId).get(0).getDouble("price"), 0.001);
    }
}
