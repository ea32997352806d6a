/*
 * Unchecks the given switch when its dialog is cancelled, by back press or an outside tap, so
 * backing out leaves the option off.
 */
package app.capture;

import android.content.DialogInterface;
import android.widget.CompoundButton;

public final class UncheckOnCancelListener implements DialogInterface.OnCancelListener {

    public final CompoundButton checkBox;

    public UncheckOnCancelListener(CompoundButton compoundButton) {
        this.checkBox = compoundButton;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.checkBox.setChecked(false);
    }
}
