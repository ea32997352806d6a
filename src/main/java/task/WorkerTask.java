package task;

/** A unit of work that a WorkerThread runs. */
public interface Task2 {
    void execute();
}
