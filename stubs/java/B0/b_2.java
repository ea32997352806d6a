/* STAND-IN for a renamed library internal used only by FeedbackSupport: a flow block with its context and start mode */
package B0;

public final class b_2 {
    public final A1.i_2 context;
    public final O1.w_2 start;
    public final H1.p_2 block;
    public b_2(A1.i_2 context, O1.w_2 start, H1.p_2 block) { this.context = context; this.start = start; this.block = block; }
}
