package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id: a random UUID made once and kept as device_id in the "obletro" preferences.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", "");
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
