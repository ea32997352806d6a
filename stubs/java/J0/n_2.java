/* STAND-IN for a renamed library internal used only by FeedbackSupport: a serializable wrapper of a supplier */
package J0;

public final class n_2 implements m_2, java.io.Serializable {
    public final m_2 value;
    public n_2(m_2 value) { this.value = value; }
}
