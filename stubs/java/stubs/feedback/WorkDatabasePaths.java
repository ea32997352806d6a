/* STAND-IN for a library internal used only by FeedbackSupport: the database's extra file suffixes */
package stubs.feedback;

public final class WorkDatabasePaths {
    public static final String[] EXTRA_FILES = {"-journal", "-shm", "-wal"};
}
