/* STAND-IN for a renamed library internal used only by FeedbackSupport: font metadata read from a table */
package K;

public final class b_2 {
    public Object e;
    public int b;
    public int c;
    public short d_2;
}
