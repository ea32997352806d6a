/* STAND-IN for a renamed library internal used only by FeedbackSupport: the ordinal of a 1-based enum constant */
package I;

public final class h_2 {
    public static int b(int value) { return value - 1; }
}
