package core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import app.device.DeviceUtils;
import online.obletro.lite.Net;

import org.json.JSONObject;

/**
 * App-wide services: push token registration with the service server, the last known location and
 * the current city.
 */
public final class AppServices {

    private AppServices() {
    }

    /**
     * Stores the token's SHA-256 hash, then registers the token with the service server off the
     * main thread and stores the outcome.
     */
    public static void registerFcmToken(Context context, String token, String reason) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        String value = token == null ? "" : token;
        prefs.edit().putString("fcm_token_hash", sha256(value)).apply();
        new Thread(() -> {
            boolean ok = false;
            String status;
            try {
                JSONObject body = new JSONObject();
                body.put("device_id", DeviceUtils.getDeviceId(app));
                body.put("token", value);
                body.put("reason", reason);
                JSONObject reply = Net.postJson("https://service.example/api/fcm-register.php", body);
                int http = reply.optInt("http_status", 0);
                ok = reply.optBoolean("ok", false) && http >= 200 && http < 300;
                status = ok ? "registered" : "server_refused_" + http;
            } catch (Exception e) {
                status = "error_" + e.getClass().getSimpleName();
            }
            prefs.edit().putBoolean("fcm_token_registered_ok", ok).putString("fcm_token_register_status", status).apply();
        }, "obletro-fcm-register").start();
    }

    /** The freshest last-known fix of the GPS, network and passive providers, or null. */
    public static Location getLastLocation(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            } catch (Exception ignored) {
            }
        }
        return best;
    }

    /** The city of the last fix when a geocoder can name it, else the saved city. */
    public static String getCurrentCity(Context context) {
        Location location = getLastLocation(context);
        if (location != null && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    String city = found.get(0).getLocality();
                    if (city != null && !city.trim().isEmpty()) return city.trim();
                }
            } catch (Exception ignored) {
            }
        }
        return context.getSharedPreferences("obletro", Context.MODE_PRIVATE).getString("selected_city", "București");
    }

    /** SHA-256 of the UTF-8 text as lower-case hex; "" when the digest is not available. */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
