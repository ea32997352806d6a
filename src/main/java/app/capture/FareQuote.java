package app.capture;

public final class FareQuote {

    public final boolean isPeak;

    public final String zone;

    public final double baseFare;

    public final double perKmRate;

    public final int waitMinutes;

    public final double surcharge;

    public final int extraMinutes;

    public final double total;

    public final int totalMinutes;

    public FareQuote(boolean isPeak, String zone, double baseFare, double perKmRate, int waitMinutes, double surcharge, int extraMinutes) {
        this.isPeak = isPeak;
        this.zone = zone;
        this.baseFare = baseFare;
        this.perKmRate = perKmRate;
        this.waitMinutes = waitMinutes;
        this.surcharge = surcharge;
        this.extraMinutes = extraMinutes;
        // The offer router fills these by position: valid, platform, price, pickup km, pickup min,
        // trip km, trip min. The total is pickup km plus trip km, rounded to cents: 1.234 + 0.5 gives 1.73.
        this.total = Math.round((perKmRate + surcharge) * 100.0d) / 100.0d;
        // Negative minute counts count as zero.
        this.totalMinutes = Math.max(0, extraMinutes) + Math.max(0, waitMinutes);
    }
}
