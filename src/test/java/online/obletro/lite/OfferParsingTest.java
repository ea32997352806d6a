/*
 * Checks the capture service's offer handling through its static helpers and one service instance
 * built by Robolectric. Card text goes through cleanOfferText and then parseOffer into
 * CaptureStats; scoreOffer turns those stats into a ScoredOffer using the targets last sent
 * through onStartCommand; isAcceptableOffer weighs both together with the saved OCR agreement
 * values. processOfferText may finish after it returns, so readAndCountShows polls the busy flag
 * and then counts the SHOW intents queued for the overlay. Day totals and history are read back
 * from the preference files that HeatmapStore and OfferHistory write.
 */
package online.obletro.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.capture.CaptureStats;
import app.capture.OfferHistory;
import app.capture.ScoredOffer;
import app.heatmap.HeatmapStore;
import stats.StatsDay;

/**
 * The offer rules of the capture service: parsing driver-app cards, dedupe and trust, the
 * acceptance bounds, scoring against the driver's targets, and the day stats and history kept
 * for shown offers.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferParsingTest {
    /**
     * Four sample cards in two layouts, Romanian with comma decimals and English with dot
     * decimals; each has a pickup leg and then a trip leg, and each leg is followed by its
     * address.
     */
    private static final String UBER_RO = "UberX\n25,40 lei\nCâștig net\nLa 5 min (2,1 km) distanță\n"
            + "Strada Lipscani 10, București\nCursă: 18 min (9,3 km)\nBulevardul Unirii 5, București\nAcceptă";
    private static final String UBER_EN = "UberX · Exclusive\nRON 31.50\n6 mins (2.4 km) away\n"
            + "Strada Lipscani 10, Bucharest\n21 mins (11.2 km) trip\nCalea Victoriei 100, Bucharest\nAccept";
    private static final String BOLT_RO = "Bolt\n28,90 lei\nNet, taxe incluse\n4 min · 1,5 km\n"
            + "Strada Horea 3, Cluj\n16 min · 7,8 km\nPiata Unirii 1, Cluj\nAcceptă";
    private static final String BOLT_EN = "Bolt\n32.10 RON\nNet, tax included\nPickup 3 min · 1.1 km\n"
            + "Strada Horea 3, Cluj\nTrip 19 min · 9.6 km\nPiata Unirii 1, Cluj\nAccept";

    private Application app;
    private ObleTroCaptureService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, and the same instance serves every test method's calls.
        service = Robolectric.buildService(ObleTroCaptureService.class).create().get();
    }

    private static CaptureStats parse(String text) {
        // Always cleans before parsing, as the service does with raw read text.
        return ObleTroCaptureService.parseOffer(ObleTroCaptureService.cleanOfferText(text));
    }

    /**
     * Totals must be the sums of the legs; for UBER_RO that is 5 + 18 = 23 min and 2.1 + 9.3 =
     * 11.4 km.
     */
    private static void assertOffer(CaptureStats s, String platform, double price, double pickupMin, double pickupKm,
                                    double tripMin, double tripKm, String pickupAddress, String destination) {
        assertEquals(platform, s.platform);
        assertEquals(price, s.fare, 0.001);
        assertEquals(pickupMin, s.pickupMin, 0.001);
        assertEquals(pickupKm, s.pickupKm, 0.001);
        assertEquals(tripMin, s.tripMin, 0.001);
        assertEquals(tripKm, s.tripKm, 0.001);
        assertEquals(pickupMin + tripMin, s.durationMin, 0.001);
        assertEquals(pickupKm + tripKm, s.distanceKm, 0.001);
        assertTrue(s.parseWarning, s.parseWarning.startsWith("kotlin_parser"));
        assertEquals(pickupAddress, s.pickupAddress);
        assertEquals(destination, s.destinationAddress);
    }

    @Test
    public void parsesUberAndBoltCardsInRomanianAndEnglish() {
        assertOffer(parse(UBER_RO), "uber", 25.40, 5, 2.1, 18, 9.3, "Strada Lipscani 10, București", "Bulevardul Unirii 5, București");
        assertOffer(parse(UBER_EN), "uber", 31.50, 6, 2.4, 21, 11.2, "Strada Lipscani 10, Bucharest", "Calea Victoriei 100, Bucharest");
        assertOffer(parse(BOLT_RO), "bolt", 28.90, 4, 1.5, 16, 7.8, "Strada Horea 3, Cluj", "Piata Unirii 1, Cluj");
        assertOffer(parse(BOLT_EN), "bolt", 32.10, 3, 1.1, 19, 9.6, "Strada Horea 3, Cluj", "Piata Unirii 1, Cluj");
        // The app's own card, read along with the driver app's, is left out.
        CaptureStats withOverlay = parse("ObleTro 99,00 lei · 4,10 lei/km · PROFITABILĂ\n" + UBER_RO);
        assertEquals(25.40, withOverlay.fare, 0.001);
        assertEquals(23, withOverlay.durationMin, 0.001);
        // The router gives nothing for blank text and an invalid result for a card without legs.
        assertNull(ObleTroOfferRouter.parse("  "));
        assertFalse(ObleTroOfferRouter.parse("UberX\n25,40 lei\nAcceptă").isValid());
        assertFalse(ObleTroCaptureService.isUsableOffer(parse("UberX\n25,40 lei\nAcceptă")));
    }

    @Test
    public void repairsMisreadDigits() {
        // "l8" is 18; 95 min for 1.2 km keeps its last digit.
        CaptureStats minutes = parse("UberX\n24,10 lei\nLa 95 min (1,2 km) distanță\nCursă: l8 min (6,4 km)\nAcceptă");
        assertEquals(5, minutes.pickupMin, 0.001);
        assertEquals(18, minutes.tripMin, 0.001);
        // 65 km in 12 min without a separator is 6.5 km.
        CaptureStats km = parse("Bolt\n30,50 lei\n5 min · 2,0 km\n12 min · 65 km\nAcceptă");
        assertEquals(6.5, km.tripKm, 0.001);
        // A four-digit price without a separator is read as lei and bani, and tagged for review.
        CaptureStats price = parse("UberX\n2545 lei\nLa 5 min (2,1 km) distanță\nCursă: 18 min (9,3 km)\nAcceptă");
        assertEquals(25.45, price.fare, 0.001);
        assertTrue(price.parseWarning, price.parseWarning.contains("price_repaired_or_review"));
        // A pickup leg that already holds the trip keeps only the difference.
        CaptureStats cumulative = new CaptureStats();
        cumulative.pickupKm = 12.0;
        cumulative.pickupMin = 30;
        cumulative.tripKm = 8.0;
        cumulative.tripMin = 20;
        ObleTroCaptureService.splitCumulativeLegs(cumulative);
        assertEquals(4.0, cumulative.pickupKm, 0.001);
        assertEquals(10, cumulative.pickupMin, 0.001);
        assertEquals(12.0, cumulative.distanceKm, 0.001);
    }

    private int readAndCountShows(String text, String source) throws Exception {
        // busy is raised before the call, and the loop waits at most 10 s of wall time for the
        // service to lower it; the assert below fails if it never does.
        service.busy = true;
        service.processOfferText(text, null, source);
        long until = System.currentTimeMillis() + 10000;
        while (service.busy && System.currentTimeMillis() < until) Thread.sleep(20);
        assertFalse(service.busy);
        // showOverlay hands SHOW to the main looper.
        ShadowLooper.idleMainLooper();
        int shows = 0;
        Intent started;
        // Consumes every started-service intent and counts only SHOW actions.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ("online.obletro.lite.SHOW".equals(started.getAction())) shows++;
        }
        return shows;
    }

    @Test
    public void dedupesRepeatsAndLetsMoreTrustedReadsReplace() throws Exception {
        assertEquals(1, readAndCountShows(UBER_RO, "ocr_uber_original_burst"));
        // The same OCR text within 2.8 s is dropped before parsing.
        String before = service.lastEventKey;
        assertEquals(0, readAndCountShows(UBER_RO, "ocr_uber_original_burst"));
        assertEquals(before, service.lastEventKey);
        // An equally trusted read of the shown offer is suppressed.
        assertEquals(0, readAndCountShows(UBER_RO + "\n", "accessibility_uber"));
        assertTrue(service.lastEventKey.startsWith("same_offer_suppressed"));
        // A new offer is shown; an accessibility read of it, trusted more than OCR, replaces it.
        assertEquals(1, readAndCountShows(BOLT_RO, "ocr_bolt_fallback"));
        // The same offer read by accessibility replaces the OCR one and shows again.
        assertEquals(1, readAndCountShows(BOLT_RO, "accessibility_bolt"));
        assertEquals(100, ObleTroCaptureService.offerTrustScore(service.lastOffer));
        // A screen of the app itself is no offer.
        assertEquals(0, readAndCountShows("ObleTro\nCalculator\nHeatmap\nPermisiuni\nCont\n25,40 lei\n5 min 2 km", "ocr_uber_original_burst"));
    }

    @Test
    public void acceptanceBounds() {
        CaptureStats stats = parse(UBER_RO);
        stats.source = "ocr_uber_original_burst";
        ScoredOffer score = service.scoreOffer(stats);
        // The parsed card passes; a null score or the app's own card text is rejected.
        assertTrue(service.isAcceptableOffer(UBER_RO, stats, score));
        assertFalse(service.isAcceptableOffer(UBER_RO, stats, null));
        assertFalse(service.isAcceptableOffer("ObleTro · 4,10 lei/km · ron/ora", stats, score));
        ScoredOffer longRide = ObleTroCaptureService.copyScore(score);
        // 241 min of total time is over the limit.
        longRide.totalMin = 241;
        assertFalse(service.isAcceptableOffer(UBER_RO, stats, longRide));
        ScoredOffer tooFast = ObleTroCaptureService.copyScore(score);
        // 60 km in 20 min is 180 km/h.
        tooFast.totalKm = 60;
        tooFast.totalMin = 20;
        assertFalse(service.isAcceptableOffer(UBER_RO, stats, tooFast));
        ScoredOffer perKm = ObleTroCaptureService.copyScore(score);
        perKm.ronPerKm = 31;
        assertFalse(service.isAcceptableOffer(UBER_RO, stats, perKm));
        // A price of 351 lei is rejected even with the original score.
        stats.fare = 351;
        assertFalse(service.isAcceptableOffer(UBER_RO, stats, score));
        // A large OCR offer needs agreeing candidates and a high selection score; accessibility
        // reads skip that gate.
        stats.fare = 130;
        assertFalse(service.isAcceptableOffer(UBER_RO, stats, score));
        app.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit()
                .putInt("mlkit_agreement_count", 2).putInt("mlkit_selected_score", 75).commit();
        assertTrue(service.isAcceptableOffer(UBER_RO, stats, score));
        app.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit().putInt("mlkit_agreement_count", 1).commit();
        stats.source = "accessibility_bolt";
        assertTrue(service.isAcceptableOffer(UBER_RO, stats, score));
        stats.source = null;
        assertFalse(service.isAcceptableOffer(UBER_RO, stats, score));
    }

    /**
     * Fills only the totals and an OCR source, enough for scoreOffer.
     */
    private ScoredOffer score(double price, double km, double minutes) {
        CaptureStats stats = new CaptureStats();
        stats.source = "ocr_uber_original_burst";
        stats.fare = price;
        stats.distanceKm = km;
        stats.durationMin = minutes;
        return service.scoreOffer(stats);
    }

    @Test
    public void scoresAgainstTheDriversTargets() {
        // The targets come in the same way the activity sends them, through a settings-update
        // intent.
        service.onStartCommand(new Intent("online.obletro.lite.CAPTURE_UPDATE_SETTINGS")
                .putExtra("min_lei_hour", 60.0).putExtra("min_lei_min", 1.0).putExtra("min_lei_km", 2.0)
                .putExtra("cost_per_km", 0.5).putExtra("cost_per_min", 0.1), 0, 1);
        // 30 lei for 10 km and 20 min: 3 lei/km, 1.5 lei/min, 90 lei/h.
        ScoredOffer good = score(30, 10, 20);
        assertEquals("green", good.color);
        assertEquals(90.0, good.ronPerHour, 0.001);
        // Cost is 0.5 × 10 km + 0.1 × 20 min = 7, so profit is 30 − 7 = 23 and profit per km is 23
        // / 10 = 2.3.
        assertEquals(7.0, good.costRon, 0.001);
        assertEquals(23.0, good.profitRon, 0.001);
        assertEquals(2.3, good.profitPerKm, 0.001);
        // 10 lei gives 1 lei/km, 0.5 lei/min and 30 lei/h, all under the targets.
        assertEquals("red", score(10, 10, 20).color);
        // A higher hourly target turns the same offer into a near miss.
        service.onStartCommand(new Intent("online.obletro.lite.CAPTURE_UPDATE_SETTINGS").putExtra("min_lei_hour", 100.0), 0, 2);
        // Only min_lei_hour is sent, and 90 lei/h now falls under 100.
        assertEquals("warn", score(30, 10, 20).color);
        // A price over 80 lei is flagged for review whatever its rates.
        CaptureStats big = new CaptureStats();
        big.fare = 95;
        // 95 lei over 40 min is 142.5 lei/h, yet the price alone sets the verdict and colour.
        ScoredOffer flagged = ObleTroCaptureService.flagSuspiciousScore(big, score(95, 30, 40));
        assertEquals("VERIFICĂ", flagged.verdict);
        assertEquals("warn", flagged.color);
    }

    @Test
    public void dayStatsStartOverAndHistoryKeepsTheLastFifty() throws Exception {
        SharedPreferences stats = app.getSharedPreferences("obletro_stats", Context.MODE_PRIVATE);
        // The stored day is stale, so the first record starts the counts over and drops the
        // earlier 9 offers and 4 greens.
        stats.edit().putString("day", "2000-01-01").putInt("offers", 9).putInt("count_green", 4).commit();
        HeatmapStore.record(app, 30, 10, 20, 90, "green", "PROFITABILĂ");
        HeatmapStore.record(app, 20, 5, 10, 120, "red", "NEPROFITABILĂ");
        assertEquals(StatsDay.today(), stats.getString("day", ""));
        // Sums: 30 + 20 = 50 lei, 10 + 5 = 15 km, 20 + 10 = 30 min; best is max(90, 120) = 120.
        assertEquals(2, stats.getInt("offers", 0));
        assertEquals(50f, stats.getFloat("sum_price", 0f), 0.001f);
        assertEquals(15f, stats.getFloat("sum_km", 0f), 0.001f);
        assertEquals(30f, stats.getFloat("sum_min", 0f), 0.001f);
        assertEquals(120f, stats.getFloat("best_lei_hour", 0f), 0.001f);
        assertEquals(1, stats.getInt("count_green", 0));
        assertEquals(1, stats.getInt("count_red", 0));

        // Prices run from 0 to 54 across the 55 entries.
        for (int i = 0; i < 55; i++) {
            OfferHistory.add(app, "dev", "uber", "text", "ocr", i, 20, 10, 90, "PROFITABILĂ", "");
        }
        JSONArray history = OfferHistory.load(app);
        assertEquals(50, history.length());
        // The five oldest are dropped, and the kept entries run oldest first: index 0 holds price
        // 5 and index 49 holds price 54.
        assertEquals(5, history.getJSONObject(0).getDouble("price"), 0.001);
        assertEquals(54, history.getJSONObject(49).getDouble("price"), 0.001);
    }
}
