/* STAND-IN for a library internal used only by FeedbackSupport: a named descriptor */
package stubs.feedback;

public final class Descriptor {
    public final String name;
    public Descriptor(String name) { this.name = name; }
}
