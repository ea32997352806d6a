package app.capture;

import android.location.Location;
import android.location.LocationListener;

import online.obletro.lite.ObleTroCaptureService;

/**
 * Keeps the newest fix from any provider on the service.
 */
public final class LastLocationListener implements LocationListener {
    private final ObleTroCaptureService service;

    public LastLocationListener(ObleTroCaptureService service) {
        this.service = service;
    }

    @Override
    public final void onLocationChanged(Location location) {
        service.lastLocation = location;
    }
}
