/*
 * A Paint whose flag bits are passed straight to the Paint constructor.
 */
package app.capture;

public final class FlaggedPaint extends android.graphics.Paint {
    public FlaggedPaint(int flags) { super(flags); }
}
