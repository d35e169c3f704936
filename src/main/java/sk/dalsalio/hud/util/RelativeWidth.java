/*
 * Holds immutable left and right extents; merge keeps the larger value on each side.
 */
package sk.dalsalio.hud.util;

public class RelativeWidth {
    private final int left, right;

    public RelativeWidth(int left, int right) {
        this.left = left;
        this.right = right;
    }

    public int getWidth() {
        // Clamps at zero, so (3, -5) gives 0 rather than -2.
        return Math.max(0, left + right);
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public RelativeWidth merge(RelativeWidth other) {
        if (other == null) return this;
        // Example: merging (2, 4) with (5, 1) gives (5, 4).
        int newLeft = other.left > left ? other.left : left;
        int newRight = other.right > right ? other.right : right;
        return new RelativeWidth(newLeft, newRight);
    }
}
