package app.capture;

import android.app.AlertDialog;
import android.content.DialogInterface;

import online.obletro.lite.MainActivity;

/**
 * Saves the city checked in a single-choice dialog, then moves to the permissions screen.
 */
public final class CitySelectListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final int checkedIndex;
    public final String[] cities;

    public CitySelectListener(MainActivity activity, int checkedIndex, String[] cities) {
        this.activity = activity;
        this.checkedIndex = checkedIndex;
        this.cities = cities;
    }

    @Override public final void onClick(DialogInterface d, int position) {
        MainActivity activity = this.activity;
        int itemPosition = ((AlertDialog) d).getListView().getCheckedItemPosition();
        // When nothing is checked, getCheckedItemPosition returns a negative value, so the preset
        // checkedIndex is used instead. checkedIndex must be a valid index into cities.
        if (itemPosition < 0) itemPosition = this.checkedIndex;
        activity.prefs.edit().putString("selected_city", this.cities[itemPosition]).apply();
        activity.showPermissionsScreen();
    }
}
