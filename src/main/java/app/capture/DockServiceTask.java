/*
 * Runnable that positions the dock service's floating bar window. Mode 0 resets the window's width
 * and height to wrap content. It then posts mode 2 on the bar 60 ms later, so placement runs after
 * the new layout pass. Mode 1 calls placeDock(true) and mode 2 calls placeDock(false).
 */
package app.capture;

import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import online.obletro.lite.ObleTroQuickDockService;

/** Mode 0 re-measures the dock bar and then places it; modes 1 and 2 place it directly. */
public final class DockServiceTask implements Runnable {
    public final int mode;
    public final ObleTroQuickDockService service;

    public DockServiceTask(ObleTroQuickDockService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        ObleTroQuickDockService service = this.service;
        switch (mode) {
            case 0:
                // Only an attached bar has a window to update. When the bar is detached, the task
                // does nothing and posts no follow-up.
                if (service.attached) {
                    WindowManager.LayoutParams params = service.windowParams;
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    // Any failure from updateViewLayout is swallowed, and the delayed placement is
                    // still scheduled.
                    try {
                        WindowManager wm = service.windowManager;
                        LinearLayout bar = service.bar;
                        wm.updateViewLayout(bar, params);
                    } catch (Throwable unused) {
                    }
                    View v = service.bar;
                    v.postDelayed(new DockServiceTask(service, 2), 60L);
                }
                return;
            case 1:
                service.placeDock(true);
                return;
            default:
                service.placeDock(false);
                return;
        }
    }
}
