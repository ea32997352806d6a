/*
 * Reads and writes the quick dock's settings: on or off, orientation, saved position and which app
 * packages it shows. The selection is stored as one comma-separated string. Loading splits it,
 * trims each part, drops empties, removes duplicates and keeps at most six. loadEntries then turns
 * each package into a DockApp. Its label comes from the package manager, then the built-in label
 * table, then the package name itself. initDefaults seeds the file only once, guarded by a marker
 * flag.
 */
package app.capture;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import online.obletro.lite.MainActivity;

/**
 * All dock state lives in the "obletro_quick_dock" preferences file.
 */
public abstract class QuickDockPrefs {
    /**
     * Serves as the first-run selection and also as the fallback whenever the stored selection is
     * missing or blank.
     */
    public static final List defaultPackages;
    /**
     * Consulted only when the package manager cannot find a package.
     */
    public static final Map knownLabels;

    static {
        defaultPackages = CollectionsKt.listOf("com.waze", "com.ubercab.driver", "ee.mtakso.driver", "online.obletro.lite");
        knownLabels = MapsKt.mapOf(
                new Pair("com.waze", "Waze"),
                new Pair("com.ubercab.driver", "Uber Driver"),
                new Pair("ee.mtakso.driver", "Bolt Driver"),
                new Pair("online.obletro.lite", "ObleTro"),
                new Pair("com.google.android.apps.maps", "Google Maps")
        );
    }

    public static final void initDefaults(MainActivity mainActivity) {
        SharedPreferences prefs = mainActivity.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE);
        // Once the marker is set, this returns early, so later calls never overwrite stored
        // choices.
        if (prefs.getBoolean("initialized_v2", false)) {
            return;
        }
        // joinToString with limit -1 does no truncation, so all four defaults are stored, joined
        // by commas.
        prefs.edit()
                .putBoolean("initialized_v2", true)
                .putBoolean("dock_enabled", true)
                .putBoolean("dock_vertical", false)
                .putBoolean("auto_start", false)
                .putString("selected_packages_v2", CollectionsKt.joinToString(defaultPackages, ",", "", "", -1, "...", null))
                .apply();
    }

    public static final boolean isDockEnabled(Context context) {
        // Before initDefaults has run this reads false, because its default differs from the true
        // value that initDefaults seeds.
        return context.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE).getBoolean("dock_enabled", false);
    }

    public static final void resetPosition(Context context) {
        // The two coordinates and the position-set flag are removed together in one edit.
        context.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE).edit()
                .remove("dock_x_v2")
                .remove("dock_y_v2")
                .remove("position_set_v2")
                .apply();
    }

    /**
     * Entries are not trimmed or checked for blanks here. That cleanup happens only when
     * loadSelectedPackages reads the string back.
     */
    public static void saveSelectedPackages(Context context, ArrayList packages) {
        // Keep at most six distinct packages, in their original order
        List kept = CollectionsKt.take(CollectionsKt.toList(CollectionsKt.toMutableSet(packages)), 6);
        context.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE).edit()
                .putString("selected_packages_v2", CollectionsKt.joinToString(kept, ",", "", "", -1, "...", null))
                .apply();
    }

    public static final ArrayList loadEntries(ContextWrapper contextWrapper) {
        Iterable<String> selectedPackages = loadSelectedPackages(contextWrapper);
        int size = CollectionsKt.collectionSizeOrDefault(selectedPackages, 10);
        ArrayList<DockApp> entries = new ArrayList<>(size);
        for (String packageName : selectedPackages) {
            String label;
            try {
                ApplicationInfo applicationInfo = contextWrapper.getPackageManager().getApplicationInfo(packageName, 0);
                CharSequence applicationLabel = contextWrapper.getPackageManager().getApplicationLabel(applicationInfo);
                label = applicationLabel.toString();
            } catch (PackageManager.NameNotFoundException unused) {
                // Example: a missing package listed in knownLabels gets its table label. An
                // unknown missing package shows its own package name.
                label = (String) knownLabels.get(packageName);
                if (label == null) {
                    label = packageName;
                }
            }
            entries.add(new DockApp(label, packageName));
        }
        return entries;
    }

    public static final List loadSelectedPackages(Context context) {
        String stored = context.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE).getString("selected_packages_v2", null);
        // Example: " a, ,b,a" splits to [" a", " ", "b", "a"], trims to ["a", "", "b", "a"], drops
        // the empty part, then removes the duplicate, giving ["a", "b"].
        List<String> parts = (stored == null || StringsKt.isBlank(stored))
                ? defaultPackages
                : StringsKt.split(stored, new String[]{","}, false, 0);
        ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (String element : parts) {
            trimmed.add(StringsKt.trim((CharSequence) element).toString());
        }
        ArrayList<String> nonEmpty = new ArrayList<>();
        for (String element : trimmed) {
            if (element.length() > 0) nonEmpty.add(element);
        }
        // Keeps first occurrences in their original order and at most six entries, the same rule
        // saveSelectedPackages applies.
        return CollectionsKt.take(CollectionsKt.toList(CollectionsKt.toMutableSet(nonEmpty)), 6);
    }

    public static final void setDockEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("obletro_quick_dock", Context.MODE_PRIVATE).edit().putBoolean("dock_enabled", enabled).apply();
    }
}
