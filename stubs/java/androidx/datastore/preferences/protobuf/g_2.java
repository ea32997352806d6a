/* STAND-IN for a renamed library internal used only by FeedbackSupport: a byte string */
package androidx.datastore.preferences.protobuf;

public final class g_2 {
    private final byte[] bytes;
    public g_2(byte[] bytes) { this.bytes = bytes; }
    public int size() { return bytes.length; }
    public byte a(int index) { return bytes[index]; }
}
