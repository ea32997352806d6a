/*
 * Gives today's date in the default time zone as a day key; Locale.US keeps its digits ASCII.
 */
package stats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StatsDay {
    /** Today's date as "yyyy-MM-dd", the key of the daily stats. */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
