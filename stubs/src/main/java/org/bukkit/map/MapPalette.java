// Stand-in for the Paper server API (org.bukkit.map), written from DalsalioHUD's calls.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    // Base map colours of Minecraft 1.17; each yields four shades.
    private static final int[] BASE_COLORS = {
        0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
        0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
        0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
        0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
        0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
        0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C,
        0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86,
        0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796
    };
    private static final int[] SHADES = {180, 220, 255, 135};
    private static final Color[] colors = new Color[BASE_COLORS.length * SHADES.length];

    static {
        for (int i = 0; i < BASE_COLORS.length; i++) {
            int rgb = BASE_COLORS[i];
            for (int s = 0; s < SHADES.length; s++) {
                int r = ((rgb >> 16) & 0xFF) * SHADES[s] / 255;
                int g = ((rgb >> 8) & 0xFF) * SHADES[s] / 255;
                int b = (rgb & 0xFF) * SHADES[s] / 255;
                colors[i * SHADES.length + s] = new Color(r, g, b, i == 0 ? 0 : 255);
            }
        }
    }

    private MapPalette() {
    }

    private static double getDistance(Color c1, Color c2) {
        double rmean = (c1.getRed() + c2.getRed()) / 2.0;
        double r = c1.getRed() - c2.getRed();
        double g = c1.getGreen() - c2.getGreen();
        int b = c1.getBlue() - c2.getBlue();
        double weightR = 2 + rmean / 256.0;
        double weightG = 4.0;
        double weightB = 2 + (255 - rmean) / 256.0;
        return weightR * r * r + weightG * g * g + weightB * b * b;
    }

    @Deprecated
    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) {
            return 0;
        }
        int index = 0;
        double best = -1;
        for (int i = 4; i < colors.length; i++) {
            double distance = getDistance(color, colors[i]);
            if (distance < best || best == -1) {
                best = distance;
                index = i;
            }
        }
        return (byte) (index < 128 ? index : -129 + (index - 127));
    }
}
