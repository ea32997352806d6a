package app.capture;

import java.util.HashMap;
import java.util.concurrent.Executors;

public abstract class TaskRegistry {
    public static final int DEFAULT_FLAG;

    static {
        // This is always zero and is assigned once in this static initializer.
        DEFAULT_FLAG = 0;
        Executors.newSingleThreadScheduledExecutor();
        new HashMap<>();
    }
}
