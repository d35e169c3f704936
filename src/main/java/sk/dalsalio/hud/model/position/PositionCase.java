/*
 * Turns one shader position request into the indented statement lines of one generated switch
 * case. The constructor reads position, scale, outline and native-centre flag from a ShaderInfo,
 * writes all lines at once and keeps them. Because equals and hashCode include those lines, two
 * requests that differ only in native centring still count as separate cases when the container
 * removes duplicates.
 */
package sk.dalsalio.hud.model.position;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import sk.dalsalio.hud.model.LayerScale;

public class PositionCase {

    private final ScreenPosition position;
    private final boolean outlined;
    private final LayerScale scale;
    private final List<String> lines = new LinkedList<>();

    public PositionCase(ShaderInfo shaderInfo) {
        this.position = shaderInfo.getPosition();
        this.outlined = shaderInfo.isOutlined();
        this.scale = shaderInfo.getScale();
        int oX = position.getOffset()
                         .getX();
        int oY = position.getOffset()
                         .getY();
        // Scale lines appear only for a scaled layer, and then only for an axis whose factor is
        // not 1, so a 2.0 by 1.0 scale yields just the x line.
        if (this.scale != LayerScale.UNSCALED) {
            double sX = this.scale.getX();
            double sY = this.scale.getY();
            if (sX != 1) {
                this.lines.add(
                    PositionContainer.getTabs(4) + "scale.x = " + sX + ";"
                );
            }
            if (sY != 1) {
                this.lines.add(
                    PositionContainer.getTabs(4) + "scale.y = " + sY + ";"
                );
            }
        }
        // Both axes are negated and y is measured from the bottom: relativeY 20.0 with an offset y
        // of -3 gives a y line with 80.0 and "+3".
        this.lines.add(
            getPositionLine(
                'x',
                position.getRelativeX() * -1f,
                oX * -1
            )
        );
        this.lines.add(
            getPositionLine(
                'y',
                100f - position.getRelativeY(),
                oY * -1
            )
        );
        this.lines.add(
            PositionContainer.getTabs(4)
            + "layer = "
            + position.getOffset()
                      .getZ()
            + ";"
        );
        if (shaderInfo.isNativeCenter()) {
            this.lines.add(
                PositionContainer.getTabs(4)
                + "pos.x += fract(guiSize.x * 0.5) - (guiScale == 3 ? 1.45 : 0.0);"
            );
        }
        if (this.outlined) {
            this.lines.add(
                PositionContainer.getTabs(4)
                + "outlined = true;"
            );
        }
    }

    public ScreenPosition getPosition() {
        return this.position;
    }

    public List<String> getLines() {
        return this.lines;
    }

    private String getPositionLine(char coord, double relative, int offset) {
        // For relative -25.0 and offset 3 this builds "xOffset = int(guiSize.x * (-25.0/100))+3;";
        // the replace turns a locale's decimal comma into a point.
        StringBuilder string = new StringBuilder(
            PositionContainer.getTabs(4)
        ).append(
            String.format(
                "%cOffset = int(guiSize.%<c * (%.1f/100))",
                coord,
                relative
            )
             .replace(',', '.')
        );
        // A zero offset adds nothing, and negative offsets already carry their minus sign, so only
        // positive ones need an explicit plus.
        if (offset != 0) {
            if (offset > 0) {
                string.append('+');
            }
            string.append(offset);
        }
        return string.append(';')
                     .toString();
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionCase that = (PositionCase) o;
        return outlined == that.outlined && Objects.equals(
            position,
            that.position
        ) && Objects.equals(scale, that.scale) && Objects.equals(
            lines,
            that.lines
        );
    }
    @Override
    public int hashCode() {
        return Objects.hash(position, outlined, scale, lines);
    }

}
