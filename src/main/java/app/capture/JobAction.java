/*
 * Finishes a burst for one pending frame on the capture service, passing false when kind is 0 and
 * true for any other kind. It holds no state beyond the three values it is built with.
 */
package app.capture;

import online.obletro.lite.ObleTroCaptureService;

public final class JobAction implements Runnable {
    private final int kind;
    private final PendingFrame job;
    private final ObleTroCaptureService service;

    public JobAction(ObleTroCaptureService service, PendingFrame job, int kind) {
        this.kind = kind;
        this.service = service;
        this.job = job;
    }

    @Override
    public final void run() {
        PendingFrame job = this.job;
        ObleTroCaptureService service = this.service;
        switch (kind) {
            case 0: { service.finishBurst(job, false); break; }
            default: { service.finishBurst(job, true); break; }
        }
    }
}
