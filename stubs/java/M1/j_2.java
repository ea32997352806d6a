/* STAND-IN for a renamed library internal used only by FeedbackSupport: the last index of a text */
package M1;

public final class j_2 {
    public static int a0(CharSequence text) { return text.length() - 1; }
}
