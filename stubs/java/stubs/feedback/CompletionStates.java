/* STAND-IN for a library internal used only by FeedbackSupport: the no-completion marker and result unboxing */
package stubs.feedback;

/**
 * Here unboxState returns every state unchanged, boxes included.
 */
public final class CompletionStates {
    public static final Object COMPLETING_WAITING_CHILDREN = new Object();
    /** Unwraps an incomplete-state box; other values pass as they are. */
    public static Object unboxState(Object state) { return state; }
}
