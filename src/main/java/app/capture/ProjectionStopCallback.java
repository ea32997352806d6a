package app.capture;

import android.media.projection.MediaProjection;

import online.obletro.lite.ObleTroCaptureService;
import online.obletro.lite.ObleTroDeviceReporter;

/**
 * The system or the user ended the screen capture, so the service stops with it.
 */
public final class ProjectionStopCallback extends MediaProjection.Callback {
    private final ObleTroCaptureService service;

    public ProjectionStopCallback(ObleTroCaptureService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        ObleTroCaptureService service = this.service;
        service.projectionCallbackAlive = false;
        if (service.serviceStoppedReason == null || service.serviceStoppedReason.length() == 0) service.serviceStoppedReason = "media_projection_stopped";
        ObleTroDeviceReporter.report(service, "media_projection_stopped");
        service.stopCapture();
        service.stopSelf();
    }
}
