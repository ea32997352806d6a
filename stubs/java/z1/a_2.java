/* STAND-IN for a renamed library internal used only by FeedbackSupport: a thread running a block */
package z1;

public final class a_2 extends Thread {
    private final H1.a_2 block;
    public a_2(H1.a_2 block) { this.block = block; }
    @Override public void run() { block.invoke(); }
}
