package formatting;

public final class CurrencyFormatter {
    /**
     * Joins a value and its unit: "25,42" and " RON" give "25,42 RON".
     */
    public static String concat(String a, String b) {
        return a + b;
    }
}
