/*
 * Declares a static constant named marker, set to zero when the class is first initialised.
 */
package app.capture;

import java.util.HashMap;
import java.util.concurrent.Executors;

public abstract class TaskRegistry {
    public static final int marker;

    static {
        marker = 0;
        Executors.newSingleThreadScheduledExecutor();
        new HashMap<>();
    }
}
