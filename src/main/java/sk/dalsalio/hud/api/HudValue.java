/*
 * Holds a current and maximum value, rejecting non-finite numbers or a non-positive maximum, and
 * clamps current into 0 to maximum.
 */
package sk.dalsalio.hud.api;

/** Immutable status value. */
public record HudValue(double current, double maximum) {

    public HudValue {
        if (!Double.isFinite(current) || !Double.isFinite(maximum) || maximum <= 0)
            throw new IllegalArgumentException("Finite values and positive maximum required");
        current = Math.max(0, Math.min(current, maximum));
    }
}
