package app.capture;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last 50 shown offers, oldest first, as a JSON list under "offer_history" in the "obletro"
 * preferences.
 */
public final class OfferHistory {
    private static final int MAX_ENTRIES = 50;

    public static synchronized void add(Context context, String deviceId, String platform, String text, String source, double price, double minutes, double km, double leiPerHour, String verdict, String warning) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("at", System.currentTimeMillis());
            entry.put("device_id", deviceId);
            entry.put("platform", platform == null ? "" : platform);
            entry.put("text", text == null ? "" : text);
            entry.put("source", source == null ? "" : source);
            entry.put("price", price);
            entry.put("minutes", minutes);
            entry.put("km", km);
            entry.put("lei_hour", leiPerHour);
            entry.put("verdict", verdict == null ? "" : verdict);
            entry.put("warning", warning == null ? "" : warning);
            JSONArray old = load(context);
            JSONArray kept = new JSONArray();
            for (int i = Math.max(0, old.length() + 1 - MAX_ENTRIES); i < old.length(); i++) kept.put(old.get(i));
            kept.put(entry);
            context.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit().putString("offer_history", kept.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /** The stored list, oldest first; an empty list when none is stored. */
    public static JSONArray load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        try {
            return new JSONArray(prefs.getString("offer_history", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
