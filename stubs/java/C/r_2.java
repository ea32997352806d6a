/* STAND-IN for a renamed library internal used only by FeedbackSupport: maps a locale-like value to its language tags */
package C;

public final class r_2 {
    public static java.util.Locale a(java.util.Locale locale) { return locale; }
}
