/*
 * Click handler for the settings screen. actionId picks one of these: a notice about
 * screen-reading confirmation, a city picker dialog, phone instructions, or setup step 4. Every
 * other id requests location permission.
 */
package app.capture;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import online.obletro.lite.MainActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    public SettingsClickListener(MainActivity mainActivity, int actionId) {
        this.actionId = actionId;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int actionId = this.actionId;
        MainActivity activity = this.activity;
        switch (actionId) {
            case 0:
                Toast.makeText(activity, "Confirmarea pentru citirea ecranului apare automat după START.", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                // The picker preselects the saved city. A missing or unknown saved name leaves
                // index 0 checked, while a saved "Iași" gives index 3.
                String[] cities = {"București", "Cluj-Napoca", "Timișoara", "Iași", "Brașov", "Constanța", "Craiova", "Oradea", "Sibiu", "Suceava"};
                String savedCity = activity.prefs.getString("selected_city", "București");
                int checkedIndex = 0;
                // The loop bound is the literal 10, equal to the array length, so adding a city
                // means changing this bound too.
                for (int index = 0; index < 10; index++) {
                    if (cities[index].equals(savedCity)) {
                        checkedIndex = index;
                    }
                }
                // The choice listener is null, so tapping an item only moves the radio selection.
                // Saving is handed to CitySelectListener, which receives the initial index and the
                // city array.
                new AlertDialog.Builder(activity).setTitle("Setează orașul").setSingleChoiceItems(cities, checkedIndex, null).setPositiveButton("SALVEAZĂ", new CitySelectListener(activity, checkedIndex, cities)).setNegativeButton("ANULEAZĂ", null).show();
                return;
            case 2:
                activity.showPhoneInstructions();
                return;
            case 3:
                activity.showSetupStep(4);
                return;
            default:
                activity.requestLocationPermission();
                return;
        }
    }
}
