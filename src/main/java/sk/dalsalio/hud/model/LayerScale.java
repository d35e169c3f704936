/*
 * Immutable pair of horizontal and vertical scale factors, plus a flag saying whether offsets
 * scale too. Read from an optional config section.
 */
package sk.dalsalio.hud.model;

import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;

public class LayerScale {
    /**
     * Shared instance returned when no scale section exists, so unscaled layers share it.
     */
    public static final LayerScale UNSCALED = new LayerScale(1, 1, false);
    private final double xScale, yScale;
    private final boolean scaleOffset;

    public LayerScale(double xScale, double yScale, boolean scaleOffset) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.scaleOffset = scaleOffset;
    }

    public double getX() { return xScale; }
    public double getY() { return yScale; }
    public boolean isScaleOffset() { return scaleOffset; }

    /**
     * Either factor defaults to 1 when its key is missing, and scale-offset defaults to false.
     */
    public static LayerScale from(ConfigurationSection section) {
        if (section == null) return UNSCALED;
        double x = section.getDouble("x", 1);
        double y = section.getDouble("y", 1);
        boolean scaleOffset = section.getBoolean("scale-offset", false);
        return new LayerScale(x, y, scaleOffset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LayerScale that = (LayerScale) o;
        // Equality and hashing use only the two factors, so scales that differ only in
        // scale-offset compare equal.
        return Double.compare(that.xScale, xScale) == 0 && Double.compare(that.yScale, yScale) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(xScale, yScale);
    }
}
