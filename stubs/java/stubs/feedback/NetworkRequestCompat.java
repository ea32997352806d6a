/* STAND-IN for a library internal used only by FeedbackSupport: a network request built from its capabilities and transports */
package stubs.feedback;

public final class NetworkRequestCompat {
    public final Object wrapped;
    public NetworkRequestCompat(Object wrapped) { this.wrapped = wrapped; }
    public static NetworkRequestCompat create(int[] capabilities, int[] transports) { return new NetworkRequestCompat(new int[][] {transports, capabilities}); }
}
