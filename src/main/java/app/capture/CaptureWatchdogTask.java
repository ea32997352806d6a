package app.capture;

import online.obletro.lite.ObleTroCaptureService;
import online.obletro.lite.ObleTroHybridAccessibilityService;

/**
 * The five timers of the capture service: 0 frame watchdog, 1 scan tick, 2 periodic check, 3
 * startup check, 4 heartbeat. All run on the main handler.
 */
public final class CaptureWatchdogTask implements Runnable {
    private final ObleTroCaptureService service;
    private final int kind;

    public CaptureWatchdogTask(ObleTroCaptureService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ObleTroCaptureService service = this.service;
        switch (kind) {
            case 0: {
                // No frame arrived within 5 s of the start.
                service.restartPipeline("first_frame_timeout");
                break;
            }
            case 1: {
                if (!service.running) break;
                service.handler.postDelayed(this, 900L);
                if (service.busy) break;
                // The same choices as readerPipelineState: accessibility text first, else a frame
                // whose key becomes the read source in finishBurst.
                String fg = ObleTroHybridAccessibilityService.getTrustedDriverPackage(8000L);
                ServiceWorker job = null;
                if ("ee.mtakso.driver".equals(fg)) {
                    String boltText = ObleTroHybridAccessibilityService.getRecentBoltText(2200L);
                    job = boltText.length() > 0 ? new ServiceWorker(service, boltText, 1) : new ServiceWorker(service, fg, 3);
                } else if ("com.ubercab.driver".equals(fg)) {
                    String uberText = ObleTroHybridAccessibilityService.getRecentUberText(2200L);
                    job = uberText.length() > 0 ? new ServiceWorker(service, uberText, 2) : new ServiceWorker(service, fg, 3);
                } else if (service.isVideoTestMode()) {
                    job = new ServiceWorker(service, "obletro.video.test", 3);
                }
                if (job == null) break;
                service.busy = true;
                service.worker.execute(job);
                break;
            }
            case 2: {
                service.watchdogCheck("periodic");
                if (service.running) service.handler.postDelayed(this, 120000L);
                break;
            }
            case 3: {
                service.watchdogCheck("startup");
                break;
            }
            default: {
                service.publishStatus(true);
                service.acquireWakeLock();
                service.startLocationUpdates();
                if (service.running) service.handler.postDelayed(this, 60000L);
                break;
            }
        }
    }
}
