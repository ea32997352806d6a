/* STAND-IN for a renamed library internal used only by FeedbackSupport: a wrapper of a supplier */
package J0;

public final class o_2 implements m_2 {
    public m_2 b;
}
