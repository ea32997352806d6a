/*
 * Keeps a floating bar of app shortcuts over other apps for as long as the service runs.
 * onStartCommand picks the path from the intent's action: stop, move the bar back to its default
 * place, or tear the bar down and rebuild it through attach. attach reads the orientation, the
 * entries and the saved place from the obletro_quick_dock preferences. The attached flag guards
 * every window call, so attach and detach pair up and a repeated detach does nothing. placeDock is
 * the one place that clamps the window to the screen and, when asked, writes the place back.
 */
package online.obletro.lite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import app.capture.DockApp;
import app.capture.DockClickListener;
import app.capture.DockLongClickListener;
import app.capture.DockServiceTask;
import app.capture.DockTouchListener;
import app.capture.QuickDockPrefs;

import overlay.OverlayPermission;

/**
 * Floating Quick Dock: a bar of app shortcuts drawn over other apps. Its state lives in the
 * "obletro_quick_dock" preferences (see QuickDockPrefs); the bar is dragged by its handle and its
 * place is kept there as dock_x_v2 / dock_y_v2 / position_set_v2.
 */
public class ObleTroQuickDockService extends Service {
    public static final int CODE_NONE = 0;
    /** True while a bar is on screen, or once MainActivity has sent the start that puts it up. */
    public static boolean barOnScreen = false;

    /**
     * Set only after addView succeeds and cleared by detach. Every path that touches bar or
     * windowParams checks it first, because both stay null until the first attach.
     */
    public boolean attached = false;
    public LinearLayout bar;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    /**
     * Drag bookkeeping kept as public fields on the service; no method in this class reads or
     * writes them.
     */
    public float downX;
    public float downY;
    public int lastX;
    public int lastY;
    public boolean dragging = false;
    public long lastTouchTime = 0L;
    /** Last accepted tap time per package. */
    public final LinkedHashMap<String, Long> lastTapAt = new LinkedHashMap<>();
    /** Launch intents per package. */
    public final LinkedHashMap<String, Intent> launchIntents = new LinkedHashMap<>();

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Cached once, so the bar is added, updated and removed through the same WindowManager.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    /**
     * STOP removes the bar and ends the service; RESET_POSITION moves the bar to its default place, or
     * ends a service that has no bar.
     * A start, a REFRESH or a restart with no intent (re)builds the bar from the preferences, or
     * stops when the dock is disabled or the overlay permission is missing.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent gives a null action, which matches neither string below and
        // falls through to a rebuild.
        String action = intent == null ? null : intent.getAction();
        if ("online.obletro.lite.quickdock.STOP".equals(action)) {
            // The window is removed before stopSelf; the detach in onDestroy then returns early
            // because attached is already false.
            detach();
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("online.obletro.lite.quickdock.RESET_POSITION".equals(action)) {
            if (attached) {
                // The defaults replace the current place, then placeDock(false) clamps the bar
                // without saving. dock_x_v2 and dock_y_v2 are left as they were, so a later
                // rebuild with position_set_v2 still restores the old place.
                windowParams.x = defaultX();
                windowParams.y = defaultY();
                placeDock(false);
                return START_STICKY;
            }
            // No bar to move: the service does not stay.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any earlier bar is removed first, so a REFRESH never leaves two windows; attach always
        // builds a new LinearLayout.
        detach();
        // Both checks run on every rebuild, so turning the dock off or revoking the permission
        // takes effect at the next start or REFRESH.
        if (!QuickDockPrefs.isDockEnabled(this) || !OverlayPermission.isGranted(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        attach();
        // START_STICKY lets the system recreate the killed service. The restart arrives with a
        // null intent and rebuilds the bar as above.
        return START_STICKY;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation can leave the bar off screen: bring it back and keep that place.
        if (attached) bar.post(new DockServiceTask(this, 1));
    }

    @Override
    public final void onDestroy() {
        detach();
        super.onDestroy();
    }

    public int dp(int v) {
        // Converts dp to pixels and rounds to the nearest pixel. With density 2.75, dp(6) is
        // 6*2.75+0.5 = 17.0, giving 17 px, and dp(1) is 3.25, giving 3 px.
        return (int) (((float) v) * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Keeps the whole bar inside the screen; with save, the place is stored for the next start.
     */
    public void placeDock(boolean save) {
        // Keeps the call a no-op before the first attach and after detach, when bar may be null or
        // no longer in the window.
        if (!attached) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Clamps into [0, screen size minus bar size]. On a 1080 px wide screen with a 300 px bar,
        // x = 900 becomes 780 and x = -20 becomes 0. If the bar is wider than the screen, the
        // upper bound is negative and max puts the bar at 0.
        windowParams.x = Math.max(0, Math.min(windowParams.x, metrics.widthPixels - bar.getWidth()));
        windowParams.y = Math.max(0, Math.min(windowParams.y, metrics.heightPixels - bar.getHeight()));
        try {
            // updateViewLayout throws if the view has left the window manager. That failure is
            // swallowed, and the clamped values are still saved below.
            windowManager.updateViewLayout(bar, windowParams);
        } catch (Throwable ignored) {
        }
        // position_set_v2 is what makes attach prefer the stored coordinates over the defaults.
        if (save) {
            getSharedPreferences("obletro_quick_dock", MODE_PRIVATE).edit()
                    .putInt("dock_x_v2", windowParams.x)
                    .putInt("dock_y_v2", windowParams.y)
                    .putBoolean("position_set_v2", true)
                    .apply();
        }
    }

    private void attach() {
        SharedPreferences prefs = getSharedPreferences("obletro_quick_dock", MODE_PRIVATE);
        // dock_vertical picks both the bar's orientation and the handle's glyph.
        boolean vertical = prefs.getBoolean("dock_vertical", false);
        bar = new LinearLayout(this);
        bar.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(225, 12, 16, 24));
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), Color.rgb(48, 58, 74));
        bar.setBackground(background);

        // The handle moves the bar; the items only launch.
        TextView handle = new TextView(this);
        handle.setText(vertical ? "⋯" : "⋮");
        handle.setTextColor(Color.rgb(150, 160, 176));
        handle.setTextSize(20);
        handle.setGravity(Gravity.CENTER);
        handle.setPadding(dp(6), dp(4), dp(6), dp(4));
        handle.setOnTouchListener(new DockTouchListener(this, 1));
        bar.addView(handle);

        // Every element must be a DockApp. Any other type throws at the cast before the window is
        // added.
        for (Object entry : QuickDockPrefs.loadEntries(this)) {
            DockApp app = (DockApp) entry;
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(dp(4), dp(4), dp(4), dp(4));
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(appIcon(app.packageName));
            // Icons are a fixed 40x40 dp and labels a fixed 58 dp on one ellipsized line, so every
            // item has the same width whatever the label length.
            item.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView label = new TextView(this);
            label.setText(app.label);
            label.setTextColor(Color.WHITE);
            label.setTextSize(10);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(label, new LinearLayout.LayoutParams(dp(58), LinearLayout.LayoutParams.WRAP_CONTENT));
            item.setOnClickListener(new DockClickListener(this, app, 2));
            item.setOnLongClickListener(new DockLongClickListener(this, app));
            bar.addView(item);
        }

        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission checked in onStartCommand.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // TOP|START makes x and y offsets from the top-left corner, the frame that placeDock
        // clamps in.
        windowParams.gravity = Gravity.TOP | Gravity.START;
        // Without position_set_v2, any stored coordinates are ignored. The default is 12 dp from
        // the left and a third of the way down, for example y = 800 on a 2400 px tall screen.
        boolean placed = prefs.getBoolean("position_set_v2", false);
        windowParams.x = placed ? prefs.getInt("dock_x_v2", defaultX()) : defaultX();
        windowParams.y = placed ? prefs.getInt("dock_y_v2", defaultY()) : defaultY();
        try {
            windowManager.addView(bar, windowParams);
        } catch (Throwable ignored) {
            // If addView fails, attached stays false and barOnScreen keeps the false that detach
            // set. The service then runs with no bar, and a later RESET_POSITION stops it.
            return;
        }
        attached = true;
        barOnScreen = true;
        // Posted to the bar's queue, so it runs only after the view is in the window. Until
        // layout, getWidth and getHeight are 0.
        bar.post(new DockServiceTask(this, 0));
    }

    private void detach() {
        // Cleared even when nothing is attached, so a failed or skipped attach still reports no
        // bar.
        barOnScreen = false;
        if (!attached) return;
        attached = false;
        try {
            // attached is already false here, so a swallowed failure never leads to a second
            // removal attempt.
            windowManager.removeView(bar);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A package that is no longer installed gets a grey circle, so one missing app does not stop
     * the bar from being built.
     */
    private Drawable appIcon(String packageName) {
        try {
            return getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.OVAL);
            placeholder.setColor(Color.rgb(70, 82, 102));
            return placeholder;
        }
    }

    private int defaultX() {
        return dp(12);
    }

    private int defaultY() {
        // Recomputed on each call, so after a rotation the default follows the current screen
        // height.
        return getResources().getDisplayMetrics().heightPixels / 3;
    }
}
