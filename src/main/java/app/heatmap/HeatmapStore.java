package app.heatmap;

import android.content.Context;
import android.content.SharedPreferences;

import stats.StatsDay;

/**
 * Today's offer figures in the "obletro_stats" preferences, the ones the stats screen shows. A new
 * day starts them over.
 */
public final class HeatmapStore {

    /** Adds one shown offer: count, sums of price, km and minutes, best lei/h and a count per colour. */
    public static synchronized void record(Context context, double price, double km, double minutes, double leiPerHour, String color, String verdict) {
        SharedPreferences prefs = context.getSharedPreferences("obletro_stats", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String today = StatsDay.today();
        if (!today.equals(prefs.getString("day", ""))) {
            editor.clear().putString("day", today).commit();
            editor = prefs.edit();
        }
        String colorKey = "count_" + color;
        editor.putInt("offers", prefs.getInt("offers", 0) + 1)
                .putFloat("sum_price", prefs.getFloat("sum_price", 0f) + (float) price)
                .putFloat("sum_km", prefs.getFloat("sum_km", 0f) + (float) km)
                .putFloat("sum_min", prefs.getFloat("sum_min", 0f) + (float) minutes)
                .putFloat("best_lei_hour", Math.max(prefs.getFloat("best_lei_hour", 0f), (float) leiPerHour))
                .putInt(colorKey, prefs.getInt(colorKey, 0) + 1)
                .commit();
    }
}
