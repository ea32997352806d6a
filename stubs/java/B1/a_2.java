/* STAND-IN for a renamed library internal used only by FeedbackSupport: the suspended marker */
package B1;

public enum a_2 {
    COROUTINE_SUSPENDED
}
