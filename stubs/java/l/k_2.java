/* STAND-IN for a renamed library internal used only by FeedbackSupport: a cold flow */
package l;

public class k_2 {
    public final B0.b_2 block;
    public k_2(B0.b_2 block) { this.block = block; }
}
