/*
 * Joins a string, a separator and a builder's text without changing the builder.
 */
package text;

public final class StringFormatter {
    private StringFormatter() {
    }

    /**
     * a, the separator, then the builder's text.
     */
    public static String appendWithSeparator(String separator, String a, StringBuilder sb) {
        return a + separator + sb;
    }
}
