package app.capture;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One captured frame and the OCR candidates gathered for it. It is also the burst's lock.
 */
public final class PendingFrame {
    public final int sequence;
    public Bitmap bitmap;
    public final String source;
    public int count;
    public boolean ready;
    public final ArrayList<ResultHolder> items = new ArrayList<>();

    public PendingFrame(int sequence, Bitmap bitmap, String source) {
        this.sequence = sequence;
        this.bitmap = bitmap;
        this.source = source;
    }
}
