/* STAND-IN for a renamed library internal used only by FeedbackSupport: null checks */
package I1;

public final class j_2 {
    public static void e(Object value, String name) { if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name); }
    public static void d(Object value, String expression) { if (value == null) throw new NullPointerException(expression + " must not be null"); }
    public static void b(Object value) { if (value == null) throw new NullPointerException(); }
}
