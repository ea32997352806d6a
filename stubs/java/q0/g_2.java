/* STAND-IN for a renamed library internal used only by FeedbackSupport: builds text ranges from end and start arrays */
package q0;

public final class g_2 {
    public static f_2 c(int[] ends, int[] starts) { return new f_2(new int[][] {starts, ends}); }
}
