package app.capture;

/**
 * One parsed offer. surge, tip and bonus hold pickup km, pickup minutes and trip km; vehicle holds
 * the parse warning and driverName the platform.
 */
public final class CaptureStats {
    public double fare;
    public double distanceKm;
    public double durationMin;
    public double surge;
    public double tip;
    public double bonus;
    public double tripMin;
    public String source;
    public String driverName;
    public String vehicle;
    public String pickupAddress;
    public String destinationAddress;
    public String screenshotId;
    public String screenshotUploadError;
    public boolean screenshotUploadOk;
}
