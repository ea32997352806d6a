/*
 * Records frame arrival on the capture service each time the ImageReader signals a new image,
 * working only on the service's shared fields and never reading the image itself. If a soft
 * recovery is pending, it closes it as a success. On the first frame of a capture it marks capture
 * as started, resets the null-image streak and cancels the frame watchdog posted on the service's
 * handler.
 */
package app.capture;

import android.media.ImageReader;

import online.obletro.lite.ObleTroCaptureService;
import online.obletro.lite.ObleTroDeviceReporter;

import org.json.JSONObject;

public final class FrameListener implements ImageReader.OnImageAvailableListener {
    private final ObleTroCaptureService service;

    public FrameListener(ObleTroCaptureService service) {
        this.service = service;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        ObleTroCaptureService service = this.service;
        // The timestamp is stored first so that the recovery duration and first-frame delay below
        // are measured against this frame.
        service.lastFrameAt = System.currentTimeMillis();

        // A new frame ends a pending soft recovery.
        boolean mediaSignal = service.softRecoveryPending;
        if (mediaSignal) {
            service.softRecoveryPending = false;
            service.softRecoverySuccesses++;
            service.runtimeState = "soft_recovery_success";
            service.lastException = "media_soft_recovery_success";
            try {
                JSONObject successMeta = new JSONObject();
                // Clamped at zero so that a recovery start later than this frame never yields a
                // negative duration.
                successMeta.put("duration_ms", Math.max(0L, service.lastFrameAt - service.softRecoveryStartedAt));
                successMeta.put("attempts", service.softRecoveryAttempts);
                successMeta.put("successes", service.softRecoverySuccesses);
            } catch (Throwable ignored) {
            }
            ObleTroDeviceReporter.report(service, "media_soft_recovery_success");
        }

        if (!service.captureStarted) {
            service.captureStarted = true;
            service.consecutiveNullImages = 0;
            service.lastException = "first_frame_received";
            ObleTroDeviceReporter.report(service, "first_frame_received");
            try {
                JSONObject payload = new JSONObject();
                payload.put("delay_ms", (service.lastFrameAt - service.captureStartedAt));
            } catch (Exception ignored) {
            }
            // The null guard is needed because the handler may not exist yet. Removing the
            // watchdog stops it firing once frames are flowing.
            if (service.handler != null) service.handler.removeCallbacks(service.frameWatchdog);
        }
    }
}
