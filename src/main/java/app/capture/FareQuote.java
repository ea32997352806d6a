/*
 * Holds one fare offer with its pickup and trip legs, and works out the combined distance and
 * minutes once in the constructor so callers read them as plain fields.
 */
package app.capture;

public final class FareQuote {

    public final boolean valid;

    public final String platform;

    public final double price;

    public final double pickupKm;

    public final int pickupMin;

    public final double tripKm;

    public final int tripMin;

    public final double totalKm;

    public final int totalMin;

    public FareQuote(boolean valid, String platform, double price, double pickupKm, int pickupMin, double tripKm, int tripMin) {
        this.valid = valid;
        this.platform = platform;
        this.price = price;
        this.pickupKm = pickupKm;
        this.pickupMin = pickupMin;
        this.tripKm = tripKm;
        this.tripMin = tripMin;
        // The total km is pickup km plus trip km, rounded to cents: 1.234 + 0.5 gives 1.73.
        this.totalKm = Math.round((pickupKm + tripKm) * 100.0d) / 100.0d;
        // Negative minutes are clamped to zero before summing, so trip -1 and pickup 5 give 5,
        // while the kilometres are added without clamping.
        this.totalMin = Math.max(0, tripMin) + Math.max(0, pickupMin);
    }
}
