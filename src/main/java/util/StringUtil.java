/*
 * Concatenates two strings; a null argument shows up as "null".
 */
package util;

public final class StringUtil {
    public static String concat(String a, String b) {
        return a + b;
    }
}
