/*
 * Does one of four kinds of background work for the capture service, chosen by kind. Kinds 1 and 2
 * pass the key to the OCR result handler with a source tag and no bitmap. Kind 0 checks the
 * license with a signed request and stores the result in shared preferences. Any other kind takes
 * the latest frame from the image reader, crops its lower part and sends it to recognition. On
 * that frame path every exit clears busy, except the hand-off to recognition.
 */
package app.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.Image;

import java.util.Locale;

import app.license.LicenseSigner;
import online.obletro.lite.Net;
import online.obletro.lite.ObleTroCaptureService;
import online.obletro.lite.ObleTroDeviceReporter;

import org.json.JSONObject;

public final class ServiceWorker implements Runnable {
    private final String key;
    private final int kind;
    private final ObleTroCaptureService service;

    public ServiceWorker(ObleTroCaptureService service, String key, int kind) {
        this.kind = kind;
        this.service = service;
        this.key = key;
    }

    @Override
    public final void run() {
        ObleTroCaptureService service = this.service;
        String key = this.key;
        Image image = null;
        switch (kind) {
            case 1: {
                service.handleOcrResult(key, null, "accessibility_bolt_fast");
                return;
            }
            case 2: {
                service.handleOcrResult(key, null, "accessibility_uber_fast");
                return;
            }
            case 0: {
                try {
                    JSONObject p = new JSONObject();
                    // The same key is sent as both license key and email, and the request is
                    // signed before posting.
                    p.put("license_key", key);
                    p.put("email", key);
                    p.put("device_id", service.deviceId);
                    p.put("app_version", "ObleTro Lite Android 0.10.11 Modern Stack");
                    LicenseSigner.sign(service, p);
                    JSONObject r = Net.postJson("https://license.example/api/renew-enforcement.php", p);

                    boolean ok = false;
                    if (r != null) {
                        String st = r.optString("status", "").trim().toLowerCase(Locale.US);
                        // Valid only when the response has valid true and a status of active or
                        // valid, trimmed and lowercased. Valid true with status " Active " passes;
                        // valid true with status expired does not.
                        ok = r.optBoolean("valid", false) && ("active".equals(st) || "valid".equals(st));
                    }

                    String status = r == null ? "" : r.optString("status", "").trim();
                    String message = r == null ? "" : r.optString("message", "").trim();
                    // The renew URL falls back to purchase_url, then to empty.
                    String renewUrl = r == null ? "" : r.optString("renew_url", r.optString("purchase_url", "")).trim();

                    SharedPreferences.Editor ed = service.getSharedPreferences("obletro", Context.MODE_PRIVATE).edit()
                            .putLong("license_last_server_check_ms", System.currentTimeMillis())
                            .putString("license_server_status", status)
                            .putString("license_server_message", message)
                            .putString("license_renew_url", renewUrl);

                    if (ok) {
                        ed.putBoolean("license_access_valid", true).apply();
                        ObleTroDeviceReporter.report(service, "license_active");
                    } else if (r != null && (r.has("valid") || r.has("status"))) {
                        service.licenseBlockReason = "license_expired_or_inactive";
                        ed.putBoolean("license_access_valid", false)
                                .putLong("license_validated_at", 0L)
                                .putLong("license_blocked_at_ms", System.currentTimeMillis())
                                .apply();
                        ObleTroDeviceReporter.report(service, "license_expired_blocked");
                        service.handler.post(new DelayedAction(service, 0));
                    } else {
                        ed.apply();
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                try {
                    image = service.imageReader.acquireLatestImage();
                    if (image == null) {
                        service.consecutiveNullImages++;
                        long now = System.currentTimeMillis();
                        // A frame age of -1 means no frame has been seen yet. The after-offer age
                        // is Long.MAX_VALUE when no offer has been seen.
                        long frameAge = service.lastFrameAt > 0L ? Math.max(0L, now - service.lastFrameAt) : -1L;
                        long afterOfferMs = service.lastOfferSeenAt <= 0L ? Long.MAX_VALUE : Math.max(0L, now - service.lastOfferSeenAt);
                        service.lastException = "acquireLatestImage_null:" + service.consecutiveNullImages;

                        // Recovery diagnostics are limited to one per 8 seconds.
                        if (now - service.lastRecoveryAt >= 8000L) {
                            service.lastRecoveryAt = now;
                            try {
                                JSONObject recovery = new JSONObject();
                                recovery.put("streak", service.consecutiveNullImages);
                                recovery.put("first_frame", service.captureStarted);
                                recovery.put("frame_age_ms", frameAge);
                                recovery.put("after_offer_ms", afterOfferMs);
                                recovery.put("recovery_policy", "foreground_aware_soft_surface_rebind_v230");
                            } catch (Exception ignored) {
                            }
                        }
                        // From the sixth consecutive null image on, every further null triggers
                        // the frame health check.
                        if (service.consecutiveNullImages >= 6) service.onFrameHealthCheck(afterOfferMs, frameAge);
                        service.busy = false;
                        return;
                    }

                    service.consecutiveNullImages = 0;
                    service.lastFrameAt = System.currentTimeMillis();
                    if (!service.captureStarted) {
                        service.captureStarted = true;
                        service.lastException = "first_frame_received_capture";
                        ObleTroDeviceReporter.report(service, "first_frame_received");
                        try {
                            JSONObject first = new JSONObject();
                            first.put("delay_ms", (System.currentTimeMillis() - service.captureStartedAt));
                        } catch (Exception ignored) {
                        }
                        service.handler.removeCallbacks(service.frameWatchdog);
                    }

                    Bitmap full = service.imageToBitmap(image);
                    // The image is closed and nulled right after conversion so the cleanup after
                    // the switch does not close it again.
                    image.close();
                    image = null;
                    if (full == null) {
                        service.lastException = "imageToBitmap_null";
                        service.busy = false;
                        return;
                    }
                    service.captureFrameCount++;
                    service.lastReaderEventAt = System.currentTimeMillis();
                    // The crop keeps the bottom 63% of the frame, or the bottom 66% if that would
                    // be under 260 px. Height 600 gives top 222, keeping 378 px. Height 400 gives
                    // top 148 and only 252 px, so top becomes 136 and 264 px remain.
                    int top = (int) (full.getHeight() * 0.37f);
                    if (full.getHeight() - top < 260) top = (int) (full.getHeight() * 0.34f);
                    Bitmap cropped = Bitmap.createBitmap(full, 0, top, full.getWidth(), full.getHeight() - top);
                    full.recycle();
                    try {
                        JSONObject captured = new JSONObject();
                        captured.put("frame", service.captureFrameCount);
                        captured.put("crop_w", cropped.getWidth());
                        captured.put("crop_h", cropped.getHeight());
                    } catch (Exception ignored) {
                    }
                    // Returns without clearing busy and without reaching the cleanup below.
                    service.recognizeBitmap(cropped, key);
                    return;
                } catch (Exception ignored) {
                }
                break;
            }
        }
        // Reached only when the frame path threw. It closes any image still open and clears busy.
        if (image != null) {
            try {
                image.close();
            } catch (Exception ignored) {
            }
        }
        service.busy = false;
    }
}
