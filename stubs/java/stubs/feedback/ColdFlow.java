/* STAND-IN for a library internal used only by FeedbackSupport: a cold flow */
package stubs.feedback;

public class ColdFlow {
    public final FlowBlock block;
    public ColdFlow(FlowBlock block) { this.block = block; }
}
