package app.capture;

/**
 * The score of one offer against the driver's costs and targets.
 */
public final class ScoredOffer {
    public double priceRon;
    public double totalKm;
    public double totalMin;
    public double pickupKm;
    public double pickupMin;
    public double tripKm;
    public double ronPerKm;
    public double ronPerHour;
    public double ronPerMin;
    public double costRon;
    public double profitRon;
    public double profitPerKm;
    public String verdict = "";
    public String color = "";
    public String source = "";
    public String routeDetails = "";
}
