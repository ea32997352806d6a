/* STAND-IN for a renamed library internal used only by FeedbackSupport: device details, closing, char comparison and flows */
package p0;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class f_2 {
    /** Adds the device's manufacturer, model and Android version to a payload. */
    public static void e(Context context, JSONObject payload) throws JSONException {
        payload.put("manufacturer", Build.MANUFACTURER);
        payload.put("model", Build.MODEL);
        payload.put("android_version", Build.VERSION.RELEASE);
        payload.put("sdk_int", Build.VERSION.SDK_INT);
    }

    /** Closes, keeping an earlier failure as the one that propagates. */
    public static void s(java.io.Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }

    public static boolean A(char a, char b, boolean ignoreCase) {
        return a == b || ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    public static l.k_2 E(B0.b_2 block) { return new l.k_2(block); }
}
