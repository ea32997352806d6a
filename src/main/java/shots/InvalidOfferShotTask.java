/*
 * Builds a diagnostic JSON row about a captured frame and then frees that frame's bitmap. The
 * constructor only stores references; run does all the work, on whichever thread executes it. The
 * row records the device id, the reason, the read source, the bitmap's size, the read text and the
 * reply of the upload step.
 */
package shots;

import android.graphics.Bitmap;

import app.feedback.FeedbackSupport;
import online.obletro.lite.ObleTroCaptureService;

import org.json.JSONObject;

/**
 * ScreenshotSaver's twin for a frame that looked like an offer but did not parse. It owns the
 * bitmap and recycles it on every path.
 */
public final class InvalidOfferShotTask implements Runnable {
    private final ObleTroCaptureService service;
    private final String reason;
    private final String text;
    private final Bitmap bitmap;
    private final String source;

    public InvalidOfferShotTask(ObleTroCaptureService service, String reason, String text, Bitmap bitmap, String source) {
        this.service = service;
        this.reason = reason;
        this.text = text;
        this.bitmap = bitmap;
        this.source = source;
    }

    @Override
    public final void run() {
        try {
            JSONObject row = new JSONObject();
            row.put("device_id", service.deviceId);
            row.put("reason", reason);
            row.put("read_source", source);
            row.put("width", bitmap.getWidth());
            row.put("height", bitmap.getHeight());
            // Caps the text at 12000 characters: a 15000-character read keeps its first 12000, a
            // 500-character read is kept whole, and null becomes an empty string.
            row.put("raw_text", text == null ? "" : text.substring(0, Math.min(12000, text.length())));
            // Diagnostic uploads are disabled, so the record stays on the device.
            JSONObject resp = FeedbackSupport.diagnosticUploadDisabled();
            row.put("upload_ok", resp.optBoolean("ok", false));
            row.put("upload_error", resp.optString("error", ""));
        } catch (Throwable ignored) {
        } finally {
            try {
                // The isRecycled check makes an earlier recycle harmless. No one may use the
                // bitmap once run has started.
                if (!bitmap.isRecycled()) bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }
}
