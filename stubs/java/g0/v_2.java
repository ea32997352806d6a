/* STAND-IN for a renamed library internal used only by FeedbackSupport: a shared logger */
package g0;

public final class v_2 {
    private static final v_2 INSTANCE = new v_2();
    public static v_2 c() { return INSTANCE; }
}
