/* STAND-IN for a library internal used only by FeedbackSupport: a content-URI trigger */
package stubs.feedback;

public final class ContentUriTrigger {
    public final android.net.Uri uri;
    public final boolean descendants;
    public ContentUriTrigger(android.net.Uri uri, boolean descendants) { this.uri = uri; this.descendants = descendants; }
    @Override public boolean equals(Object o) { return o instanceof ContentUriTrigger && ((ContentUriTrigger) o).uri.equals(uri) && ((ContentUriTrigger) o).descendants == descendants; }
    @Override public int hashCode() { return uri.hashCode() * 31 + (descendants ? 1 : 0); }
}
