/* STAND-IN for a library internal used only by FeedbackSupport: a byte string */
package stubs.feedback;

public final class ByteString {
    private final byte[] bytes;
    public ByteString(byte[] bytes) { this.bytes = bytes; }
    public int size() { return bytes.length; }
    public byte byteAt(int index) { return bytes[index]; }
}
