/* STAND-IN for a library internal used only by FeedbackSupport: an app text view */
package stubs.feedback;

public class AppCompatTextView extends android.widget.TextView {
    public AppCompatTextView(android.content.Context context) { super(context); }
}
