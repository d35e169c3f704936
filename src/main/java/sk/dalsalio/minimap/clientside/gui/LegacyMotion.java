/*
 * Encodes a marker's offset from the viewer and its per-tick velocity into a layer buffer, one
 * byte per bit with 4 meaning set, alongside a time phase and a fixed trailing byte.
 */
package sk.dalsalio.minimap.clientside.gui;

final class LegacyMotion {
    private LegacyMotion() {}

    static void write(byte[] data, double dx, double dz, double previousDx, double previousDz,
                      long tick) {
        double velocityX = dx - previousDx;
        double velocityZ = dz - previousDz;
        // Jumps larger than 8 blocks are treated as no motion.
        if (Math.abs(velocityX) > 8.0 || Math.abs(velocityZ) > 8.0) {
            velocityX = 0.0;
            velocityZ = 0.0;
        }
        // Values are fixed point at 1/4096 block, so 1.5 becomes 6144, each written as 32
        // bit-bytes from offset 512.
        int[] words = {
            (int) Math.round(dx * 4096.0),
            (int) Math.round(dz * 4096.0),
            (int) Math.round(velocityX * 4096.0),
            (int) Math.round(velocityZ * 4096.0)
        };
        for (int word = 0; word < 4; word++) {
            for (int bit = 0; bit < 32; bit++) {
                data[512 + word * 32 + bit] =
                    (words[word] & (1 << bit)) == 0 ? (byte) 0 : (byte) 4;
            }
        }
        // Stationary markers get phase 0; moving ones get tick + 1 modulo 24000 in 16 bits.
        int phase = velocityX == 0.0 && velocityZ == 0.0 ? 0
            : (int) Math.floorMod(tick + 1, 24000L);
        for (int bit = 0; bit < 16; bit++) {
            data[640 + bit] =
                (phase & (1 << bit)) == 0 ? (byte) 0 : (byte) 4;
        }
        for (int bit = 0; bit < 8; bit++) {
            data[656 + bit] =
                (0x4d & (1 << bit)) == 0 ? (byte) 0 : (byte) 4;
        }
    }
}
