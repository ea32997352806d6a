/* STAND-IN for a renamed library internal used only by FeedbackSupport: a coroutine context */
package A1;

public interface i_2 {
}
