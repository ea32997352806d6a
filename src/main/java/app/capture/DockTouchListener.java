/*
 * Handles touches for one of two hosts chosen by mode. In mode 0 it animates a pressed look on a
 * MainActivity view and always returns false. Otherwise it moves the ObleTroQuickDockService
 * floating bar, keeping the drag state in the service's own fields, so a down must come before the
 * moves. Down records the raw touch point and the window's starting x and y. Move turns the offset
 * into new window coordinates once it passes a 4 dp threshold. Up or cancel calls placeDock(true)
 * and clears dragging. Down, move, up and cancel return true on this path, and other actions
 * return false.
 */
package app.capture;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

import online.obletro.lite.MainActivity;
import online.obletro.lite.ObleTroQuickDockService;

/**
 * Mode picks the context type: 0 needs a MainActivity, any other value needs a
 * ObleTroQuickDockService, or the cast throws ClassCastException.
 */
public final class DockTouchListener implements android.view.View.OnTouchListener {

    // 0: press feedback on MainActivity; otherwise drag handling for the quick dock
    public final int mode;


    /**
     * Held as a ContextWrapper and cast on each event, so a wrong host type fails only when the
     * first touch arrives, not at construction.
     */
    public final android.content.ContextWrapper context;

    public DockTouchListener(android.content.ContextWrapper context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
        android.content.ContextWrapper contextWrapper = this.context;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) contextWrapper;
                // getClass() is called only for its side effect: a null context throws
                // NullPointerException here rather than later.
                mainActivity.getClass();
                // On down, press the view 3 dp lower and slightly smaller. Returning
                // false lets normal click handling still get the events.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    view.animate().translationY(mainActivity.dp(3)).scaleX(0.985f).scaleY(0.985f).setDuration(70).start();
                    return false;
                } else if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                }
                // Reached only on up or cancel, so the view always springs back even when
                // a press is abandoned.
                view.animate().translationY(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(95).start();
                return false;
            default:
                ObleTroQuickDockService obleTroQuickDockService = (ObleTroQuickDockService) contextWrapper;
                obleTroQuickDockService.getClass();
                // The masked action is compared, so pointer index bits do not hide down, up, move
                // or cancel.
                int actionMasked = motionEvent.getActionMasked();
                if (actionMasked == MotionEvent.ACTION_DOWN) {
                    // A new gesture starts undragged, and dragging turns on only once movement
                    // passes the slop check below.
                    obleTroQuickDockService.dragging = false;
                    obleTroQuickDockService.downX = motionEvent.getRawX();
                    obleTroQuickDockService.downY = motionEvent.getRawY();
                    android.view.WindowManager.LayoutParams layoutParams = obleTroQuickDockService.windowParams;
                    if (layoutParams == null) {
                        // windowParams must be set before the first touch, or this throws
                        // UninitializedPropertyAccessException and the trailing throw null is
                        // never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("windowParams");
                        throw null;
                    }
                    // Base window position for the whole gesture, and each move adds its raw
                    // offset to these values.
                    obleTroQuickDockService.lastX = layoutParams.x;
                    obleTroQuickDockService.lastY = layoutParams.y;
                } else if (actionMasked != MotionEvent.ACTION_UP) {
                    if (actionMasked != MotionEvent.ACTION_MOVE) {
                        if (actionMasked != MotionEvent.ACTION_CANCEL) {
                            return false;
                        }
                        // Cancel ends the gesture the same way as up, so an interrupted drag still
                        // ends with placeDock(true) and dragging cleared.
                        obleTroQuickDockService.placeDock(true);
                        obleTroQuickDockService.dragging = false;
                        return true;
                    }
                    float dx = motionEvent.getRawX() - obleTroQuickDockService.downX;
                    float dy = motionEvent.getRawY() - obleTroQuickDockService.downY;
                    // Movement in either axis beyond dp(4) starts the drag. If dp(4) is 8 px, dx
                    // of 9 starts it and 7 does not, so jitter during a tap leaves the window
                    // still.
                    if (!obleTroQuickDockService.dragging && (Math.abs(dx) > obleTroQuickDockService.dp(4) || Math.abs(dy) > obleTroQuickDockService.dp(4))) {
                        obleTroQuickDockService.dragging = true;
                    }
                    if (!obleTroQuickDockService.dragging) {
                        // Below the slop the event is still consumed, but the window does not
                        // move.
                        return true;
                    }
                    android.view.WindowManager.LayoutParams dragParams = obleTroQuickDockService.windowParams;
                    if (dragParams == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("windowParams");
                        throw null;
                    }
                    // Offset from the down position, not the last move, so skipped updates cause
                    // no drift; lastX 100 with dx 30.7 gives x 130.
                    dragParams.x = obleTroQuickDockService.lastX + ((int) dx);
                    dragParams.y = obleTroQuickDockService.lastY + ((int) dy);
                    // The params already hold the newest position before the throttle check, so a
                    // skipped update loses nothing and the next one that passes applies it.
                    long currentTimeMillis = System.currentTimeMillis();
                    // Throttle layout updates to roughly one per frame
                    if (currentTimeMillis - obleTroQuickDockService.lastTouchTime < 16) {
                        return true;
                    }
                    obleTroQuickDockService.lastTouchTime = currentTimeMillis;
                    // Any Throwable here is caught, including the uninitialized-property errors
                    // for windowManager and bar, so a failed update only drops this frame and the
                    // event still counts as handled.
                    try {
                        android.view.ViewManager windowManager = obleTroQuickDockService.windowManager;
                        if (windowManager == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("windowManager");
                            throw null;
                        }
                        android.widget.LinearLayout linearLayout = obleTroQuickDockService.bar;
                        if (linearLayout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("bar");
                            throw null;
                        }
                        android.view.WindowManager.LayoutParams currentParams = obleTroQuickDockService.windowParams;
                        if (currentParams != null) {
                            windowManager.updateViewLayout(linearLayout, currentParams);
                            return true;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("windowParams");
                        throw null;
                    } catch (Throwable ignored) {
                        return true;
                    }
                } else {
                    // Up runs placeDock(true) whether or not the finger moved past the slop, then
                    // clears dragging for the next down.
                    obleTroQuickDockService.placeDock(true);
                    obleTroQuickDockService.dragging = false;
                }
                // Reached after a down, and returning true there is what makes the later move and
                // up events reach this listener.
                return true;
        }
    }
}
