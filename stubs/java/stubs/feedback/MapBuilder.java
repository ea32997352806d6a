/* STAND-IN for a library internal used only by FeedbackSupport: a map builder */
package stubs.feedback;

public final class MapBuilder {
    public static final MapBuilder EMPTY = new MapBuilder();
    public int size;
    public boolean isReadOnly;
    /** Fails once the builder has been finished. */
    public void checkIsMutable() { if (isReadOnly) throw new UnsupportedOperationException(); }
}
