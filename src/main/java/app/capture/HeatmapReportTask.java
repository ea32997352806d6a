/*
 * Sends one trip-offer sample as a JSON POST to a heatmap endpoint, on whichever thread runs the
 * task. It then records the outcome in the private "obletro" preferences. All inputs are fixed in
 * final fields at construction, and numbers are rounded with HeatmapReporter.roundTo before
 * sending. Success and failure both write a last-report time, an HTTP code and an error tag, so
 * the most recent attempt can be inspected afterwards.
 */
package app.capture;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class HeatmapReportTask implements Runnable {

    /**
     * Used only to reach preferences; HeatmapReporter passes the application context here.
     */
    public final Context context;
    public final String deviceId;
    public final String city;
    public final String platform;
    public final double price;
    public final double minutes;
    public final double km;
    public final double ronHour;
    public final double ronKm;
    public final boolean lowConfidence;
    public final String gpsCity;
    public final String selectedCity;
    /**
     * Both coordinates are 0 when no location was known; run then leaves them out because 0 falls
     * outside its latitude range.
     */
    public final double latitude;
    public final double longitude;

    public HeatmapReportTask(Context context, String deviceId, String city, String platform, double price, double minutes, double km, double ronHour, double ronKm, boolean lowConfidence, String gpsCity, String selectedCity, double latitude, double longitude) {
        this.context = context;
        this.deviceId = deviceId;
        this.city = city;
        this.platform = platform;
        this.price = price;
        this.minutes = minutes;
        this.km = km;
        this.ronHour = ronHour;
        this.ronKm = ronKm;
        this.lowConfidence = lowConfidence;
        this.gpsCity = gpsCity;
        this.selectedCity = selectedCity;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void run() {
        Context context = this.context;
        HttpURLConnection connection = null;
        try {
            JSONObject json = new JSONObject();
            String deviceId = this.deviceId;
            json.put("device_id", deviceId);
            json.put("city", this.city);
            String gpsCity = this.gpsCity;
            // Null cities become empty strings so the key is still sent, since org.json's put with
            // a null value removes the key.
            if (gpsCity == null) {
                gpsCity = "";
            }
            json.put("gps_city", gpsCity);
            String selectedCity = this.selectedCity;
            if (selectedCity == null) {
                selectedCity = "";
            }
            json.put("selected_city", selectedCity);
            // Tells the server which city to rely on: a blank GPS city marks the sample as using
            // the selected-city fallback.
            String locationSource = (gpsCity == null || gpsCity.trim().isEmpty()) ? "selected_city_fallback" : "gps_or_cached_city";
            json.put("location_source", locationSource);
            json.put("country", "Romania");
            // Coordinates are only sent when they fall inside Romania's bounding box
            double lat = this.latitude;
            // For example, (44.4, 26.1) passes both checks and is sent. The (0, 0) used when there
            // is no fix fails the latitude check, so neither key is added.
            if (lat >= 43.0d && lat <= 49.0d) {
                double lon = this.longitude;
                if (lon >= 19.0d && lon <= 31.0d) {
                    json.put("latitude", lat);
                    json.put("longitude", lon);
                }
            }
            json.put("platform", this.platform);
            // Money rates keep two decimals, while time and distance keep one. For example, 23.456
            // becomes 23.46 and 12.34 km becomes 12.3.
            json.put("ron_hour", HeatmapReporter.roundTo(2, this.ronHour));
            json.put("ron_km", HeatmapReporter.roundTo(2, this.ronKm));
            json.put("price", HeatmapReporter.roundTo(2, this.price));
            json.put("minutes", HeatmapReporter.roundTo(1, this.minutes));
            json.put("km", HeatmapReporter.roundTo(1, this.km));
            // Unix time in seconds, not milliseconds.
            json.put("timestamp", System.currentTimeMillis() / 1000);
            json.put("app_version", "1.0.8");
            // Any non-blank confidence warning upstream lowers the reported confidence from 1.0 to
            // 0.8; no other values are produced here.
            if (this.lowConfidence) {
                json.put("ocr_confidence", 0.8d);
            } else {
                json.put("ocr_confidence", 1.0d);
            }
            json.put("ocr_suspect", false);
            connection = (HttpURLConnection) new URL("https://trippilot.example/api/heatmap/report.php").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "TripPilot-Android/1.0.8 Android/" + Build.VERSION.SDK_INT);
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact body size as Content-Length, so the connection streams the body
            // instead of buffering it.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (Throwable writeError) {
                try {
                    outputStream.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }
                throw writeError;
            }
            outputStream.close();
            int responseCode = connection.getResponseCode();
            // Statuses below 200 or from 400 up are read from the error stream, because
            // getInputStream throws for them. getErrorStream can return null when there is no
            // body, hence the check.
            InputStream inputStream = (responseCode < 200 || responseCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
            if (inputStream != null) {
                // Drain the response body so the connection completes
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    while (reader.readLine() != null) {
                    }
                }
            }
            // Only 2xx counts as success. A 302, for example, is read from the normal stream but
            // stored with error "http_302".
            context.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit().putLong("heatmap_last_report_at", System.currentTimeMillis()).putInt("heatmap_last_report_http", responseCode).putString("heatmap_last_report_error", (responseCode < 200 || responseCode >= 300) ? "http_" + responseCode : "").apply();
            connection.disconnect();
        } catch (Throwable error) {
            try {
                context.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit().putLong("heatmap_last_report_at", System.currentTimeMillis()).putInt("heatmap_last_report_http", 0).putString("heatmap_last_report_error", error.getClass().getSimpleName()).apply();
            } finally {
                // Disconnects even if saving the failure to preferences throws.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
