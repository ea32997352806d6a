/*
 * Holds two fixed sets of payload field names, an allowed set and a sensitive list. It also
 * provides a helper that turns a possibly null string into one trimmed line of bounded length.
 */
package app.capture;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public abstract class PayloadFilter {
    public static final Set allowedKeys;
    public static final List sensitiveKeys;
    static {
        allowedKeys = SetsKt.setOf("type", "title", "body", "message", "full_body", "message_full", "long_body", "url", "update_url", "action", "message_id", "fcm_message_id", "notification_id", "msg_id", "priority", "target_version", "min_version", "max_version", "campaign", "deeplink", "source", "screen");
        sensitiveKeys = CollectionsKt.listOf("token", "authorization", "secret", "password", "license", "email", "phone", "address", "raw", "ocr", "screenshot", "image", "location", "lat", "lng", "gps", "name", "client", "passenger");
    }

    /**
     * Clips the given string to the specified maximum length after replacing
     * any newlines with spaces and trimming.
     * Returns fallback if the string is null or blank.
     */
    public static final String clipText(int maxLength, String value, String fallback) {
        String trimmed = null;
        if (value != null) {
            // Both line-break characters become spaces before trimming. So "\r\nHi\n" becomes
            // "Hi", while "a\nb" becomes "a b" because inner breaks are kept as spaces.
            trimmed = StringsKt.trim(
                    StringsKt.replace(StringsKt.replace(value, '\n', ' ', false), '\r', ' ', false)
            ).toString();
        }
        String text = trimmed == null ? "" : trimmed;
        if (text.length() == 0) {
            return fallback;
        }
        // take returns the whole text when it is shorter than maxLength. Example: maxLength 3 on
        // "hello" gives "hel". A negative maxLength makes Kotlin's take throw
        // IllegalArgumentException.
        return StringsKt.take(text, maxLength);
    }
}
