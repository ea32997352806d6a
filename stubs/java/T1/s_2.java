/* STAND-IN for a renamed library internal used only by FeedbackSupport: a coroutine scope that takes results */
package T1;

public class s_2 {
    public Object state;
    public void O(Object result) { state = result; }
    public Object P(Object result) { state = result; return result; }
    public void d0() {}
}
