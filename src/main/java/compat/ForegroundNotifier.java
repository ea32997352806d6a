package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Android 10 and later: the capture notification with the media projection service type.
 */
public final class ForegroundNotifier {
    private ForegroundNotifier() {
    }

    public static void show(Service service, Notification notification) {
        service.startForeground(202, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
