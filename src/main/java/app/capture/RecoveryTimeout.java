/*
 * Compares the start timestamp captured at construction with the service's current one, so a
 * timeout built for an earlier attempt does nothing once a newer attempt has begun. FrameListener
 * clears the pending flag on any new frame, so a frame that arrives first also makes this a no-op.
 * Otherwise the attempt is ended with a no-frame state.
 */
package app.capture;

import online.obletro.lite.ObleTroCaptureService;

import org.json.JSONObject;

/**
 * Ends a soft recovery that produced no new frame, if it is still the same attempt.
 */
public final class RecoveryTimeout implements Runnable {
    private final String reason;
    private final ObleTroCaptureService service;
    private final long startedAtMs;

    public RecoveryTimeout(ObleTroCaptureService service, long startedAtMs, String reason) {
        this.service = service;
        this.startedAtMs = startedAtMs;
        this.reason = reason;
    }

    @Override
    public final void run() {
        String reason = this.reason;
        if (service.softRecoveryPending
                && service.softRecoveryStartedAt == startedAtMs) {
            service.softRecoveryPending = false;
            service.runtimeState = "soft_recovery_no_frame";
            service.lastException = "media_soft_recovery_no_frame";
            try {
                JSONObject missingFrame = new JSONObject();
                missingFrame.put("reason", reason);
                missingFrame.put("wait_ms", 10000L);
            } catch (Throwable ignored) {
            }
        }
    }
}
