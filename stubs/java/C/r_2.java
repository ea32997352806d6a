/* STAND-IN for a renamed library internal used only by FeedbackSupport: a locale's number symbols */
package C;

public final class r_2 {
    public static android.icu.text.DecimalFormatSymbols a(java.util.Locale locale) { return android.icu.text.DecimalFormatSymbols.getInstance(locale); }
}
