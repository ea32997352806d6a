/* STAND-IN for a renamed library internal used only by FeedbackSupport: a named descriptor */
package J;

public final class d {
    public final String name;
    public d(String name) { this.name = name; }
}
