/*
 * Counts and timestamps device events in the "obletro" preferences; each call overwrites the last
 * event and its time and increments a per-event counter.
 */
package online.obletro.lite;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records device events locally in the "obletro" preferences: the last event, its time and a
 * count per event.
 */
public final class ObleTroDeviceReporter {

    private ObleTroDeviceReporter() {
    }

    /**
     * synchronized keeps the read-then-increment of the count from losing updates when threads
     * report at once. For example, the third "boot" report sets device_event_count_boot to 3.
     */
    public static synchronized void report(Context context, String event) {
        SharedPreferences prefs = context.getSharedPreferences("obletro", Context.MODE_PRIVATE);
        String countKey = "device_event_count_" + event;
        prefs.edit()
                .putString("device_last_event", event)
                .putLong("device_last_event_at", System.currentTimeMillis())
                .putInt(countKey, prefs.getInt(countKey, 0) + 1)
                .apply();
    }
}
