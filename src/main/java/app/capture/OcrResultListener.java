/*
 * Handles one successful text recognition in a batch of bitmaps recognized for the same pending
 * frame. Each listener writes its result into its own slot of a shared array, frees its bitmap and
 * decrements a shared counter. The listener that brings the counter to zero hands the whole array
 * to the service.
 */
package app.capture;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

import java.util.concurrent.atomic.AtomicInteger;

import online.obletro.lite.ObleTroCaptureService;

public final class OcrResultListener implements OnSuccessListener {
    private final ObleTroCaptureService service;
    private final String[] texts;
    private final int index;
    private final Bitmap bitmap;
    private final AtomicInteger pending;
    private final PendingFrame job;

    public OcrResultListener(ObleTroCaptureService service, String[] texts, int index, Bitmap bitmap, AtomicInteger pending, PendingFrame job) {
        this.service = service;
        this.texts = texts;
        this.index = index;
        this.bitmap = bitmap;
        this.pending = pending;
        this.job = job;
    }

    @Override
    public final void onSuccess(Object visionText) {
        Bitmap bitmap = this.bitmap;
        Text text = (Text) visionText;
        // A null recognition result is stored as an empty string rather than null.
        texts[index] = text == null ? "" : text.getText();
        try {
            bitmap.recycle();
        } catch (Throwable _ignore) {
        }
        if (pending.decrementAndGet() == 0) service.collectOcrCandidates(job, texts);
    }
}
