/* STAND-IN for a renamed library internal used only by FeedbackSupport: a map builder */
package x1;

public final class c_2 {
    public static final c_2 e = new c_2();
    public int c;
    public boolean d;
    /** Fails once the builder has been finished. */
    public void f() { if (d) throw new UnsupportedOperationException(); }
}
