/*
 * Switch listener for two settings toggles. Mode 0 stores the lite card preference, shows a status
 * line and pushes a live settings event named after the new state. Any other mode controls the OCR
 * video test mode. Turning it off is saved and reported at once, but turning it on only opens a
 * confirmation dialog.
 */
package app.capture;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.Toast;

import online.obletro.lite.MainActivity;
import online.obletro.lite.ObleTroDeviceReporter;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;

    public SettingsToggleListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                mainActivity.prefs.edit().putBoolean("overlay_lite_card", isChecked).apply();
                mainActivity.setStatus(isChecked ? "Card Lite activ. Se aplică la următoarea ofertă." : "Card normal activ. Se aplică la următoarea ofertă.");
                mainActivity.pushLiveSettings(isChecked ? "lite_card_on" : "lite_card_off");
                return;
            default:
                // Switching off needs no confirmation, and the saved flag, the device report and
                // the toast all happen right away.
                if (!isChecked) {
                    mainActivity.prefs.edit().putBoolean("ocr_video_test_mode", false).apply();
                    ObleTroDeviceReporter.report(mainActivity, "ocr_video_test_mode_off");
                    Toast.makeText(mainActivity, "Testul OCR din video este OPRIT.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Nothing is saved here when switching on. The confirm button goes to
                // DialogActionListener mode 0. The cancel button goes to mode 6 with the switch
                // itself. A dialog cancelled by back or an outside tap goes to
                // UncheckOnCancelListener.
                new AlertDialog.Builder(mainActivity).setTitle("Activezi modul TEST OCR?").setMessage("Folosește acest mod numai pentru filmulețe sau capturi cu oferte. ObleTro va scana și când Galerie/Photos este în prim-plan, dar nu va trimite ofertele de test în HeatMap sau statistici.").setPositiveButton("ACTIVEAZĂ", new DialogActionListener(mainActivity, 0)).setNegativeButton("ANULEAZĂ", new DialogActionListener(compoundButton, 6)).setOnCancelListener(new UncheckOnCancelListener(compoundButton)).show();
                return;
        }
    }
}
