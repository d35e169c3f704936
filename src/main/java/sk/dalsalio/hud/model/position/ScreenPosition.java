/*
 * Immutable screen anchor made of a relative x and y rounded to one decimal place plus an offset,
 * with the value equality that PositionCase comparisons rely on.
 */
package sk.dalsalio.hud.model.position;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public class ScreenPosition {

    private final float relativeX;
    private final float relativeY;
    private final OffsetPosition offset;

    public ScreenPosition(float startRelativeX, float startRelativeY, OffsetPosition offset) {
        // Rounds half up from the float's exact BigDecimal value, so 12.34f becomes 12.3 and
        // 12.36f becomes 12.4; a NaN or infinite input makes the constructor throw
        // NumberFormatException.
        this.relativeX = new BigDecimal(startRelativeX).setScale(1, RoundingMode.HALF_UP)
                                             .floatValue();
        this.relativeY = new BigDecimal(startRelativeY).setScale(1, RoundingMode.HALF_UP)
                                             .floatValue();
        // A null offset becomes EMPTY, so getOffset never returns null.
        this.offset = offset != null ? offset : OffsetPosition.EMPTY;
    }

    /**
     * Leaves this position unchanged and returns a new one; null and EMPTY arguments are skipped,
     * and the others are merged left to right.
     */
    public ScreenPosition mergeOffset(OffsetPosition... mergeThese) {
        OffsetPosition mergedOffset = this.offset;
        for (OffsetPosition offset : mergeThese) {
            if (offset != null && offset != OffsetPosition.EMPTY) {
                mergedOffset = mergedOffset.merge(offset);
            }
        }
        return new ScreenPosition(this.relativeX, this.relativeY, mergedOffset);
    }

    public OffsetPosition getOffset() {
        return this.offset;
    }

    public float getRelativeX() {
        return this.relativeX;
    }

    public float getRelativeY() {
        return this.relativeY;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScreenPosition that = (ScreenPosition) o;
        // Float.compare treats 0.0 and -0.0 as different.
        return Float.compare(that.relativeX, relativeX) == 0 && Float.compare(
            that.relativeY,
            relativeY
        ) == 0 && Objects.equals(offset, that.offset);
    }
    @Override
    public int hashCode() {
        return Objects.hash(relativeX, relativeY, offset);
    }

}
