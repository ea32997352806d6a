/* STAND-IN for a renamed library internal used only by FeedbackSupport: one matched group's text */
package M1;

public final class e_2 {
    public final String a;
    public e_2(String a) { this.a = a; }
}
