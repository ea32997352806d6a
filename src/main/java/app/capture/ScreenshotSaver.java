/*
 * Records the outcome of one offer screenshot and always recycles the bitmap it was given, so it
 * owns that bitmap from construction on. It builds a row of offer figures, using zeros when no
 * scored fare exists, and asks feedback support for an upload response. The response's ok flag and
 * error are stored on the session. Every failure in these steps is swallowed, and recycling runs
 * in finally regardless.
 */
package app.capture;

import android.graphics.Bitmap;

import online.obletro.lite.ObleTroCaptureService;

import org.json.JSONObject;

import app.feedback.FeedbackSupport;

public final class ScreenshotSaver implements Runnable {
    private final String eventSource;
    private final Bitmap bitmap;
    private final String screenshotId;
    private final ObleTroCaptureService service;
    private final CaptureStats session;
    private final ScoredOffer fare;
    private final String rawText;

    public ScreenshotSaver(ObleTroCaptureService service, CaptureStats session, ScoredOffer fare, String rawText, Bitmap bitmap, String screenshotId, String eventSource, String resultCode) {
        this.service = service;
        this.session = session;
        this.fare = fare;
        this.rawText = rawText;
        this.bitmap = bitmap;
        this.screenshotId = screenshotId;
        this.eventSource = eventSource;
    }

    @Override
    public final void run() {
        try {
            try {
                JSONObject row = new JSONObject();
                row.put("platform", session.platform);
                row.put("price_ron", fare == null ? 0.0 : fare.priceRon);
                row.put("total_min", fare == null ? 0.0 : fare.totalMin);
                row.put("total_km", fare == null ? 0.0 : fare.totalKm);
                row.put("ron_hour", fare == null ? 0.0 : fare.ronPerHour);
                row.put("parse_warning", session.parseWarning);
                // Raw text is capped at 12000 characters. A 15000-character text keeps its first
                // 12000, and null becomes empty.
                row.put("raw_text", rawText == null ? "" : rawText.substring(0, Math.min(12000, rawText.length())));

                // If the response lacks ok or error, these default to false and empty. Those
                // values become the session's screenshot upload flag and error.
                JSONObject resp = FeedbackSupport.diagnosticUploadDisabled();
                session.screenshotUploadOk = resp.optBoolean("ok", false);
                session.screenshotUploadError = resp.optString("error", "");

                JSONObject okLog = new JSONObject();
                okLog.put("screenshot_id", screenshotId);
                okLog.put("ok", resp.optBoolean("ok", false));
                okLog.put("error", resp.optString("error", ""));
                okLog.put("http_code", resp.optInt("http_code", 0));
                okLog.put("event_source", eventSource);
            } catch (Throwable ignored) {
            }

        } finally {
            try {
                // Checked first so that a bitmap already recycled elsewhere is not recycled twice.
                // Anything thrown here is ignored.
                if (!bitmap.isRecycled()) bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }
}
