/*
 * Immutable offset with integer x and y and a fractional z, combined by adding each component into
 * a new object, with EMPTY as the neutral value for merge. equals compares z with Double.compare,
 * so two NaN values count as equal, and hashCode uses the same three fields.
 */
package sk.dalsalio.hud.model.position;

import java.util.Objects;

public class OffsetPosition {

    public static final OffsetPosition EMPTY = new OffsetPosition(0, 0, 0);

    private final int x;
    private final int y;
    private final double z;

    public OffsetPosition(int x, int y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public OffsetPosition merge(OffsetPosition other) {
        return new OffsetPosition(this.x + other.x, this.y + other.y, this.z + other.z);
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OffsetPosition that = (OffsetPosition) o;
        return x == that.x && y == that.y && Double.compare(that.z, z) == 0;
    }
    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

}
