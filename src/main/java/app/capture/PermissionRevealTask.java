/*
 * Reveals one row of the permission check dialog. It reads the result at its index, writes a check
 * or cross line with the title and detail, and colors that line green or red. Tasks for the
 * different indexes share the same arrays. Only the task for the last row also writes the summary
 * into statusView. That task then uses the handler to schedule a DialogDismissTask, which either
 * continues startup or opens the permissions screen.
 */
package app.capture;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.widget.TextView;

import online.obletro.lite.MainActivity;

public final class PermissionRevealTask implements Runnable {
    public final MainActivity activity;
    /**
     * Supplied by the caller rather than derived from results here, and it alone decides which
     * summary is shown.
     */
    public final boolean allGranted;
    public final TextView statusView;
    public final AlertDialog dialog;
    public final Handler handler;
    public final int index;
    public final boolean[] results;
    public final String[] titles;
    public final String[] details;
    public final TextView[] rows;

    public PermissionRevealTask(MainActivity activity, boolean[] results, int index, TextView[] rows, String[] titles, String[] details, boolean allGranted, TextView statusView, Handler handler, AlertDialog dialog) {
        this.activity = activity;
        this.results = results;
        this.index = index;
        this.rows = rows;
        this.titles = titles;
        this.details = details;
        this.allGranted = allGranted;
        this.statusView = statusView;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // results, titles and details must each have an entry at index. rows.length decides which
        // index counts as the last one.
        boolean granted = this.results[this.index];
        this.rows[this.index].setText((granted ? "✓" : "✕") + "   " + this.titles[this.index] + "\n      " + this.details[this.index]);
        this.rows[this.index].setTextColor(granted ? Color.rgb(75, 237, 139) : Color.rgb(255, 113, 128));
        // After the last row is revealed, show the overall result and move on
        if (this.index == this.rows.length - 1) {
            if (allGranted) {
                statusView.setText("✓ Totul este OK. ObleTro pornește automat...");
                statusView.setTextColor(Color.rgb(75, 237, 139));
                statusView.setBackground(activity.makeRoundedBackground(Color.rgb(8, 66, 40), 14, activity.colorAccent, 1));
                // The success path waits 650 ms before moving on and the failure path waits 850
                // ms, so the missing-permissions summary stays visible a little longer.
                handler.postDelayed(new DialogDismissTask(activity, dialog, 0), 650L);
            } else {
                statusView.setText("✕ Lipsesc permisiuni. Te redirecționăm la rezolvare...");
                statusView.setTextColor(Color.rgb(255, 145, 154));
                statusView.setBackground(activity.makeRoundedBackground(Color.rgb(83, 29, 36), 14, activity.colorDanger, 1));
                handler.postDelayed(new DialogDismissTask(activity, dialog, 1), 850L);
            }
        }
    }
}
