/* STAND-IN for a renamed library internal used only by FeedbackSupport: text ranges (starts and ends) */
package q0;

public final class f_2 {
    public final Object ranges;
    public f_2(Object ranges) { this.ranges = ranges; }
}
