package app.capture;

/**
 * The outcome of one feedback transport: whether the server confirmed it, the message to show, the
 * HTTP status (-1 when no answer came), the error tags and the transport mode.
 */
public final class FeedbackResult {
    public final boolean confirmed;
    public final String message;
    public final int httpStatus;
    public final String tags;
    public final String mode;

    public FeedbackResult(boolean confirmed, String message, int httpStatus, String tags, String mode) {
        this.confirmed = confirmed;
        this.message = message == null ? "" : message;
        this.httpStatus = httpStatus;
        this.tags = tags == null ? "" : tags;
        this.mode = mode == null ? "" : mode;
    }

    /**
     * This result, keeping the earlier attempt's diagnostics: its message where this one has none,
     * and its tags after this one's, joined by "|".
     */
    public FeedbackResult mergeWith(FeedbackResult earlier) {
        String msg = message.trim().isEmpty() ? earlier.message : message;
        String joined = tags.isEmpty() ? earlier.tags : earlier.tags.isEmpty() ? tags : tags + "|" + earlier.tags;
        return new FeedbackResult(confirmed, msg, httpStatus, joined, mode);
    }
}
