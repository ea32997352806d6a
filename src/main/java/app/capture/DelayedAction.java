/*
 * Runs one follow-up action on the capture service, chosen by an integer code fixed at
 * construction. Other runnables post it to the service's handler. Code 0 shows a long toast, stops
 * capture and then stops the service. Code 1 shows a debug overlay, codes 2 and 3 log post-offer
 * stages, and any other code reruns license verification.
 */
package app.capture;

import android.widget.Toast;

import online.obletro.lite.ObleTroCaptureService;

public final class DelayedAction implements Runnable {
    private final int action;
    private final ObleTroCaptureService service;

    public DelayedAction(ObleTroCaptureService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        ObleTroCaptureService service = this.service;
        int action = this.action;
        switch (action) {
            case 0: {
                Toast.makeText(service,
                        "Licența ObleTro a expirat sau este inactivă. Reînnoiește accesul.",
                        Toast.LENGTH_LONG).show();
                service.stopCapture();
                service.stopSelf();
                break;
            }
            case 1: {
                service.showTestOverlay("ObleTro debug", "SCORE_ERROR");
                break;
            }
            case 2: {
                service.logPipelineStage("post_offer_8s");
                break;
            }
            case 3: {
                service.logPipelineStage("post_offer_20s");
                break;
            }
            // Every code outside 0 to 3, negatives included, lands here and triggers a new license
            // check.
            default: {
                service.verifyLicense();
                break;
            }
        }
    }
}
