/*
 * Long-click handler for one dock entry that shows a short toast made from the entry's label and a
 * fixed phrase.
 */
package app.capture;

import android.view.View;
import android.widget.Toast;

import online.obletro.lite.ObleTroQuickDockService;

public final class DockLongClickListener implements View.OnLongClickListener {
    public final ObleTroQuickDockService service;
    public final DockApp entry;

    public DockLongClickListener(ObleTroQuickDockService service, DockApp entry) {
        this.service = service;
        this.entry = entry;
    }

    @Override
    public final boolean onLongClick(View view) {
        ObleTroQuickDockService service = this.service;
        DockApp dockApp = this.entry;
        // Only a message is shown; nothing is removed here.
        Toast.makeText(service, new StringBuilder().append(dockApp.label).append(" · scoți aplicația din ecranul Quick Dock").toString(), Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so Android does not also deliver an ordinary
        // click for the same gesture.
        return true;
    }
}
