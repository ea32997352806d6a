/*
 * Handles a dialog button press by action code. The target must be the MainActivity for codes 0 to
 * 5 and a CompoundButton otherwise. The codes turn on a test mode, open an update link, decline or
 * accept a screen-capture disclosure, log out, or accept an accessibility disclosure. The default
 * unchecks a switch, which matches what UncheckOnCancelListener does when the dialog is cancelled.
 */
package app.capture;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Toast;

import online.obletro.lite.MainActivity;
import online.obletro.lite.ObleTroDeviceReporter;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int action;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it, so one field can
     * hold either kind of target.
     */
    public final KeyEvent.Callback target;

    public DialogActionListener(KeyEvent.Callback callback, int action) {
        this.action = action;
        this.target = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        KeyEvent.Callback callback = this.target;
        switch (this.action) {
            case 0: {
                MainActivity activity = (MainActivity) callback;
                // apply writes to disk asynchronously, but later reads of the same preferences see
                // the flag at once.
                activity.prefs.edit().putBoolean("ocr_video_test_mode", true).apply();
                ObleTroDeviceReporter.report(activity, "ocr_video_test_mode_on");
                Toast.makeText(activity, "Test OCR din video ACTIV.", Toast.LENGTH_LONG).show();
                return;
            }
            case 1:
                ((MainActivity) callback).openUpdateLink();
                return;
            case 2: {
                MainActivity activity = (MainActivity) callback;
                // Declining clears only the in-memory flag; nothing is written to preferences.
                activity.disclosureAccepted = false;
                activity.setStatus("START anulat. Declarația de citire ecran nu a fost acceptată.");
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) callback;
                SharedPreferences sharedPreferences = activity.prefs;
                // Acceptance is saved only when preferences exist, but the capture flow starts
                // either way.
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean("screen_capture_disclosure_accepted_v242", true).apply();
                }
                activity.startCaptureFlow();
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) callback;
                // The license is cleared first, then the error screen is shown with a sign-out
                // message.
                activity.clearLicense(true);
                activity.showLicenseError("Te-ai deconectat din TripPilot.");
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) callback;
                SharedPreferences sharedPreferences = activity.prefs;
                // Same pattern as case 3, but for the accessibility disclosure, which is followed
                // by opening the system accessibility settings.
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean("accessibility_disclosure_accepted_v242", true).apply();
                }
                activity.openAccessibilitySettings();
                return;
            }
            default:
                ((CompoundButton) callback).setChecked(false);
                return;
        }
    }
}
