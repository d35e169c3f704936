/*
 * Computes pixel positions for a six-row chest menu: card rectangles two per row, slot centres for
 * the container and player inventory, and which button a slot falls in. navigation and rootButton
 * map a slot to its centre with slotCenter and test that point against fixed bands. Card derives
 * icon and label offsets from its own size, then encodes its offset from the nearest slot into a
 * head model id.
 */
package sk.dalsalio.hud.menu;

import java.util.ArrayList;
import java.util.List;

/** Pure menu coordinates for cards, buttons and slots. */
public final class MenuGeometry {

    public static final int CONTENT_OFFSET_Y = 2;

    private MenuGeometry() {}

    public static List<Card> cards(List<Kind> kinds) {
        List<Card> cards = new ArrayList<>();
        // Rows round up: 3 kinds give 2 rows, and the odd last card is centred alone at x 55.
        int rows = (kinds.size() + 1) / 2;
        for (int start = 0; start < kinds.size(); start += 2) {
            int row = start / 2;
            int thirdHeight = rows == 3 ? 48 : 60;
            int y = rows == 1 ? 78 : rows == 2 ? row == 0 ? 46 : 122 : 30 + row * 54;
            boolean singleRow = start + 1 == kinds.size();
            int columns = singleRow ? 1 : 2;
            for (int column = 0; column < columns; column++) {
                Kind kind = kinds.get(start + column);
                // Cards are centred in their row band: with 2 rows a 50-high ACTION card shifts
                // down (60 - 50) / 2 = 5.
                int height = rows == 3 ? 48 : kind == Kind.CATEGORY ? 60 : 50;
                cards.add(new Card(start + column, singleRow ? 55 : 18 + column * 74,
                        y + (thirdHeight - height) / 2, 66, height, kind));
            }
        }
        return List.copyOf(cards);
    }

    public static int navigation(int slot) {
        int[] xy = slotCenter(slot, 6);
        // Only hotbar centres (y 207) fall in this band; slot 84 has x 71 and gives 3.
        if (xy == null || xy[1] < 198 || xy[1] >= 214) return -1;
        if (xy[0] >= 18 && xy[0] < 58) return 0;
        if (xy[0] >= 68 && xy[0] < 88) return 3;
        if (xy[0] >= 88 && xy[0] < 108) return 1;
        if (xy[0] >= 118 && xy[0] < 158) return 2;
        return -1;
    }

    public static int[] slotCenter(int slot, int rows) {
        int size = rows * 9;
        // Past the container come 27 main and 9 hotbar slots; with 6 rows slot 60 centres at x
        // 125, y 149.
        if (slot < 0 || slot >= size + 36) return null;
        if (slot < size) {
            return new int[]{17 + slot % 9 * 18, 27 + slot / 9 * 18};
        }
        int inventory = slot - size;
        return new int[]{17 + inventory % 9 * 18,
                rows * 18 + (inventory < 27 ? 41 + inventory / 9 * 18 : 99)};
    }

    public static int rootButton(int slot) {
        int[] xy = slotCenter(slot, 6);
        if (xy == null) return -1;
        if (xy[1] < 20) return -1;
        // the middle column belongs to no button
        if (xy[0] >= 80 && xy[0] < 98) return -1;
        // Container rows 0 to 2 give buttons 0 or 1, rows 3 to 5 give 2 or 3; slot 12 at x 71, y
        // 45 gives 0.
        int side = xy[0] < 89 ? 0 : 1;
        if (xy[1] < 76) return side;
        if (xy[1] < 132) return 2 + side;
        return -1;
    }

    public enum Kind { CATEGORY, ACTION, TOGGLE }

    public static Card rootExtra(int index, boolean quests, boolean admin) {
        int secondRowStart = quests ? 6 : 5;
        boolean firstRow = index < secondRowStart;
        boolean paired = firstRow ? quests : admin;
        // With quests, indices 4 and 5 are 98-wide halves at x -14 and 92; without, index 4 spans
        // 204 wide.
        int local = index - (firstRow ? 4 : secondRowStart);
        int x = -14 + (paired ? local * 106 : 0);
        return new Card(index, x, firstRow ? 144 : 182, paired ? 98 : 204, 28, Kind.ACTION);
    }

    public record Card(int index, int x, int y, int width, int height, Kind kind) {
        public boolean contains(int mouseX, int mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        public int centerX() { return x + width / 2; }

        public int iconSize() { return height >= 58 ? 26 : height <= 48 ? 18 : 22; }

        public int iconY() { return y + (height >= 58 ? 8 : height == 50 ? 6 : 5) + CONTENT_OFFSET_Y; }

        public int labelY() { return iconY() + iconSize() + (height >= 58 ? 3 : 2); }

        public int headSlot() {
            int best = -1;
            int bestDistance = Integer.MAX_VALUE;
            // Checks the 81 container and main inventory slots by Manhattan distance to the icon
            // centre; ties keep the lowest slot.
            for (int slot = 0; slot < 81; slot++) {
                int[] xy = slotCenter(slot, 6);
                int distance = Math.abs(xy[0] - centerX()) + Math.abs(xy[1] - (iconY() + iconSize() / 2));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = slot;
                }
            }
            return best;
        }

        public String headModel() {
            int[] source = slotCenter(headSlot(), 6);
            return "dalsalio:menu/head_" + (centerX() - source[0]) + "_"
                    + (iconY() + iconSize() / 2 - source[1]) + "_" + iconSize();
        }
    }
}
