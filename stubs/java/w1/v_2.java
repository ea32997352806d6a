/* STAND-IN for a renamed library internal used only by FeedbackSupport: a map capacity for an expected size */
package w1;

public final class v_2 {
    public static int I(int expectedSize) { return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f); }
}
