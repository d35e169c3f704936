/*
 * Turns a width-by-height array of color bytes into a text component of glyph runs. encode checks
 * the canvas, splits it into chunks of whole rows and tags each chunk's text shadow with its
 * index, block size and fullscreen id. chunk walks the pixels, grouping them into uniform runs or
 * literal groups of one to three, and writes each as position codes followed by an alias codepoint
 * carrying its parameter.
 */
package sk.dalsalio.minimap.clientside.gui;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;

import sk.dalsalio.hud.compat.TextCompat;

/** Encodes fullscreen color canvases into bundled GUI text components. */
public final class GuiFullscreenBundles {
    public static final int ALIAS_BASE = 0x0F_0000;
    public static final int DELTA_BASE = 0x00_E600;
    public static final int MAX_RUN = 128;

    private GuiFullscreenBundles() {}
    /**
     * Aliases 0..65,533 map upward from 0xF0000; 65,534 and 65,535 move to 0x100000 and 0x100001,
     * skipping the Unicode noncharacters U+FFFFE and U+FFFFF.
     */
    public static int aliasCodepoint(int alias) {
        if (alias < 0 || alias > 65_535) throw new IllegalArgumentException("fullscreen alias");
        return alias < 65_534 ? ALIAS_BASE + alias : 0x100000 + alias - 65_534;
    }

    public static Component encode(byte[] colors, int width, int height, int version, int fullscreenId) {
        // Sides must be positive multiples of 128 with width at most 16,000, area at most
        // 4,000,000 and equal to colors.length; version 0..2, fullscreenId 0..255.
        if (width <= 0 || width > 16_000 || height <= 0 || width % MAX_RUN != 0 || height % MAX_RUN != 0
                || width / MAX_RUN > 255 || height / MAX_RUN > 255
                || (long)width * height > 4_000_000L || colors.length != (long)width * height
                || version < 0 || version > 2 || fullscreenId < 0 || fullscreenId > 255)
            throw new IllegalArgumentException("fullscreen canvas");
        // Width 1,024 gives 15 rows per chunk, so height 768 needs 52 chunks.
        int rowsPerChunk = 16_000 / width;
        int chunks = (height + rowsPerChunk - 1) / rowsPerChunk;
        if (chunks > 256) throw new IllegalArgumentException("fullscreen chunks");
        TextComponent.Builder out = Component.text();
        Key key = Key.key("dalsalio_gui:fullscreen_bundle/v" + version);
        for (int row = 0, chunk = 0; row < height; row += rowsPerChunk, chunk++) {
            int rows = Math.min(rowsPerChunk, height - row);
            // Bits 0-7 hold width blocks, 8-15 height blocks, 16-23 the chunk index (at most 255)
            // and 24-31 fullscreenId.
            int meta = (chunk << 16) | ((height / MAX_RUN) << 8) | (width / MAX_RUN)
                | ((fullscreenId & 0xFF) << 24);
            out.append(chunk(colors, row * width, rows * width, width, height, TextCompat.shadow(
                GuiMinimapWire.style(key, 0), meta)));
        }
        return out.asComponent();
    }

    private static Component chunk(byte[] colors, int start, int length, int width, int height,
                                   Style style) {
        TextComponent.Builder out = Component.text();
        StringBuilder glyphs = new StringBuilder(GuiMinimapWire.STRING_CHARACTER_LIMIT);
        int oldCursor = 0, oldKind = -1, oldRunLength = 0, oldColor = 0;
        for (int i = 0; i < length;) {
            int index = start + i;
            // Runs never start on the border and stop at 128 pixels or three pixels before the
            // row's right edge.
            int run = runLength(colors, index, width, height);
            int kind, param, color;
            // Uniform runs of four or more pixels are sent as one kind-3 glyph
            if (run >= 4) { kind = 3; param = run - 1; color = Byte.toUnsignedInt(colors[index]); }
            else {
                // A literal takes the next pixel only while it stays in the same row and chunk,
                // neither pixel is border and that pixel starts no uniform run; param packs the
                // first two colors.
                for (run = 1; run < 3 && i + run < length && (index + run) / width == index / width
                        && !border(index + run, width, height) && !border(index, width, height)
                        && runLength(colors, index + run, width, height) < 4; run++) {}
                kind = run - 1; param = Byte.toUnsignedInt(colors[index]);
                if (run > 1) param |= Byte.toUnsignedInt(colors[index + 1]) << 8;
                color = run > 2 ? Byte.toUnsignedInt(colors[index + 2]) : 0;
            }
            // i stays below 16,384 so it fits 14 bits; i = 10, kind 3, color 7 gives (49,162 << 8)
            // | 7 = 12,585,479.
            int encoded = ((i | (kind << 14)) << 8) | color;
            int delta = encoded - oldCursor;
            // Only the first glyph gets a cursor advance; later ones use a kind-change code and a
            // delta.
            if (oldKind < 0) GuiMinimapWire.advance(glyphs, delta);
            else {
                if (kind != oldKind) glyphs.append((char)(GuiMinimapWire.RUN_FLAG_SPACE_BASE + (kind - oldKind + 3)));
                // Previous run 1 with unchanged color gives 256 - 5 = 251, one delta character;
                // outside -4..1,018 a run-step and a color-change character are written instead.
                int oldInfo = (oldRunLength * 256) + color - oldColor;
                int colorDelta = oldInfo - 5;
                if (colorDelta >= -4 && colorDelta <= 1_018) glyphs.append((char)(DELTA_BASE + (colorDelta + 4)));
                else { glyphs.append((char)(GuiMinimapWire.RUN_STEP_SPACE_BASE + oldRunLength - 1)); glyphs.append((char)(0xe1fb + color - oldColor + 4)); }
            }
            glyphs.appendCodePoint(aliasCodepoint(param));
            oldCursor = encoded + 5;
            oldKind = kind; oldRunLength = run; oldColor = color; i += run;
            // Long glyph strings are split into separate components once 18,968 chars are reached.
            if (glyphs.length() >= 18_968) { out.append(net.kyori.adventure.text.Component.text(glyphs.toString(), style)); glyphs.setLength(0); }
        }
        // The closing negative advance returns the cursor to zero.
        GuiMinimapWire.advance(glyphs, -oldCursor);
        if (!glyphs.isEmpty()) out.append(net.kyori.adventure.text.Component.text(glyphs.toString(), style));
        return out.asComponent();
    }

    /**
     * Pixels within three of any canvas edge are border and are always sent singly.
     */
    private static boolean border(int i, int width, int height) {
        int x = i % width, y = i / width;
        return x < 3 || x >= width - 3 || y < 3 || y >= height - 3;
    }
    private static int runLength(byte[] colors, int i, int width, int height) {
        if (border(i, width, height)) return 1;
        int max = Math.min(MAX_RUN, width - 3 - (i % width)), run = 1;
        while (run < max && colors[i + run] == colors[i]) run++;
        return run;
    }
}
