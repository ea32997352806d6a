/* STAND-IN for a renamed library internal used only by FeedbackSupport: a value supplier */
package J0;

public interface m_2 {
}
