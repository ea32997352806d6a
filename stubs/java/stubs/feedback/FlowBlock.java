/* STAND-IN for a library internal used only by FeedbackSupport: a flow block with its context and start mode */
package stubs.feedback;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class FlowBlock {
    public final CoroutineContext context;
    public final CoroutineStart start;
    public final Function2 block;
    public FlowBlock(CoroutineContext context, CoroutineStart start, Function2 block) { this.context = context; this.start = start; this.block = block; }
}
