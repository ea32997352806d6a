package app.background.tasks;

import android.content.Intent;

import online.obletro.lite.ObleTroCaptureService;

/**
 * A service job posted on the main handler. Kind 16 starts the intent's service.
 */
public final class MultiTask implements Runnable {
    private final int kind;
    private final ObleTroCaptureService service;
    private final Intent intent;

    public MultiTask(int kind, ObleTroCaptureService service, Intent intent) {
        this.kind = kind;
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (kind == 16) service.startService(intent);
    }
}
