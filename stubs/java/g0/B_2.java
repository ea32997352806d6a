/* STAND-IN for a renamed library internal used only by FeedbackSupport: an int range */
package g0;

public final class B_2 {
    public final int b;
    public final int c;
    private B_2(int b, int c) { this.b = b; this.c = c; }
    /** The range from start to end, end exclusive: its last value is c. */
    public static B_2 H(int start, int end) { return new B_2(start, end - 1); }
}
