/*
 * Collects distinct position cases in insertion order and turns each one's list index into a
 * numeric shader id. That id labels the case's generated switch block in build, and ID_TO_ASCENT
 * turns it into the ascent value handed back to callers.
 */
package sk.dalsalio.hud.model.position;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

public class PositionContainer {

    private static final String CASE_FORMAT = "case %d:";
    /**
     * Example: id 100 gives -(100000 + 500) = -100500.
     */
    private static final Function<Integer, Integer> ID_TO_ASCENT = integer -> (integer * 1000 + 500) * -1;

    private final List<PositionCase> positions = new LinkedList<>();

    private static final int[][] EXTENDED_RANGES = {
        {1155, 1240},
        {1405, 1490},
        {1520, 1590},
        {1610, 1690},
        {1855, 1990},
        {2155, 2240},
        {2405, 2490},
        {2655, 2740},
        {2905, 2990},
        {3155, 3240},
        {3405, 3490},
        {3655, 3740},
        {3770, 3990}
    };

    /**
     * Returns the new instance even when an equal case is already stored; getId uses indexOf, so
     * it still resolves to the stored case's id.
     */
    public PositionCase add(ShaderInfo shaderInfo) {
        PositionCase possibleCase = new PositionCase(shaderInfo);
        if (!this.positions.contains(possibleCase)) {
            this.positions.add(possibleCase);
        }
        return possibleCase;
    }

    private int getId(PositionCase positionCase) {
        return shaderId(this.positions.indexOf(positionCase));
    }

    /**
     * The first 400 indices map to 100..499. Later ones fill EXTENDED_RANGES in order, with each
     * range's end excluded, so index 400 becomes 1155 and index 485 becomes 1405.
     */
    static int shaderId(int index) {
        if (index < 0 || index >= 1400) {
            throw new IllegalStateException("HUD layout exceeds the supported shader position count");
        }
        if (index < 400) return index + 100; // 100..499

        int remaining = index - 400;
        for (int[] range : EXTENDED_RANGES) {
            int count = range[1] - range[0];
            if (remaining < count) return range[0] + remaining;
            remaining -= count;
        }
        throw new IllegalStateException("HUD layout exceeds the reserved shader position count");
    }

    /**
     * True once a 401st case exists, the first whose id comes from the extended ranges.
     */
    public boolean usesExtendedIds() {
        return positions.size() > 400;
    }

    private int getAscent(PositionCase positionCase) {
        return ID_TO_ASCENT.apply(getId(positionCase));
    }

    public int addThenGetAscent(ShaderInfo shaderInfo) {
        return getAscent(add(shaderInfo));
    }

    public List<String> build() {
        List<String> output = new LinkedList<>();
        for (PositionCase positionCase : this.positions) {
            output.add(
                getTabs(3) + String.format(CASE_FORMAT, getId(positionCase))
            );
            output.addAll(positionCase.getLines());
            output.add(getTabs(4) + "break;");
        }
        return output;
    }
    /**
     * Four spaces per level; a negative count gives an empty string.
     */
    public static String getTabs(int count) {
        return "    ".repeat(Math.max(0, count));
    }
}
