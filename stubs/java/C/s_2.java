/* STAND-IN for a renamed library internal used only by FeedbackSupport: text-view helpers (first baseline, metrics params, a locale's digit strings) */
package C;

import android.text.PrecomputedText;
import android.widget.TextView;

public final class s_2 {
    public static void d(TextView textView, int firstBaselineToTopHeight) { textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight); }
    public static PrecomputedText.Params c(TextView textView) { return textView.getTextMetricsParams(); }
    public static String[] b(android.icu.text.DecimalFormatSymbols symbols) { return symbols.getDigitStrings(); }
}
