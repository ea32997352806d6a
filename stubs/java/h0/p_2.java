/* STAND-IN for a renamed library internal used only by FeedbackSupport: the database's extra file suffixes */
package h0;

public final class p_2 {
    public static final String[] a = {"-journal", "-shm", "-wal"};
}
