package app.tokens;

/** The session a LeaseToken belongs to. */
public final class Session {
}
