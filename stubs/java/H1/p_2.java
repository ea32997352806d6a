/* STAND-IN for a renamed library internal used only by FeedbackSupport: a two-argument function */
package H1;

public interface p_2 {
    Object e(Object a, Object b);
}
