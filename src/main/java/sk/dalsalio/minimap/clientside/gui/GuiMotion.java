/*
 * Maps signed motion in 1/32 blocks to 6-bit indices -31..31 and back.
 */
package sk.dalsalio.minimap.clientside.gui;

/**
 * Piecewise-linear codec for per-tick motion given in 1/32-block units,
 * finer near rest and coarser for faster movement.
 */
final class GuiMotion {

    /**
     * 256 is 8 blocks.
     */
    static final int LIMIT_Q32 = 256;

    private GuiMotion() {}

    static boolean continuous(long dx, long dz) {
        return dx >= -LIMIT_Q32 && dx <= LIMIT_Q32
                && dz >= -LIMIT_Q32 && dz <= LIMIT_Q32;
    }

    static int encode(int delta) {
        double blocks = Math.abs((double) delta) / 32.0;
        // 1/8-block steps up to 2 blocks, 1/4-block steps up to 5, then whole blocks: 40 maps to
        // 10, 96 to 20, and 256 to 31.
        int magnitude = blocks < 2.0
                ? (int) Math.round(blocks * 8.0)
                : blocks < 5.0
                        ? 16 + (int) Math.round((blocks - 2.0) * 4.0)
                        : 28 + (int) Math.round(blocks - 5.0);
        magnitude = Math.min(31, magnitude);
        return delta < 0 ? -magnitude : magnitude;
    }

    /**
     * Returns blocks, not 1/32 units, so 20 decodes to 3.0.
     */
    static double decode(int signedIndex) {
        int magnitude = Math.abs(signedIndex);
        double blocks = magnitude < 16
                ? magnitude / 8.0
                : magnitude < 28 ? 2.0 + (magnitude - 16) / 4.0 : 5.0 + magnitude - 28.0;
        return signedIndex < 0 ? -blocks : blocks;
    }
}
