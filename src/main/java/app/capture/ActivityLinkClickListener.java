/*
 * Turns a button tap into one activity call chosen by an action code fixed at construction. Codes
 * 0 and 1 pass the stored text to the activity's copy method, each under its own label. Any other
 * code parses the text as a URI and opens it with a view intent.
 */
package app.capture;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import online.obletro.lite.MainActivity;

public final class ActivityLinkClickListener implements View.OnClickListener {

    /**
     * 0 and 1 select the two copy labels; every other value means "open as link".
     */
    public final int action;
    public final MainActivity activity;
    public final String link;

    public ActivityLinkClickListener(MainActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.link = text;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        String text = this.link;
        switch (this.action) {
            case 0:
                activity.copyReferralCode("Cod referral", text);
                return;
            case 1:
                activity.copyReferralCode("Email cont", text);
                return;
            default:
                // If parsing fails or no app can handle the link, the exception is caught here and
                // a status message is shown instead of the exception propagating.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
                    return;
                } catch (Exception ignored) {
                    activity.setStatus("Nu pot deschide pagina de reînnoire.");
                    return;
                }
        }
    }
}
