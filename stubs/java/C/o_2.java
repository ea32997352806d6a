/* STAND-IN for a renamed library internal used only by FeedbackSupport: whether a text view includes font padding */
package C;

public final class o_2 {
    public static boolean a(android.widget.TextView textView) { return textView.getIncludeFontPadding(); }
}
