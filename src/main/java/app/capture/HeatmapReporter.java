/*
 * Checks a parsed trip offer, works out its platform and city, skips repeats, and queues a
 * HeatmapReportTask. All checks run on the caller's thread and only the network send goes to the
 * background executor. Shared static fields hold the last report key and time, so the same offer
 * seen again within 90 seconds is sent once.
 */
package app.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import core.AppServices;

public abstract class HeatmapReporter {
    /**
     * Has one worker thread, so reports are sent one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static volatile long lastReportTime = 0;
    public static volatile String lastReportKey = "";

    public static void reportHeatmap(Context context, String deviceId, String platformHint, String source, String detail, double price, double minutes, double km, double ronHour, double ronKm, String confidenceWarning) {
        String platform;
        if (context == null || deviceId == null || deviceId.trim().isEmpty()) {
            return;
        }
        // Rejects implausible values; for example, a 300-minute trip or a rate of 5 per hour
        // returns here with no report.
        if (price <= 0.0d || minutes <= 0.0d || minutes > 240.0d || km < 0.0d || km > 400.0d || ronHour < 10.0d || ronHour > 400.0d) {
            return;
        }
        // An explicit "bolt" or "uber" hint, compared case-insensitively, wins; any other hint
        // falls back to searching the source and detail text.
        String lowerCase = platformHint == null ? "" : platformHint.trim().toLowerCase(Locale.ROOT);
        boolean isBolt = "bolt".equals(lowerCase);
        boolean isUber = "uber".equals(lowerCase);
        if (isBolt || isUber) {
            platform = lowerCase;
        } else {
            // Infer the platform from the capture source and details
            String hints = ((source == null ? "" : source) + " " + (detail == null ? "" : detail)).toLowerCase(Locale.ROOT);
            // Bolt is tested first, so text naming both platforms resolves to bolt. OCR, mlkit and
            // media-projection sources count as uber.
            if (hints.contains("bolt") || hints.contains("accessibility_bolt")) {
                platform = "bolt";
            } else if (hints.contains("uber") || hints.contains("uberx") || hints.contains("exclusive") || hints.contains("comfort") || hints.contains("ocr") || hints.contains("mediaprojection") || hints.contains("mlkit")) {
                platform = "uber";
            } else {
                platform = "";
            }
        }
        if (platform.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        String currentCity = AppServices.getCurrentCity(context);
        String selectedCity = prefs.getString("selected_city", "");
        // Romanian diacritics are replaced with plain letters, so both spellings give the same
        // city and key; for example, "Iași" becomes "Iasi".
        String city = (currentCity == null ? "" : currentCity).trim().replace('ș', 's').replace('Ș', 'S').replace('ț', 't').replace('Ț', 'T').replace('ă', 'a').replace('Ă', 'A').replace('â', 'a').replace('Â', 'A').replace('î', 'i').replace('Î', 'I');
        if (city.isEmpty()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // For example, a bolt offer in Iasi at 25.5 for 18 minutes and 7.24 km gives
        // "bolt|Iasi|25.5|18.0|7.2".
        String key = platform + "|" + city + "|" + roundTo(2, price) + "|" + roundTo(1, minutes) + "|" + roundTo(1, km);
        // Skip the same offer if it was already reported within the last 90 seconds
        synchronized (HeatmapReporter.class) {
            // The class lock makes the check and the update one step, so two threads with the same
            // key cannot both get past it.
            if (key.equals(lastReportKey) && currentTimeMillis - lastReportTime < 90000) {
                return;
            }
            lastReportKey = key;
            lastReportTime = currentTimeMillis;
        }
        boolean lowConfidence = confidenceWarning != null && !confidenceWarning.trim().isEmpty();
        Context applicationContext = context.getApplicationContext();
        Location location = AppServices.getLastLocation(context);
        // With no location, 0/0 is passed, which the task's range check then leaves out.
        double latitude = location == null ? 0.0d : location.getLatitude();
        double longitude = location == null ? 0.0d : location.getLongitude();
        // The raw current city is sent as the GPS city, and the diacritic-free form as the main
        // city.
        executor.execute(new HeatmapReportTask(applicationContext, deviceId, city, platform, price, minutes, km, ronHour, ronKm, lowConfidence, currentCity, selectedCity, latitude, longitude));
    }

    /**
     * Scales, rounds half up with Math.round, then scales back. For example, roundTo(2, 3.14159)
     * becomes round(314.159) / 100 = 3.14.
     */
    public static double roundTo(int decimals, double value) {
        double pow = Math.pow(10.0d, decimals);
        return ((double) Math.round(value * pow)) / pow;
    }
}
