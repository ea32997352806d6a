/*
 * Pairs an expiry value with a Session in final public fields, set once here.
 */
package app.tokens;

public final class LeaseToken {

    public final long expiresAt;

    public final Session session;

    public LeaseToken(long expiresAt, Session session) {
        // Stores arguments unchecked, so a null session or any long expiry is accepted.
        this.expiresAt = expiresAt;
        this.session  = session;
    }
}
