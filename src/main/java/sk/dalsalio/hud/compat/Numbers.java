/*
 * Clamps an int or a double into an inclusive range and throws when the lower bound exceeds the
 * upper.
 */
package sk.dalsalio.hud.compat;

public final class Numbers {
    private Numbers() {
    }

    public static int clamp(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("min > max");
        }
        return Math.max(min, Math.min(value, max));
    }

    public static double clamp(double value, double min, double max) {
        // Written as a negation so NaN bounds are also rejected, since any comparison with NaN is
        // false.
        if (!(min <= max)) {
            throw new IllegalArgumentException("invalid bounds");
        }
        return Math.max(min, Math.min(value, max));
    }
}
