/* STAND-IN for a library internal used only by FeedbackSupport: a registry entry */
package stubs.feedback;

public interface RegistryEntry {
}
