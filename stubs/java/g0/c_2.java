/* STAND-IN for a renamed library internal used only by FeedbackSupport: a content-URI trigger */
package g0;

public final class c_2 {
    public final android.net.Uri uri;
    public final boolean descendants;
    public c_2(android.net.Uri uri, boolean descendants) { this.uri = uri; this.descendants = descendants; }
    @Override public boolean equals(Object o) { return o instanceof c_2 && ((c_2) o).uri.equals(uri) && ((c_2) o).descendants == descendants; }
    @Override public int hashCode() { return uri.hashCode() * 31 + (descendants ? 1 : 0); }
}
