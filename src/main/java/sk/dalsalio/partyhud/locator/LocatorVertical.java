package sk.dalsalio.partyhud.locator;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Appends a small up/down marker to a locator arrow for vertical differences.
 */
public final class LocatorVertical {
    /**
     * This is compared strictly, so exactly 2 blocks above or below adds no marker.
     */
    private static final double THRESHOLD = 2.0;

    private LocatorVertical() {}

    /** Decorates an arrow with ^ or v when the vertical delta exceeds THRESHOLD blocks. */
    public static String decorate(Player self, Player target, String horizontalArrow) {
        if (self == null || target == null) return horizontalArrow;
        Location a = self.getLocation();
        Location b = target.getLocation();
        if (a == null || b == null) return horizontalArrow;
        // A positive value means the target is higher. For example, self at y 64 and target at y
        // 67 gives dy 3, so "^" is appended.
        double dy = b.getY() - a.getY();
        if (dy > THRESHOLD) return withIndicator(horizontalArrow, "^");
        if (dy < -THRESHOLD) return withIndicator(horizontalArrow, "v");
        return horizontalArrow;
    }

    private static String withIndicator(String arrow, String indicator) {
        // A null or empty arrow yields the marker alone, with no leading space.
        if (arrow == null || arrow.isEmpty()) return indicator;
        return arrow + " " + indicator;
    }
}
