/*
 * Trims leading and trailing whitespace; a null argument throws NullPointerException.
 */
package strings;

public final class TextOps {
    /** The text without leading and trailing whitespace. */
    public static CharSequence trimmed(String text) {
        return text.trim();
    }
}
