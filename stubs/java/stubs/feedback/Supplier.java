/* STAND-IN for a library internal used only by FeedbackSupport: a value supplier */
package stubs.feedback;

public interface Supplier {
}
