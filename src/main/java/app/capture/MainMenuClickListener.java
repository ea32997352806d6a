/*
 * One click handler serves the main screen's buttons, and the integer fixed at construction
 * selects one of thirty branches (ids 0 to 28 plus a default). The branches cover device choice,
 * position resets, update and stats screens, setup steps, settings shortcuts, permission requests
 * and quick dock control. Most branches delegate to MainActivity. The dock branches also write the
 * "obletro_quick_dock" preferences, either through QuickDockPrefs or directly, and send action
 * strings to ObleTroQuickDockService through start intents. Failures when starting other
 * activities are caught, so a missing handler leaves the screen unchanged.
 */
package app.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import online.obletro.lite.MainActivity;
import online.obletro.lite.ObleTroQuickDockService;

import org.json.JSONObject;

import overlay.OverlayPermission;
import stats.StatsDay;

/** Shared click handler for the main screen; actionId selects the action. */
public final class MainMenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int actionId;

    @Override
    public final void onClick(View view) {
        // Read only by case 27.
        String siteUrl = "https://app.example";
        int actionId = this.actionId;
        MainActivity activity = this.activity;
        switch (actionId) {
            case 0:
                activity.selectDevice("tablet");
                return;
            case 1:
                // Only the two tablet card coordinate keys are removed. Every other preference is
                // left as it is.
                activity.prefs.edit().remove("overlay_tablet_x").remove("overlay_tablet_y").apply();
                activity.setStatus("Poziția cardului pentru tabletă a fost resetată.");
                return;
            case 2:
                activity.showStatsScreen();
                return;
            case 3:
                activity.openUpdateLink();
                return;
            case 4:
                // UPDATE hands off to DialogActionListener mode 1. The negative button has a null
                // listener, so it only closes the dialog.
                new AlertDialog.Builder(activity).setTitle("Instrucțiuni update")
                        .setMessage("1. Apasă UPDATE și descarcă APK-ul ObleTro.\n2. Deschide fișierul descărcat.\n3. Alege Install / Update.\n4. Dacă Android cere permisiune, permite instalarea din browser.\n5. Redeschide ObleTro și apasă Verifică.")
                        .setPositiveButton("UPDATE", new DialogActionListener(activity, 1)).setNegativeButton("Închide", null).show();
                return;
            case 5:
                try {
                    // clear() wipes the whole obletro_stats file, and then day is stamped with
                    // today's value. commit() is synchronous, so the stats screen reads the reset
                    // values. If the reset fails, the error is swallowed and the screen is still
                    // shown.
                    SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("obletro_stats", Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.putString("day", StatsDay.today());
                    editor.commit();
                } catch (Exception e) {
                }
                activity.showStatsScreen();
                return;
            case 6:
                activity.showSetupStep(4);
                return;
            case 7:
                activity.openOverlaySettings();
                return;
            case 8:
                // The disabled flag is written before the STOP intent goes out. A failing
                // startService is swallowed, and the dock screen is refreshed either way.
                QuickDockPrefs.setDockEnabled(activity, false);
                try {
                    QuickDockPrefs.setDockEnabled(activity, false);
                    activity.startService(new Intent(activity, ObleTroQuickDockService.class).setAction("online.obletro.lite.quickdock.STOP"));
                } catch (Throwable e) {
                }
                activity.refreshQuickDockScreen();
                return;
            case 9:
                // The enabled flag is stored before startQuickDock runs, and the screen refresh
                // comes last so it shows the new state.
                QuickDockPrefs.setDockEnabled(activity, true);
                activity.startQuickDock();
                activity.refreshQuickDockScreen();
                return;
            case 10:
                // Cases 10 and 11 differ only in the stored flag: false means a horizontal dock,
                // true a vertical one. Each then asks the activity to update the dock and
                // refreshes the screen.
                activity.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE).edit().putBoolean("dock_vertical", false).apply();
                activity.updateQuickDock();
                try {
                    new JSONObject().put("vertical", false);
                } catch (Throwable e) {
                }
                activity.refreshQuickDockScreen();
                return;
            case 11:
                activity.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE).edit().putBoolean("dock_vertical", true).apply();
                activity.updateQuickDock();
                try {
                    new JSONObject().put("vertical", true);
                } catch (Throwable e) {
                }
                activity.refreshQuickDockScreen();
                return;
            case 12:
                activity.showAppPicker();
                return;
            case 13:
                // The saved position is always cleared in preferences. The RESET_POSITION intent
                // goes to the running service only when overlay permission is granted, and the
                // status message is shown in both cases.
                QuickDockPrefs.resetPosition(activity);
                if (OverlayPermission.isGranted(activity)) {
                    activity.startService(new Intent(activity, ObleTroQuickDockService.class).setAction("online.obletro.lite.quickdock.RESET_POSITION"));
                }
                activity.setStatus("Poziția Quick Dock a fost resetată.");
                activity.refreshQuickDockScreen();
                return;
            case 14:
                activity.showPhoneSetup("ro");
                return;
            case 15:
                activity.showPhoneSetup("en");
                return;
            case 16:
                try {
                    // Opens this app's page in system settings through a "package:" URI. If no
                    // activity can handle the intent, a status message is shown instead.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    return;
                } catch (Exception e) {
                    activity.setStatus("Nu pot deschide setările aplicației.");
                    return;
                }
            case 17:
                activity.openBatterySettings();
                return;
            case 18:
                activity.openOverlaySettings();
                return;
            case 19:
                activity.showAccessibilityDisclosure();
                return;
            case 20:
                SharedPreferences sharedPreferences = activity.prefs;
                // If prefs is null, the confirmation is not stored, but the status text and the
                // permissions screen still follow. The key ends with vendorKey(), so each vendor
                // has its own confirmation flag.
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean("vendor_background_confirmed_".concat(MainActivity.vendorKey()), true).apply();
                }
                StringBuilder sb = new StringBuilder("Setările de fundal au fost confirmate manual pentru ");
                sb.append(MainActivity.deviceManufacturer());
                sb.append('.');
                activity.setStatus(sb.toString());
                activity.showPermissionsScreen();
                return;
            case 21:
                activity.showSetupStep(4);
                return;
            case 22:
                try {
                    // A failure to open the support link is ignored without any message.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.supportUrl())));
                } catch (Exception e) {
                }
                return;
            case 23:
                activity.requestNotificationPermission();
                return;
            case 24:
                activity.openOverlaySettings();
                return;
            case 25:
                activity.requestLocationPermission();
                return;
            case 26:
                activity.showAccessibilityDisclosure();
                return;
            case 27:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl)));
                    return;
                } catch (Exception e2) {
                    return;
                }
            case 28:
                activity.openBatterySettings();
                return;
            // Any actionId above 28 lands here and opens support.
            default:
                activity.openSupportClick();
                return;
        }
    }

    public MainMenuClickListener(MainActivity mainActivity, int actionId) {
        this.actionId = actionId;
        this.activity = mainActivity;
    }
}
