package app.worker;

import task.Task2;

/**
 * Thread that runs a single {@link Task2}.
 */
public final class WorkerThread extends Thread {

    public final Task2 task;

    public WorkerThread(Task2 task) {
        this.task = task;
    }

    /**
     * Final so subclasses cannot replace the work; execute runs on this thread.
     */
    @Override
    public final void run() {
        task.execute();
    }
}
