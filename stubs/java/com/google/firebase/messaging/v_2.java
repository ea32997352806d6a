/* STAND-IN for a renamed library internal used only by FeedbackSupport: runs a posted task's block */
package com.google.firebase.messaging;

public final class v_2 implements Runnable {
    public final int kind;
    public final B0.b_2 task;
    public final String name;
    public final boolean flag;
    public v_2(int kind, B0.b_2 task, String name, boolean flag) { this.kind = kind; this.task = task; this.name = name; this.flag = flag; }
    @Override public void run() { task.block.e(name, flag); }
}
