/*
 * Show listener that restyles an alert dialog once its window exists. It makes the window
 * background transparent and sets the width from the screen size, while the height follows the
 * content. The activity is held only to read display metrics and to convert dp values.
 */
package app.capture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import online.obletro.lite.MainActivity;

public final class DialogSizer implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogSizer(MainActivity mainActivity, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        Dialog dialog = this.dialog;
        // getWindow() can be null, and then the dialog keeps its default look. Example: a 1080 px
        // wide screen where dp scales by 3 gives min(1080 − 72, 1320) = 1008 px.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Screen width minus a margin, capped at 440dp
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(24), activity.dp(440));
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
