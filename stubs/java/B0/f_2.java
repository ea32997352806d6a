/* STAND-IN for a renamed library internal used only by FeedbackSupport: a regex match result */
package B0;

public final class f_2 {
    /** Cached group values (an M1.f_2), the matcher, and its groups (an M1.h_2). */
    public Object e;
    public final Object c;
    public final Object d;
    public f_2(java.util.regex.Matcher matcher) { this.c = matcher; this.d = new M1.h_2(matcher); }
}
