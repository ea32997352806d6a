/*
 * Scores one captured offer, fills in route details if scoring left them blank, then shows the
 * overlay or records a rejection, depending on the service's acceptance check. When a bitmap comes
 * with the offer, setting the shared handled flag passes its ownership to the screenshot save. On
 * failure the task recycles the bitmap itself. The busy flag is cleared whatever the outcome, and
 * post-overlay work is posted to the handler 150 ms later.
 */
package app.capture;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

import app.feedback.FeedbackSupport;
import online.obletro.lite.ObleTroCaptureService;

import org.json.JSONObject;

/**
 * Scores a captured offer and shows the overlay when it passes the sanity gate.
 */
public final class OfferTask implements Runnable {
    private final ObleTroCaptureService service;
    private final CaptureStats session;
    private final String text;
    private final Bitmap bitmap;
    private final AtomicBoolean handled;
    private final boolean testVideoMode;

    public OfferTask(ObleTroCaptureService service, CaptureStats session, String text, Bitmap bitmap, AtomicBoolean handled, boolean testVideoMode) {
        this.service = service;
        this.session = session;
        this.text = text;
        this.bitmap = bitmap;
        this.handled = handled;
        this.testVideoMode = testVideoMode;
    }

    @Override
    public void run() {
        ScoredOffer fareResult = null;
        try {
            // Any exception from scoring or the steps after it, including a null result here, is
            // caught below.
            fareResult = service.scoreOffer(session);
            if (fareResult.routeDetails == null || fareResult.routeDetails.trim().isEmpty()) {
                fareResult.routeDetails = ObleTroCaptureService.buildRouteDetails(session, fareResult.source, fareResult.totalMin, fareResult.totalKm);
            }
            ObleTroCaptureService.flagSuspiciousScore(session, fareResult);
            if (service.isAcceptableOffer(text, session, fareResult)) {
                service.lastOfferSeenAt = System.currentTimeMillis();
                service.lastReadSource = session.source;
                // The screenshot id is set only when a screenshot bitmap came with the offer.
                if (bitmap != null) session.screenshotId = FeedbackSupport.buildDeviceKey(service.deviceId, session);

                service.showOverlay(session, fareResult);
                // Busy is cleared right after the overlay shows, before the delayed follow-up, and
                // again in finally.
                service.busy = false;
                service.handler.postDelayed(
                        new ServiceAction(service, testVideoMode, fareResult, session, text, 0),
                        150
                );
                if (bitmap != null) {
                    // The flag is set before saving so that the catch below will not recycle a
                    // bitmap the save now owns.
                    handled.set(true);
                    service.saveOfferScreenshot(bitmap, session, fareResult, text, "score_show", "ok");
                }
            } else {
                try {
                    JSONObject rejected = new JSONObject();
                    rejected.put("price", fareResult.priceRon);
                    rejected.put("minutes", fareResult.totalMin);
                    rejected.put("km", fareResult.totalKm);
                    rejected.put("lei_hour", fareResult.ronPerHour);
                    rejected.put("source", session.source);
                } catch (Exception ignored) {}
                if (bitmap != null) {
                    handled.set(true);
                    service.saveOfferScreenshot(bitmap, session, fareResult, text, "sanity_gate_blocked", "final_sanity_gate");
                }
            }
        } catch (Exception error) {
            if (bitmap != null) {
                try {
                    // The bitmap is recycled only when no save took it over and it is not already
                    // recycled.
                    if (!handled.get() && !bitmap.isRecycled()) bitmap.recycle();
                } catch (Exception ignored) {}
            }
            if (service.initialized) {
                // The error overlay is posted only once the service reports it is initialized.
                service.handler.post(new DelayedAction(service, 1));
            }
        } finally {
            service.busy = false;
        }
    }
}
