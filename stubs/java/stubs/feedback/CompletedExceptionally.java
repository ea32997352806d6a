/* STAND-IN for a library internal used only by FeedbackSupport: a completed-with-failure result */
package stubs.feedback;

public final class CompletedExceptionally {
    public final Throwable cause;
    public final boolean handled;
    public CompletedExceptionally(Throwable cause, boolean handled) { this.cause = cause; this.handled = handled; }
}
