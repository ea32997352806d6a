package app.worker;

import task.WorkerTask;

/**
 * Thread that runs a single {@link WorkerTask}.
 */
public final class WorkerThread extends Thread {

    public final WorkerTask task;

    public WorkerThread(WorkerTask task) {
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
