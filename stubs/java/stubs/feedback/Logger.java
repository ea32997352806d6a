/* STAND-IN for a library internal used only by FeedbackSupport: a shared logger */
package stubs.feedback;

public final class Logger {
    private static final Logger INSTANCE = new Logger();
    public static Logger get() { return INSTANCE; }
}
