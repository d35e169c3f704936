/*
 * Converts ARGB pixels to byte color indexes 4 to 247 by a weighted nearest-color search over
 * channel values read from MaterialMapColor at class load. A 4096-entry table holds the
 * precomputed answer for each combination of the top four bits of red, green and blue; match reads
 * that table, nearest does the full search, and pixels applies match row by row.
 */
package sk.dalsalio.hud.map;

import java.awt.image.BufferedImage;

import net.minecraft.world.level.material.MaterialMapColor;

/** Maps overlay colors to nearest map palette colors. */
public final class IconColors {
    private static final int FIRST = 4;
    private static final int END = 248;
    private static final int[] RED = new int[END];
    private static final int[] GREEN = new int[END];
    private static final int[] BLUE = new int[END];
    private static final byte[] LOOKUP = new byte[4096];

    private IconColors() {
    }

    static {
        for (int i = FIRST; i < END; i++) {
            int palette = MaterialMapColor.a[i >>> 2].a(i & 3);
            RED[i] = palette & 0xFF;
            GREEN[i] = palette >>> 8 & 0xFF;
            BLUE[i] = palette >>> 16 & 0xFF;
        }

        for (int i = 0; i < LOOKUP.length; i++) {
            // Index i holds the red, green and blue nibbles in bits 8-11, 4-7 and 0-3, and each is
            // moved back into the high nibble of its channel; for example, i = 309 gives rgb
            // 0x103050.
            LOOKUP[i] = nearest(
                    (i >>> 8) << 20 | ((i >>> 4) & 0xF) << 12 | (i & 0xF) << 4
            );
        }
    }

    public static byte match(int argb) {
        if (argb >>> 24 < 128) {
            return 0;
        }

        // For argb 0xFF123456 the nibbles 1, 3 and 5 give index 1*256 + 3*16 + 5 = 309.
        return LOOKUP[((argb >>> 20) & 0xF) * 256 + ((argb >>> 12) & 0xF) * 16 + ((argb >>> 4) & 0xF)];
    }

    public static byte nearest(int rgb) {
        int red = rgb >>> 16 & 0xFF;
        int green = rgb >>> 8 & 0xFF;
        int blue = rgb & 0xFF;
        int bestDistance = Integer.MAX_VALUE;
        int best = FIRST;

        for (int i = FIRST; i < END; i++) {
            int dr = red - RED[i];
            int dg = green - GREEN[i];
            int db = blue - BLUE[i];
            int rMean = red + RED[i];
            // The largest single term is 2048 * 255 * 255, about 133 million, so the sum stays
            // below Integer.MAX_VALUE, and the strict comparison keeps the lowest index on ties.
            int distance = (1024 + rMean) * dr * dr + 2048 * dg * dg + (1534 - rMean) * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }

        return (byte) best;
    }

    public static byte[] pixels(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // multiplyExact throws ArithmeticException rather than wrapping on huge images.
        byte[] colors = new byte[Math.multiplyExact(width, height)];
        int[] row = new int[width];

        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++) {
                colors[y * width + x] = match(row[x]);
            }
        }

        return colors;
    }
}
