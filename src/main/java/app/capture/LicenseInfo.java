package app.capture;

/**
 * The offer router's result: price, the pickup and trip legs, their totals, platform and warning.
 */
public final class LicenseInfo {
    public double price;
    public double pickupKm;
    public int pickupMin;
    public double tripKm;
    public int tripMin;
    public double totalKm;
    public int totalMin;
    public String platform = "";
    public String warning = "";

    public boolean isValid() {
        return price > 0.0 && pickupMin > 0 && pickupKm >= 0.0 && tripMin > 0 && tripKm > 0.0;
    }
}
