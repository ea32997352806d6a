/* STAND-IN for a library internal used only by FeedbackSupport: runs a posted task's block */
package stubs.feedback;

public final class BlockRunnable implements Runnable {
    public final int kind;
    public final FlowBlock task;
    public final String name;
    public final boolean flag;
    public BlockRunnable(int kind, FlowBlock task, String name, boolean flag) { this.kind = kind; this.task = task; this.name = name; this.flag = flag; }
    @Override public void run() { task.block.invoke(name, flag); }
}
