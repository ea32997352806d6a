/*
 * Immutable value holding four integer inset sides, with value equality, hashing and a readable
 * toString over all four fields.
 */
package app.capture;

public final class SafeInsets {
    public final int bottom;
    public final int left;
    public final int top;
    public final int right;

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SafeInsets)) {
            return false;
        }
        SafeInsets safeInsets = (SafeInsets) object;
        return this.left == safeInsets.left && this.top == safeInsets.top && this.right == safeInsets.right && this.bottom == safeInsets.bottom;
    }

    public final int hashCode() {
        // Combines the fields in left, top, right, bottom order with multiplier 31, matching the
        // fields equals compares. Example: left 1 and the other three 0 gives 1·31·31·31 = 29791.
        return Integer.hashCode(this.bottom) + ((Integer.hashCode(this.right) + ((Integer.hashCode(this.top) + (Integer.hashCode(this.left) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "SafeInsets(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }

    public SafeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
