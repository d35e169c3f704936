/*
 * Packs 32-bit colors into a byte array of nibble symbols and sorts a color into one of 16 slots.
 * encode leaves HEADER_ROWS rows of 128 bytes zero for the caller to fill and writes each color as
 * 8 bytes, most significant nibble first, each value offset by 4.
 */
package sk.dalsalio.minimap.clientside.gui;

public final class LegacyRgba {
    public static final int MAX_PIXELS = 0x780;
    public static final int HEADER_ROWS = 8;

    private LegacyRgba() {
    }

    public static byte[] encode(int[] colors) {
        if (colors.length > MAX_PIXELS) {
            throw new IllegalArgumentException("RGBA tile exceeds map capacity");
        }
        // The length is rounded up to whole 128-byte rows; for example, 10 colors need 1024 + 80 =
        // 1104 bytes, which rounds to 1152.
        byte[] raw = new byte[(HEADER_ROWS * 128 + colors.length * 8 + 127) / 128 * 128];
        for (int i = 0; i < colors.length; i++) {
            for (int p = 0; p < 8; p++) {
                int shift = (7 - p) * 4;
                raw[HEADER_ROWS * 128 + i * 8 + p] =
                        (byte) (4 + (colors[i] >>> shift & 15));
            }
        }
        return raw;
    }

    /**
     * Family 2 is gray (all channels equal, so black counts as gray), 3 is pure red, 0 is red
     * below green, and 1 is everything else. The shade compares the family's channel with three
     * thresholds, where at or below dark gives 3, and the result is family * 4 + shade. Example:
     * gray 0x80 is above 0x7a but not above 0x9b, so shade 0 and result 8.
     */
    public static int nibble(int color) {
        int red = color >>> 16 & 255;
        int green = color >>> 8 & 255;
        int blue = color & 255;
        int family;
        int value;
        int dark;
        int low;
        int high;
        if (red == green && green == blue) {
            family = 2;
            value = red;
            dark = 0x7a;
            low = 0x9b;
            high = 0xb9;
        } else if (green == 0 && blue == 0) {
            family = 3;
            value = red;
            dark = 0x9d;
            low = 0xc8;
            high = 0xed;
        } else if (red < green) {
            family = 0;
            value = green;
            dark = 0x6d;
            low = 0x8b;
            high = 0xa5;
        } else {
            family = 1;
            value = red;
            dark = 0x98;
            low = 0xc1;
            high = 0xe6;
        }
        int shade = value <= dark
                ? 3
                : value <= low
                        ? 0
                        : value <= high ? 1 : 2;
        return family * 4 + shade;
    }
}
