/* STAND-IN for a renamed library internal used only by FeedbackSupport: a media type with its parsing patterns */
package X1;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class u_2 {
    /** Finds a pattern at a position, as a match result. */
    public static final class Finder {
        private final Pattern pattern;
        Finder(String regex) { pattern = Pattern.compile(regex); }
        public B0.f_2 a(int from, CharSequence text) {
            Matcher m = pattern.matcher(text);
            m.region(from, text.length());
            return m.lookingAt() ? new B0.f_2(m) : null;
        }
    }

    private static final String TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)";
    public static final Finder e = new Finder(TOKEN + "/" + TOKEN);
    public static final Finder f = new Finder(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|\"([^\"]*)\"))?");

    public final String mediaType, type, subtype;
    public final String[] parameters;
    public u_2(String mediaType, String type, String subtype, String[] parameters) {
        this.mediaType = mediaType; this.type = type; this.subtype = subtype; this.parameters = parameters;
    }
}
