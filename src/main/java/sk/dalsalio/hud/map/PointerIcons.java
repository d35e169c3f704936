/*
 * Draws two pointer icons in code: "player" as a 5x7 arrow tapering to one pixel at the top row,
 * and "offscreen_player" as a 6x6 square with its corners cut off; any other name returns null.
 */
package sk.dalsalio.hud.map;

import java.awt.image.BufferedImage;

import sk.dalsalio.minimap.map.icon.MinimapIcon;

public final class PointerIcons {
    private PointerIcons() {
    }

    public static MinimapIcon create(String name) {
        boolean arrow = name.equals("player");
        if (!arrow && !name.equals("offscreen_player")) return null;
        int width = arrow ? 5 : 6;
        int height = arrow ? 7 : 6;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean alpha = arrow
                        ? Math.abs(x - 2) <= (y == 6 ? 1 : Math.min(2, y))
                        : x != 0 && x != 5 || y != 0 && y != 5;
                // Pixels outside the shape stay fully transparent, and shape pixels that are not
                // filled stay opaque black.
                if (!alpha) continue;
                boolean fill = arrow
                        ? y > 0 && y < 6 && Math.abs(x - 2) < Math.min(2, y)
                        : x > 0 && x < 5 && y > 0 && y < 5;
                int shade = 0;
                if (fill) {
                    int edge = (arrow
                            ? Math.abs(x - 2) + Math.max(0, Math.max(3 - y, y - 4))
                            : Math.max(0, Math.max(2 - x, x - 3)) + Math.max(0, Math.max(2 - y, y - 3)));
                    // edge counts steps out from the center, so square pixel (1,1) gives 1 + 1 = 2
                    // and is shaded 0xBC.
                    shade = edge == 0 ? 0xFF : edge == 1 ? 0xE0 : 0xBC;
                }
                image.setRGB(x, y, 0xFF000000 | shade * 0x010101);
            }
        }
        return MinimapIcon.fromBufferedImage(name, image);
    }
}
