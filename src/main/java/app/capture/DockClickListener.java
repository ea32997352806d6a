/*
 * Handles taps for three callers, picked by mode: removing an app from the saved quick-dock
 * selection and returning to the tools screen, dismissing a dialog and reshowing the current setup
 * step, or launching a docked app from the dock service. For launches, the service's lastTapAt and
 * launchIntents maps hold per-package state: the first filters repeated taps and the second caches
 * launch-intent lookups. When no launch succeeds, a toast is shown and the app's store listing is
 * opened, trying the market scheme first and the web address second.
 */
package app.capture;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

import online.obletro.lite.MainActivity;
import online.obletro.lite.ObleTroQuickDockService;

import org.json.JSONObject;

/**
 * Click handler shared by three callers. The mode decides the action and the runtime types of
 * context and payload. Mode 0 needs a MainActivity and a DockApp, mode 1 a MainActivity and a
 * Dialog, and any other value a ObleTroQuickDockService and a DockApp. A type mismatch throws
 * ClassCastException on click.
 */
public final class DockClickListener implements View.OnClickListener {

    public final int mode;
    public final ContextWrapper context;
    public final Object payload;

    public DockClickListener(ContextWrapper context, Object payload, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
    }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                DockApp app = (DockApp) this.payload;
                String packageName = app.packageName;
                ArrayList remaining = new ArrayList();
                // Rebuilds the selection without packageName, dropping every equal entry and
                // keeping the order of the rest; the new list is saved before the dock service
                // refresh is requested.
                for (Object item : QuickDockPrefs.loadSelectedPackages(activity)) {
                    if (!Intrinsics.areEqual((String) item, packageName)) {
                        remaining.add(item);
                    }
                }
                QuickDockPrefs.saveSelectedPackages(activity, remaining);
                activity.refreshQuickDockService();
                try {
                    new JSONObject().put("app_package", packageName).put("app_label", app.label);
                } catch (Throwable ignored) { }
                activity.showToolsScreen();
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.context;
                Dialog dialog = (Dialog) this.payload;
                dialog.dismiss();
                // Clamps a negative setup step to 0.
                activity.showSetupStep(Math.max(0, activity.setupStep));
                return;
            }
            default: {
                ObleTroQuickDockService svc = (ObleTroQuickDockService) this.context;
                v.setHapticFeedbackEnabled(true);
                // The CONFIRM constant exists only from API 30 (R) onward, so older devices get
                // VIRTUAL_KEY; FLAG_IGNORE_VIEW_SETTING plays the feedback regardless of the
                // view's own setting.
                v.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                long time = System.currentTimeMillis();
                LinkedHashMap<String, Long> clickTimes = svc.lastTapAt;
                DockApp app = (DockApp) this.payload;
                String packageName = app.packageName;
                // A missing entry counts as time 0, so the first tap on an app always passes the
                // 250 ms check.
                Long dockedAt = clickTimes.get(packageName);
                // Ignore repeated taps on the same app within 250 ms.
                if (time - (dockedAt != null ? dockedAt : 0L) >= 250L) {
                    // The timestamp is recorded before the launch attempt, so a failed launch also
                    // filters a quick second tap.
                    clickTimes.put(packageName, time);
                    LinkedHashMap<String, Intent> launchIntents = svc.launchIntents;
                    Intent launchIntent = launchIntents.get(packageName);
                    // A null lookup is stored too, but get returns null again for it, so an app
                    // with no launch intent is looked up on every tap.
                    if (launchIntent == null) {
                        launchIntent = svc.getPackageManager().getLaunchIntentForPackage(packageName);
                        launchIntents.put(packageName, launchIntent);
                    }
                    if (launchIntent != null) {
                        // addFlags ORs into the cached intent, so repeated taps leave the flags
                        // unchanged; NEW_TASK is needed because a service starts the activity.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        if (launchIntent.getComponent() == null) {
                            launchIntent.setPackage(packageName);
                        }
                        try {
                            // A successful start returns here; any throwable falls through to the
                            // toast and the store fallback below.
                            svc.startActivity(launchIntent);
                            return;
                        } catch (Throwable ignored) { }
                    }
                    Toast.makeText(svc, app.label + " nu este instalată. Instalează aplicația și încearcă din nou.", Toast.LENGTH_SHORT).show();
                    try {
                        // If the market scheme cannot be started, the web listing is tried next,
                        // and a failure there is ignored.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=".concat(packageName)));
                        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        svc.startActivity(intent);
                    } catch (Throwable e) {
                        try {
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=".concat(packageName)));
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            svc.startActivity(intent2);
                        } catch (Throwable ignored) { }
                    }
                }
                return;
            }
        }
    }
}
