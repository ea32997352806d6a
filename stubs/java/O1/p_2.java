/* STAND-IN for a renamed library internal used only by FeedbackSupport: a completed-with-failure result */
package O1;

public final class p_2 {
    public final Throwable a;
    public final boolean handled;
    public p_2(Throwable a, boolean handled) { this.a = a; this.handled = handled; }
}
