/*
 * Declares the single no-argument action that a worker runs.
 */
package task;

/** A unit of work that a WorkerThread runs. */
public interface WorkerTask {
    void execute();
}
