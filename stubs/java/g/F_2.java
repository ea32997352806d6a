/* STAND-IN for a renamed library internal used only by FeedbackSupport: an app text view */
package g;

public class F_2 extends android.widget.TextView {
    public F_2(android.content.Context context) { super(context); }
}
