/* STAND-IN for a library internal used only by FeedbackSupport: a failure carried through a dispatcher */
package stubs.feedback;

public class DispatchException extends RuntimeException {
    public final Throwable failure;
    public DispatchException(Throwable failure) { super(failure); this.failure = failure; }
}
