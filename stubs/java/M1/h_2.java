/* STAND-IN for a renamed library internal used only by FeedbackSupport: the groups of a match */
package M1;

public final class h_2 {
    public final java.util.regex.Matcher matcher;
    public h_2(java.util.regex.Matcher matcher) { this.matcher = matcher; }
    public e_2 b(int index) { String g = matcher.group(index); return g == null ? null : new e_2(g); }
}
