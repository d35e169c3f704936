/*
 * Draws the holder's block coordinates as one line of small bitmap text onto a 128×128 map pixel
 * buffer, with a dark shadow offset one pixel right and one scale step down. render builds an
 * "X:.. Y:.. Z:.." string, centres it horizontally, looks up each character's 3×5 glyph in a
 * static table built once by buildGlyphs and rows, and hands it to drawGlyph. The resource pack
 * fallback setting picks the layout: outside fallback the text sits at row 8 with 4× vertical
 * stretch written row-major, in fallback at the constructor's clamped row, unstretched and written
 * transposed. Fullscreen maps get nothing.
 */
package sk.dalsalio.minimap.map.renderer;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.map.MapPalette;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.fullscreen.FullscreenSecondaryMinimapLayer;

public final class CoordinatesOverlayRenderer implements SecondaryMinimapLayerRenderer {
    private static final int GLYPH_WIDTH = 3;

    private static final int GLYPH_HEIGHT = 5;

    private static final int GLYPH_SPACING = 1;

    private static final byte LABEL_COLOR = MapPalette.matchColor(Color.YELLOW);

    private static final byte VALUE_COLOR = MapPalette.matchColor(Color.WHITE);

    private static final byte SHADOW_COLOR = MapPalette.matchColor(new Color(20, 20, 20));

    /**
     * Maps an uppercase character to five row bitmasks, one per glyph row, with the leftmost pixel
     * in the highest of the three bits.
     */
    private static final Map<Character, int[]> GLYPHS = buildGlyphs();

    private final int textY;

    public CoordinatesOverlayRenderer(int textY) {
        // Clamps into 0..121 so the 5-row glyph plus its shadow stays on the 128-row map, for
        // example 200 becomes 121 and -3 becomes 0.
        this.textY = Math.max(0, Math.min(128 - GLYPH_HEIGHT - 2, textY));
    }

    @Override
    public void render(Minimap minimap, SecondaryMinimapLayer layer, byte[] data) {
        // Both the coordinates access check and the minimap's own toggle must pass before anything
        // is drawn.
        if (!HudAccess.has(minimap.holder(), "dalsalio.minimap.coordinates") || !minimap.coordinatesEnabled()) {
            return;
        }
        Location location = minimap.holder().getLocation();
        String text = "X:" + location.getBlockX() + " Y:" + location.getBlockY() + " Z:" + location.getBlockZ();
        int textWidth = textWidth(text);
        // For "X:10 Y:64 Z:-5" (14 chars) the width is 55, so x = 64 - 27 = 37, inside the bounds
        // 2..71; text wider than 124 starts at 2 and drawGlyph clips what runs past the right
        // edge.
        int centeredX = Math.max(2, Math.min(128 - 2 - textWidth, 64 - (textWidth / 2)));
        int x = centeredX;
        char[] characters = text.toCharArray();
        for (char raw : characters) {
            char character = Character.toUpperCase(raw);
            // Characters missing from the table draw as blank but still advance the cursor.
            int[] glyph = GLYPHS.getOrDefault(character, GLYPHS.get(' '));
            // The colon counts as a label character, so "X:" is yellow and only the numbers and
            // minus sign are white.
            byte color = isLabelChar(character) ? LABEL_COLOR : VALUE_COLOR;
            boolean fancy = !Config.instance().resourcePack.fallbackMode();
            // Outside fallback mode the row given to the constructor is ignored.
            int drawY = fancy ? 8 : this.textY;
            int scale = fancy ? 4 : 1;
            // The shadow is drawn first so the coloured glyph overwrites it where they overlap.
            drawGlyph(data, x + 1, drawY + scale, glyph, SHADOW_COLOR, scale, fancy);
            drawGlyph(data, x, drawY, glyph, color, scale, fancy);
            // The advance is never scaled, matching textWidth, since scale only stretches rows
            // vertically.
            x += GLYPH_WIDTH + GLYPH_SPACING;
        }
    }

    @Override
    public void renderFullscreen(FullscreenMinimap minimap, FullscreenSecondaryMinimapLayer layer, int centerX, int centerZ, byte[] data) {
    }

    private static boolean isLabelChar(char character) {
        return character == 'X' || character == 'Y' || character == 'Z' || character == ':';
    }

    private static int textWidth(String text) {
        // Drops the trailing spacing after the last glyph, for example "X:0" gives 3 × 4 - 1 = 11.
        return text.isEmpty() ? 0 : text.length() * (GLYPH_WIDTH + GLYPH_SPACING) - GLYPH_SPACING;
    }

    private static void drawGlyph(byte[] data, int x, int y, int[] glyph, byte color, int scale, boolean fancy) {
        for (int row = 0; row < GLYPH_HEIGHT; row++) {
            int bits = glyph[row];
            for (int column = 0; column < GLYPH_WIDTH; column++) {
                // Reads bits most significant first: for row bits 101 (5) column 0 tests mask 4
                // (set), column 1 mask 2 (clear), column 2 mask 1 (set).
                if ((bits & (1 << (GLYPH_WIDTH - 1 - column))) == 0) {
                    continue;
                }
                int px = x + column;
                for (int sy = 0; sy < scale; sy++) {
                    int py = y + row * scale + sy;
                    // Pixels falling outside the 128×128 buffer are silently skipped rather than
                    // wrapped.
                    if (px >= 0 && px < 128 && py >= 0 && py < 128) {
                        // row-major in one mode, column-major (transposed) in the other
                        data[fancy ? py * 128 + px : px * 128 + py] = color;
                    }
                }
            }
        }
    }

    /**
     * Covers only space, colon, minus, digits and X, Y, Z, which is every character render's
     * string can contain.
     */
    private static Map<Character, int[]> buildGlyphs() {
        Map<Character, int[]> glyphs = new HashMap<>();
        glyphs.put(' ', rows("000", "000", "000", "000", "000"));
        glyphs.put(':', rows("000", "010", "000", "010", "000"));
        glyphs.put('-', rows("000", "000", "111", "000", "000"));
        glyphs.put('0', rows("111", "101", "101", "101", "111"));
        glyphs.put('1', rows("010", "110", "010", "010", "111"));
        glyphs.put('2', rows("111", "001", "111", "100", "111"));
        glyphs.put('3', rows("111", "001", "111", "001", "111"));
        glyphs.put('4', rows("101", "101", "111", "001", "001"));
        glyphs.put('5', rows("111", "100", "111", "001", "111"));
        glyphs.put('6', rows("111", "100", "111", "101", "111"));
        glyphs.put('7', rows("111", "001", "001", "001", "001"));
        glyphs.put('8', rows("111", "101", "111", "101", "111"));
        glyphs.put('9', rows("111", "101", "111", "001", "111"));
        glyphs.put('X', rows("101", "101", "010", "101", "101"));
        glyphs.put('Y', rows("101", "101", "010", "010", "010"));
        glyphs.put('Z', rows("111", "001", "010", "100", "111"));
        return glyphs;
    }

    private static int[] rows(String... rows) {
        int[] result = new int[GLYPH_HEIGHT];
        for (int i = 0; i < GLYPH_HEIGHT; i++) {
            // Parses each row as binary, for example "101" becomes 5; fewer than five strings
            // would throw.
            result[i] = Integer.parseInt(rows[i], 2);
        }
        return result;
    }
}
