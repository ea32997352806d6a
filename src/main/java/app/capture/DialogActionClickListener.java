/*
 * Handles taps on dialog buttons, and the action code decides what the two untyped fields hold.
 * Code 0 shares an invite link. Code 1 adds an app package to a quick-dock list capped at six. Any
 * other code dismisses the dialog and asks the activity to fix a named permission. Each case casts
 * the fields to its own types, so callers must pass the types that case expects.
 */
package app.capture;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import online.obletro.lite.MainActivity;

import org.json.JSONObject;

import strings.TextOps;
import util.StringUtil;

public final class DialogActionClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;
    public final Object dialog;
    public final Object data;

    /**
     * This three-argument form always selects the permission branch: text is the permission name,
     * and the dialog is dismissed before the fix runs.
     */
    public DialogActionClickListener(MainActivity activity, Dialog dialog, String text) {
        this.action = 2;
        this.activity = activity;
        this.dialog = dialog;
        this.data = text;
    }

    /**
     * For action 0, data is an optional custom link and dialog is the referral code string. For
     * action 1, data is an AppChoice and dialog is the Dialog to close.
     */
    public DialogActionClickListener(MainActivity activity, Object data, Object dialog, int type) {
        this.action = type;
        this.activity = activity;
        this.data = data;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Object data = this.data;
        Object dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                String customLink = (String) data;
                // A null or blank custom link falls back to a link built from the referral code.
                // The code is URI-encoded so spaces or '&' cannot break the query; for example,
                // "AB 12" becomes "AB%2012".
                String link = (customLink == null || customLink.trim().isEmpty())
                        ? "https://trippilot.example/?ref=" + Uri.encode((String) dialog)
                        : customLink.trim();
                String message = StringUtil.concat("Încearcă TripPilot pentru Android. Folosește invitația mea: ", link);
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    activity.startActivity(Intent.createChooser(intent, "Distribuie invitația TripPilot"));
                    return;
                } catch (Throwable ignored) {
                    activity.copyReferralCode("Link referral", link);
                    return;
                }
            case 1:
                // FLAG_IGNORE_VIEW_SETTING makes the haptic tick fire even when the view has
                // haptic feedback turned off.
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                AppChoice appChoice = (AppChoice) data;
                String packageName = appChoice.packageName;
                String label = appChoice.label;
                String trimmedPackage = TextOps.trimmed(packageName).toString();
                if (trimmedPackage.length() == 0) {
                    Toast.makeText(activity, "Ai ajuns la maximum 6 aplicații.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The loaded list is copied, and stored state changes only through
                // saveSelectedPackages.
                List<String> selectedPackages = QuickDockPrefs.loadSelectedPackages(activity);
                ArrayList packages = new ArrayList(selectedPackages);
                // A package already in the list is neither added twice nor size-checked. With six
                // apps stored, a new seventh stops at the toast, but picking one of the six again
                // still refreshes the dock and closes the dialog.
                if (!packages.contains(trimmedPackage)) {
                    if (packages.size() >= 6) {
                        Toast.makeText(activity, "Ai ajuns la maximum 6 aplicații.", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        packages.add(trimmedPackage);
                        QuickDockPrefs.saveSelectedPackages(activity, packages);
                    }
                }
                // Runs after saving, so the refresh sees the updated list.
                activity.refreshQuickDockService();
                try {
                    new JSONObject().put("app_package", packageName).put("app_label", label);
                } catch (Throwable ignored) {
                }
                Toast.makeText(activity, label + " a fost adăugată.", Toast.LENGTH_SHORT).show();
                ((Dialog) dialog).dismiss();
                activity.showToolsScreen();
                return;
            default:
                ((Dialog) dialog).dismiss();
                activity.fixMissingPermission((String) data);
                return;
        }
    }
}
