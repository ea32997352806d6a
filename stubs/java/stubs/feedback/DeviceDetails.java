/* STAND-IN for a library internal used only by FeedbackSupport: device details */
package stubs.feedback;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceDetails {
    /** Adds the device's manufacturer, model and Android version to a payload. */
    public static void addTo(Context context, JSONObject payload) throws JSONException {
        payload.put("manufacturer", Build.MANUFACTURER);
        payload.put("model", Build.MODEL);
        payload.put("android_version", Build.VERSION.RELEASE);
        payload.put("sdk_int", Build.VERSION.SDK_INT);
    }
}
