package sk.dalsalio.hud.map;

public final class TileWindow {
    private TileWindow() {
    }

    /**
     * Composes a 128x128 window from four wrap-around tiles shifted by the given offsets.
     * Indexes use {@code row * 128 + column}.
     */
    public static void compose(
            byte[] origin,
            byte[] right,
            byte[] down,
            byte[] diagonal,
            int rowOffset,
            int columnOffset,
            byte[] target
    ) {
        for (int row = 0; row < 128; row++) {
            // Output row r reads source row (r - columnOffset) mod 128; rows above columnOffset
            // come from diagonal and down.
            int sourceRow = ((row - columnOffset) & 127) * 128;
            byte[] firstTile = row < columnOffset ? diagonal : right;
            byte[] secondTile = row < columnOffset ? down : origin;
            // rowOffset must be 0 to 128: the last rowOffset bytes of the first tile, then the
            // start of the second.
            System.arraycopy(firstTile, sourceRow + (128 - rowOffset), target, row * 128, rowOffset);
            System.arraycopy(secondTile, sourceRow, target, row * 128 + rowOffset, 128 - rowOffset);
        }
    }
}
