/* STAND-IN for a library internal used only by FeedbackSupport: font metadata read from a table */
package stubs.feedback;

public final class MetadataList {
    public java.nio.ByteBuffer buffer;
    public int rootPosition;
    public int vtablePosition;
    public short vtableSize;
}
