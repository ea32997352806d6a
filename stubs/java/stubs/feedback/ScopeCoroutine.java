/* STAND-IN for a library internal used only by FeedbackSupport: a coroutine scope that takes results */
package stubs.feedback;

public class ScopeCoroutine {
    public Object state;
    public void makeCompleting(Object result) { state = result; }
    public Object makeCompletingOnce(Object result) { state = result; return result; }
    public void afterCompletionUndispatched() {}
}
