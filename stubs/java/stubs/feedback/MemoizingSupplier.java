/* STAND-IN for a library internal used only by FeedbackSupport: a serializable wrapper of a supplier */
package stubs.feedback;

public final class MemoizingSupplier implements Supplier, java.io.Serializable {
    public final Supplier delegate;
    public MemoizingSupplier(Supplier delegate) { this.delegate = delegate; }
}
