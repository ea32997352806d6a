/*
 * Checks the path from a scored offer to overlay windows. The capture service scores the stats and
 * sends SHOW. The test hands that intent to an overlay service built in setUp by calling
 * onStartCommand itself, then inspects what Robolectric's window manager holds. Both services
 * share the obletro preferences, through which the card style, the tablet position and the safe y
 * reach the overlay. The tests cover the full ride card, the compact lite and test cards,
 * placement and dragging, the celebration window, a missing overlay permission and a live settings
 * update.
 */
package online.obletro.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.capture.AnimatedSplashView;
import app.capture.CaptureStats;
import app.capture.RideCardView;

/**
 * The capture service's SHOW intents, delivered to the overlay service as Android would start it,
 * and the windows that come of them.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private ObleTroCaptureService capture;
    private ObleTroOverlayService overlay;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        // Overlay permission is granted by default; one test takes it away again.
        ShadowSettings.setCanDrawOverlays(true);
        capture = Robolectric.buildService(ObleTroCaptureService.class).create().get();
        overlay = Robolectric.buildService(ObleTroOverlayService.class).create().get();
    }

    // Scores an offer as the pipeline does and returns the SHOW that showOverlay sends.
    private Intent offer(double fare, double km, double minutes) {
        CaptureStats stats = new CaptureStats();
        stats.fare = fare;
        stats.distanceKm = km;
        stats.durationMin = minutes;
        stats.source = "ocr_uber";
        capture.showOverlay(stats, capture.scoreOffer(stats));
        return started();
    }

    private Intent started() {
        // Runs the capture service's due main-looper work first, since SHOW may be posted rather
        // than sent at once.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    private void deliver(Intent intent) {
        // The queued intent is not delivered on its own; the test calls onStartCommand as the
        // system would, then runs what that call posted.
        overlay.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private List<View> windows() {
        // Every view the window manager holds, in the order added; index 0 is the card window.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View cardContent() {
        // The card window is a container whose first child is the card view itself.
        return ((ViewGroup) windows().get(0)).getChildAt(0);
    }

    private static List<String> texts(ViewGroup box) {
        List<String> out = new ArrayList<>();
        // Assumes every child is a TextView, as it is in the compact cards.
        for (int i = 0; i < box.getChildCount(); i++) out.add(((TextView) box.getChildAt(i)).getText().toString());
        return out;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void scoredOfferShowsRideCardWindowAndHideRemovesIt() {
        Intent show = offer(25, 10, 20);
        assertEquals("online.obletro.lite.SHOW", show.getAction());
        deliver(show);

        assertEquals(1, windows().size());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        RideCardView card = (RideCardView) cardContent();
        // Worked numbers for 25 lei, 10 km and 20 min: 25 / 10 = 2,50 per km, 25 / 20 = 1,25 per
        // minute, and 1,25 × 60 = 75 per hour.
        assertEquals("10,00", card.totalKm);
        assertEquals("20", card.minutes);
        assertEquals("2,50", card.kmRate);
        assertEquals("75", card.hourRate);
        assertEquals("1,25", card.minRate);
        assertEquals("AȘA ȘI AȘA", card.profitStatus);
        assertEquals("25,00", card.revenue);
        assertEquals("6,30", card.expenses);
        assertEquals("OCR MediaProjection + Stable Core", card.routeSource);
        assertEquals("ron_km", card.rateMode);
        // The cost card shows the expenses, the profit card the revenue less them.
        List<String> drawn = new ArrayList<>();
        // A canvas that only records the strings drawn, so the test can read the value drawn right
        // after each label.
        card.onDraw(new Canvas(Bitmap.createBitmap(650, 590, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) { drawn.add(text); }
        });
        assertEquals("6,30 RON", drawn.get(drawn.indexOf("Cost cursă") + 1));
        // 25,00 − 6,30 = 18,70.
        assertEquals("18,70 RON", drawn.get(drawn.indexOf("Profit") + 1));

        // The next offer refills the same window.
        deliver(offer(22, 10, 20));
        // The 22 lei offer reuses the one window, and no second window appears for it.
        assertEquals(1, windows().size());
        assertEquals("22,00", ((RideCardView) cardContent()).revenue);

        // An offer flagged for review is amber on the full card, never PROFITABILĂ.
        CaptureStats review = new CaptureStats();
        review.fare = 92.4;
        review.distanceKm = 39.3;
        review.durationMin = 54;
        review.source = "ocr_uber";
        // flagSuspiciousScore marks the score for review: SHOW carries VERIFICĂ, while the card
        // keeps the middle verdict.
        capture.showOverlay(review, ObleTroCaptureService.flagSuspiciousScore(review, capture.scoreOffer(review)));
        Intent flagged = started();
        assertEquals("VERIFICĂ", flagged.getStringExtra("verdict"));
        deliver(flagged);
        assertEquals("AȘA ȘI AȘA", ((RideCardView) cardContent()).profitStatus);

        deliver(new Intent(app, ObleTroOverlayService.class).setAction("online.obletro.lite.HIDE"));
        assertEquals(0, windows().size());
    }

    @Test
    public void liteAndTestCardsAreCompact() {
        prefs.edit().putBoolean("overlay_lite_card", true).commit();
        deliver(offer(25, 10, 20));
        ViewGroup box = (ViewGroup) cardContent();
        // The compact card lists price, verdict, rate per km, and distance with time, one TextView
        // each, on a background in the warn offer colour.
        assertEquals(List.of("25,00 RON", "AȘA ȘI AȘA", "2,50 RON/km", "10,00 km · 20 min"), texts(box));
        assertEquals(ObleTroOverlayService.offerColor("warn"), ((GradientDrawable) box.getBackground()).getColor().getDefaultColor());

        // A test message replaces the ride card inside the same single window.
        capture.showTestOverlay("Citire indisponibilă", "Repornește aplicația.");
        deliver(started());
        assertEquals(1, windows().size());
        assertEquals(List.of("Citire indisponibilă", "TEST", "Repornește aplicația."), texts((ViewGroup) cardContent()));
    }

    @Test
    public void tabletCardKeepsDraggedPlacePhoneCardUsesSafeYAndTapHides() {
        prefs.edit().putInt("overlay_tablet_x", 40).putInt("overlay_tablet_y", 300).commit();
        capture.displayMode = "tablet";
        deliver(offer(25, 10, 20));
        View root = windows().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(40, lp.x);
        assertEquals(300, lp.y);

        // Dragging by (60, 50) moves the card, and the release saves 40 + 60 = 100 and 300 + 50 =
        // 350; a drag does not hide the card.
        touch(root, MotionEvent.ACTION_DOWN, 100, 100);
        touch(root, MotionEvent.ACTION_MOVE, 160, 150);
        touch(root, MotionEvent.ACTION_UP, 160, 150);
        assertEquals(100, prefs.getInt("overlay_tablet_x", 0));
        assertEquals(350, prefs.getInt("overlay_tablet_y", 0));
        assertEquals(1, windows().size());

        // Phone: the safe place the accessibility service stored for this screen.
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // The key is built from width, height and density, the same form the accessibility service
        // stores for this screen.
        app.getSharedPreferences("obletro_overlay_position", 0).edit()
                .putInt("safe_y_" + dm.widthPixels + "x" + dm.heightPixels + "_" + dm.densityDpi, 210).commit();
        int safeY = ObleTroHybridAccessibilityService.getRecommendedOverlayY(app, dm.heightPixels);
        assertTrue(safeY >= 0);
        capture.displayMode = "phone";
        deliver(offer(25, 10, 20));
        lp = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(safeY, lp.y);
        // On a phone the card is centred horizontally and placed at the safe y.
        assertEquals(Gravity.CENTER_HORIZONTAL, lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK);

        // A tap without movement hides the phone card.
        touch(windows().get(0), MotionEvent.ACTION_DOWN, 100, 100);
        touch(windows().get(0), MotionEvent.ACTION_UP, 100, 100);
        assertEquals(0, windows().size());
    }

    @Test
    public void greenOfferPlaysCelebrationWindowForItsTime() {
        // 30 lei over 10 km and 20 min adds a second window, the splash, on top of the card.
        deliver(offer(30, 10, 20));
        assertEquals(2, windows().size());
        AnimatedSplashView splash = (AnimatedSplashView) windows().get(1);
        assertTrue(splash.running);
        assertTrue(splash.startTime > 0 && splash.startTime <= SystemClock.uptimeMillis());
        assertEquals("30,00 RON", splash.title);
        // A first frame drawn while the fade-in is still transparent asks for the next frame.
        ShadowLooper.idleMainLooper();
        shadowOf(splash).clearWasInvalidated();
        // Resetting startTime to now puts the fade-in at its very start when onDraw runs.
        splash.startTime = SystemClock.uptimeMillis();
        splash.onDraw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        // 20 ms of looper time lets the posted redraw request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(shadowOf(splash).wasInvalidated());

        // 20 + 2380 = 2400 ms after the show, the splash is still up; by 2460 ms it is gone and
        // only the card remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2380));
        assertEquals(2, windows().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, windows().size());
        assertTrue(cardContent() instanceof RideCardView);
    }

    @Test
    public void withoutOverlayPermissionShowShowsNothing() {
        // Without overlay permission, SHOW adds no window at all, not even the splash.
        ShadowSettings.setCanDrawOverlays(false);
        deliver(offer(30, 10, 20));
        assertEquals(0, windows().size());
    }

    @Test
    public void settingsUpdateRedrawsLastCardWithNewMetric() {
        deliver(offer(25, 10, 20));
        // The settings change goes to the capture service as an intent with metric ron_min and a
        // reason. Within 100 ms it sends a fresh SHOW for the last offer, which the test then
        // delivers.
        capture.onStartCommand(new Intent(app, ObleTroCaptureService.class)
                .setAction("online.obletro.lite.CAPTURE_UPDATE_SETTINGS")
                .putExtra("metric_mode", "ron_min").putExtra("reason", "metric_changed"), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        deliver(started());

        assertEquals(1, windows().size());
        RideCardView card = (RideCardView) cardContent();
        assertEquals("ron_min", card.rateMode);
        assertEquals("25,00", card.revenue);
        // The fare is unchanged, the card now uses the per-minute rate mode, and the route text
        // names the reason.
        assertTrue(card.routeText.contains("Card updated live: metric_changed"));
    }
}
