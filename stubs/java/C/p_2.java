/* STAND-IN for a renamed library internal used only by FeedbackSupport: text-view locale, layout direction and text direction */
package C;

import android.widget.TextView;

public final class p_2 {
    public static java.util.Locale d(TextView textView) { return textView.getTextLocale(); }
    public static int b(TextView textView) { return textView.getLayoutDirection(); }
    public static int c(TextView textView) { return textView.getTextDirection(); }
}
