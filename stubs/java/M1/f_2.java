/* STAND-IN for a renamed library internal used only by FeedbackSupport: the group values of a match */
package M1;

public final class f_2 extends java.util.AbstractList<String> {
    public final B0.f_2 match;
    public f_2(B0.f_2 match) { this.match = match; }
    @Override public String get(int index) { String g = ((java.util.regex.Matcher) match.c).group(index); return g == null ? "" : g; }
    @Override public int size() { return ((java.util.regex.Matcher) match.c).groupCount() + 1; }
}
