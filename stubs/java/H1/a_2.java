/* STAND-IN for a renamed library internal used only by FeedbackSupport: a no-argument function */
package H1;

public interface a_2 {
    Object invoke();
}
