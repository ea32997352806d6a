package app.capture;

import android.graphics.Bitmap;

import online.obletro.lite.ObleTroCaptureService;
import online.obletro.lite.ObleTroHybridAccessibilityService;

/**
 * The capture service's own OCR job. Kind 10 runs a burst's OCR passes on the worker. Kind 11 is
 * the Bolt retry posted 1250 ms after an OCR read, and the bitmap moves with the job.
 */
public final class OcrTask implements Runnable {
    private final ObleTroCaptureService service;
    private final Bitmap bitmap;
    private final Object extra;
    private final int kind;

    public OcrTask(ObleTroCaptureService service, Bitmap bitmap, Object extra, int kind) {
        this.service = service;
        this.bitmap = bitmap;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10: {
                service.runOcrPasses((PendingFrame) extra, bitmap);
                break;
            }
            default: {
                // Accessibility text that arrived during the wait wins. Otherwise the buffered OCR
                // text is processed as the Bolt fallback, not handed to handleOcrResult again.
                String accessText = ObleTroHybridAccessibilityService.getRecentBoltText(3200L);
                if (accessText.length() > 0 && ObleTroCaptureService.looksLikeOffer(accessText)) {
                    service.processOfferText(accessText, bitmap, "accessibility_bolt");
                } else {
                    service.processOfferText((String) extra, bitmap, "ocr_bolt_fallback");
                }
                break;
            }
        }
    }
}
