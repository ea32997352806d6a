/* STAND-IN for a library internal used only by FeedbackSupport: a media type with its parsing patterns */
package stubs.feedback;

import kotlin.text.Regex;

public final class MediaType {
    private static final String TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)";
    public static final Regex TYPE_SUBTYPE = new Regex(TOKEN + "/" + TOKEN);
    public static final Regex PARAMETER = new Regex(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|\"([^\"]*)\"))?");

    public final String mediaType, type, subtype;
    public final String[] parameters;
    public MediaType(String mediaType, String type, String subtype, String[] parameters) {
        this.mediaType = mediaType; this.type = type; this.subtype = subtype; this.parameters = parameters;
    }
}
