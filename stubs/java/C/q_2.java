/* STAND-IN for a renamed library internal used only by FeedbackSupport: text-view break strategy and hyphenation frequency */
package C;

import android.widget.TextView;

public final class q_2 {
    public static int a(TextView textView) { return textView.getBreakStrategy(); }
    public static int d(TextView textView) { return textView.getHyphenationFrequency(); }
}
