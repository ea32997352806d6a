/* STAND-IN for a renamed library internal used only by FeedbackSupport: an unexpected-state error */
package O1;

public final class q_2 extends RuntimeException {
}
