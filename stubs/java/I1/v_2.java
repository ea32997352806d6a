/* STAND-IN for a renamed library internal used only by FeedbackSupport: a function-arity check */
package I1;

public final class v_2 {
    public static void a(int arity, Object function) { if (function == null) throw new ClassCastException("null cannot be a function of arity " + arity); }
}
