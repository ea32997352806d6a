/* STAND-IN for a library internal used only by FeedbackSupport: a start mode */
package stubs.feedback;

public enum CoroutineStart {
    DEFAULT
}
