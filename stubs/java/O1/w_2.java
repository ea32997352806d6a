/* STAND-IN for a renamed library internal used only by FeedbackSupport: a start mode */
package O1;

public enum w_2 {
    DEFAULT
}
