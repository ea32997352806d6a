/*
 * Wraps the platform's check for the draw-over-other-apps permission in one static call.
 */
package overlay;

import android.content.Context;
import android.provider.Settings;

public final class OverlayPermission {
    /** Whether this app may draw over other apps. */
    public static boolean isGranted(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
