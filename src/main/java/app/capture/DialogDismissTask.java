/*
 * Runnable posted once the permission check dialog has finished, closing that dialog and sending
 * the activity down one of two paths chosen by mode. Mode 0 saves settings and starts license
 * validation. Every other mode opens the permissions screen.
 */
package app.capture;

import android.app.AlertDialog;

import online.obletro.lite.MainActivity;

public final class DialogDismissTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissTask(MainActivity mainActivity, AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void run() {
        AlertDialog alertDialog = this.dialog;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                // PermissionRevealTask posts mode 0 when all permissions are granted. The
                // isShowing check skips dismiss when the dialog is already gone, but the follow-up
                // steps still run.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                mainActivity.saveSettings();
                mainActivity.validateLicense(true, false);
                return;
            default:
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                mainActivity.showPermissionsScreen();
                return;
        }
    }
}
