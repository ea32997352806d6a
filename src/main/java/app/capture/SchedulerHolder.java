/*
 * Holds one single-threaded scheduled executor in a static field, plus a started flag that callers
 * can set.
 */
package app.capture;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class SchedulerHolder {
    public static final ScheduledExecutorService scheduler;
    public static boolean started;

    static {
        // Created once at class initialization; its single thread runs every scheduled task in
        // turn.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        started = false;
    }
}
