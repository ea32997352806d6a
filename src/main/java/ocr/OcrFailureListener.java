package ocr;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.atomic.AtomicInteger;

import app.capture.PendingFrame;
import online.obletro.lite.ObleTroCaptureService;

/**
 * The failure twin of OcrResultListener. Its slot keeps the empty text, and the call that brings
 * the counter to zero hands the texts on.
 */
public final class OcrFailureListener implements OnFailureListener {
    private final ObleTroCaptureService service;
    private final Bitmap bitmap;
    private final AtomicInteger pending;
    private final PendingFrame job;
    private final String[] texts;

    public OcrFailureListener(ObleTroCaptureService service, Bitmap bitmap, AtomicInteger pending, PendingFrame job, String[] texts) {
        this.service = service;
        this.bitmap = bitmap;
        this.pending = pending;
        this.job = job;
        this.texts = texts;
    }

    @Override
    public final void onFailure(Exception error) {
        try {
            bitmap.recycle();
        } catch (Throwable ignored) {
        }
        if (pending.decrementAndGet() == 0) service.collectOcrCandidates(job, texts);
    }
}
