/* STAND-IN for a renamed library internal used only by FeedbackSupport: a failure carried through a dispatcher */
package O1;

public class C_2 extends RuntimeException {
    public final Throwable b;
    public C_2(Throwable b) { super(b); this.b = b; }
}
