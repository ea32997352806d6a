/* STAND-IN for a library internal used only by FeedbackSupport: a wrapper of a supplier */
package stubs.feedback;

public final class NonSerializableMemoizingSupplier implements Supplier {
    public Supplier delegate;
}
