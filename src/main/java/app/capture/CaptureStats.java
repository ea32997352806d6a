package app.capture;

/**
 * One parsed offer.
 */
public final class CaptureStats {
    public double fare;
    public double distanceKm;
    public double durationMin;
    public double pickupKm;
    public double pickupMin;
    public double tripKm;
    public double tripMin;
    public String source;
    public String platform;
    public String parseWarning;
    public String pickupAddress;
    public String destinationAddress;
    public String screenshotId;
    public String screenshotUploadError;
    public boolean screenshotUploadOk;
}
