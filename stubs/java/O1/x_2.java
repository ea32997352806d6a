/* STAND-IN for a renamed library internal used only by FeedbackSupport: the no-completion marker and result unboxing */
package O1;

public final class x_2 {
    public static final Object e = new Object();
    /** Unwraps an incomplete-state box; other values pass as they are. */
    public static Object t(Object state) { return state; }
}
