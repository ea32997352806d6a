/* STAND-IN for a renamed library internal used only by FeedbackSupport: string building and argument checks */
package I1;

public final class i_2 {
    /** b + a + c, as the separator, item and text so far. */
    public static String p(String separator, String item, StringBuilder text) { return text.append(separator).append(item).toString(); }
    public static String n(int value, String prefix, String suffix) { return prefix + value + suffix; }
    /** A zero value stands for null. */
    public static void t(int value, String name) { if (value == 0) throw new NullPointerException(name); }
}
