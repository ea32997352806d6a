/*
 * Appends two strings to a caller's builder and returns the builder's whole text, which keeps
 * growing on reuse.
 */
package ridetextformatter;

public final class StringFormatter {
    /**
     * Appends a and then b to what sb already holds: an empty builder with "2,45" and " RON/km"
     * gives "2,45 RON/km".
     */
    public static String concat(String a, String b, StringBuilder sb) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }
}
