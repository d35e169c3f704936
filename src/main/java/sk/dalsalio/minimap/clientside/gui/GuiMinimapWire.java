/*
 * Packs minimap data into Adventure text components. Header values are read from pixel rows, where
 * a pixel equal to 4 is a set bit. Markers and poses are bit-packed into one 64-bit word, which
 * dataGlyph splits into a text-shadow colour, a signed horizontal cursor and a glyph alias. Pixel
 * rasters become strings of private-use glyphs joined by advance glyphs. Each writer counts five
 * units for every glyph without an entry in advanceFor and ends by advancing back by its total, so
 * writers and advanceFor must change together. Long strings are split into sibling components near
 * STRING_CHARACTER_LIMIT.
 */
package sk.dalsalio.minimap.clientside.gui;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import sk.dalsalio.hud.compat.TextCompat;

public final class GuiMinimapWire {

    public static final int TERRAIN_WIDTH = 144;
    public static final int CHUNK_ROWS = 100;
    public static final int ALIAS_BASE = 0xe000;
    public static final int DELTA_BASE = 0xe100;
    public static final int POSITIVE_SPACE_BASE = 0xe400;
    /**
     * Sits 32 code points above the positive spaces; advance uses only 24 bits per sign, so the
     * two ranges never overlap.
     */
    public static final int NEGATIVE_SPACE_BASE = POSITIVE_SPACE_BASE + 32;
    public static final int RADAR_ALIAS_BASE = 0xe800;
    /**
     * Seven code points, one per run-length change from -3 to +3, as decoded by advanceFor.
     */
    public static final int RUN_FLAG_SPACE_BASE = 0xe500;
    public static final int RUN_STEP_SPACE_BASE = 0xe510;
    public static final int POSE_ALIAS_BASE = 0x4000;
    public static final int POSE_RENDER_TICK_OFFSET = 1;

    /**
     * Writers flush once a chunk reaches this limit minus 32. One step appends at most 25
     * characters (24 advance glyphs and an alias), so a chunk stays under the limit.
     */
    static final int STRING_CHARACTER_LIMIT = 19_000;

    private GuiMinimapWire() {}

    /** Reads eight pixels of one 128-wide row as the bits of an unsigned byte; a pixel value of 4 is a set bit. */
    public static int unsigned(byte[] pixels, int chunkX, int row) {
        int value = 0;
        // The row pitch is fixed at 128 whatever the array size. Bit 0 is the leftmost pixel, so
        // pixels 4,0,0,0,0,0,0,4 read as 1 + 128 = 129.
        int offset = row * 128 + chunkX;
        for (int bit = 0; bit < 8; bit++) {
            if (pixels[offset + bit] == 4) value |= 1 << bit;
        }
        return value;
    }

    /**
     * Reads four byte-cells little-endian, so the byte at x is least significant; a set top bit
     * makes the result negative.
     */
    public static int integer(byte[] pixels, int x, int row) {
        return unsigned(pixels, x, row)
                | unsigned(pixels, x + 8, row) << 8
                | unsigned(pixels, x + 16, row) << 16
                | unsigned(pixels, x + 24, row) << 24;
    }

    /**
     * Reads two byte-cells little-endian, giving 0 to 65535.
     */
    public static int shortUnsigned(byte[] pixels, int x, int row) {
        return unsigned(pixels, x, row) | unsigned(pixels, x + 8, row) << 8;
    }

    /** Mixed-radix index built from header values in row 0. */
    public static int variant(byte[] pixels) {
        // The result is 0 to 35. For example, size 1, left side, square and profile 2 give
        // ((1*2+0)*2+1)*3+2 = 17.
        int size = Math.min(2, unsigned(pixels, 25, 0));
        int rightSide = pixels[17] == 4 ? 1 : 0;
        int square = unsigned(pixels, 33, 0) > 0 ? 1 : 0;
        int colorProfile = Math.min(2, unsigned(pixels, 57, 0));
        return ((size * 2 + rightSide) * 2 + square) * 3 + colorProfile;
    }

    public static int layout(byte[] pixels) {
        // Dropping the colour-profile digit leaves 0 to 11.
        return variant(pixels) / 3;
    }

    /** Bits 0-4 come from row 2 unless the bytes at columns 33 and 41 match; bit 5 mirrors bit 5 of column 41. */
    public static int zoomAlias(byte[] pixels) {
        // Example: column 33 holds 10 and column 41 holds 40, so the bytes differ and bits 0-4
        // come from the 16 bits starting at column 17; 40 & 63 is above 31, so 32 is added.
        int zoomTarget = unsigned(pixels, 41, 2);
        return (unsigned(pixels, 33, 2) == zoomTarget ? 0 : shortUnsigned(pixels, 17, 2) & 31)
                | ((zoomTarget & 63) > 31 ? 32 : 0);
    }

    public static int terrainColor(int x, int z, byte[] pixels) {
        // Keeps only the low eight bits of x and z, and puts the row-2 byte at column 33 in bits
        // 16-23.
        return (x & 255) | ((z & 255) << 8) | (unsigned(pixels, 33, 2) << 16);
    }

    public static Key font(String layout, int frame) {
        // Zero-pads frames below 10 to two digits, so layout "main" with frame 7 gives
        // dalsalio_gui:main/v07.
        return Key.key("dalsalio_gui",
                layout + "/v" + (frame < 10 ? "0" : "") + frame);
    }

    public static Key font(String layout, int frame, int quality) {
        // Quality 0 keeps the plain path; any other value is clamped to 0..5 as a "tN/" prefix, so
        // quality 9 gives "t5/main".
        String path = quality == 0 ? layout : "t" + Math.max(0, Math.min(5, quality)) + "/" + layout;
        return font(path, frame);
    }

    public static Style style(Key font, int color) {
        // Shadow 0 is passed through TextCompat.shadow, and each decoration is set to false
        // explicitly, so decorations inherited from a parent component do not apply.
        return TextCompat.shadow(Style.style()
                        .font(font)
                        .color(TextColor.color(color)),
                0)
                .decoration(TextDecoration.BOLD, false)
                .decoration(TextDecoration.ITALIC, false)
                .decoration(TextDecoration.UNDERLINED, false)
                .decoration(TextDecoration.STRIKETHROUGH, false)
                .decoration(TextDecoration.OBFUSCATED, false)
                .build();
    }

    public static Component quad(Style style, int alias) {
        StringBuilder out = new StringBuilder();
        out.append((char) (ALIAS_BASE + alias));
        // A five-unit glyph followed by an advance of -5 leaves the cursor where it started.
        advance(out, -5);
        return Component.text(out.toString(), style);
    }

    /**
     * shadowArgb is always odd, cursor is signed, and alias holds up to ten bits.
     */
    public record DataGlyph(int shadowArgb, int cursor, int alias) {}

    /**
     * Bits 0-30 become the shadow shifted up with bit 0 set. Bits 31-54 become the cursor,
     * recentred to -8388608..8388607. Bits 55-63 become alias bits 0-8, and bit 0 of shift becomes
     * alias bit 9. For example, 1L << 31 gives shadow 1, cursor -8388607 and alias 0.
     */
    public static DataGlyph dataGlyph(long fields, int shift) {
        return new DataGlyph(
                (int) (fields & 0x7fff_ffffL) << 1 | 1,
                (int) (fields >>> 31 & 0xff_ffffL) - 8_388_608,
                (int) (fields >>> 55) | (shift & 1) << 9);
    }

    public static Component dataComponent(Key font, DataGlyph glyph, int sharedAlias) {
        StringBuilder value = new StringBuilder(52);
        // The cursor moves to the glyph and, after the alias, back by cursor + 5 so the net
        // advance is zero. Both advances stay below 2^24, and the capacity of 52 covers two
        // 24-glyph advances plus the alias.
        advance(value, glyph.cursor());
        value.append((char) (sharedAlias + glyph.alias()));
        advance(value, -glyph.cursor() - 5);
        Style style = TextCompat.shadow(style(font, 0), glyph.shadowArgb());
        return Component.text(value.toString(), style);
    }

    public static DataGlyph radar(double x, double z, double velocityX, double velocityZ,
                                  long frame, int scale, int aliases, int flip,
                                  int tint, int mode) {
        // Positions are in 1/32 blocks masked to 13 bits, so they wrap every 256 blocks; for
        // example, x = -0.5 gives -16 & 0x1fff = 8176.
        long x32 = Math.round(x * 32.0) & 0x1fff;
        long z32 = Math.round(z * 32.0) & 0x1fff;
        // Velocity in 1/16 blocks is clamped to -64..63 and stored as a 7-bit two's-complement
        // value.
        long dx = Math.max(-64, Math.min(63, Math.round(velocityX * 16.0)));
        long dz = Math.max(-64, Math.min(63, Math.round(velocityZ * 16.0)));
        // Bits 55-63 feed the alias, so the top two bits of aliases, flip, tint and mode choose
        // the glyph. Bit 1 of mode selects alias bit 9 through the shift argument.
        long metadata = x32 | z32 << 13
                | ((dx & 0x7f) << 26)
                | ((dz & 0x7f) << 33)
                | ((frame & 31) << 40)
                | ((long) Math.max(1, Math.min(10, scale)) << 45)
                | ((long) (aliases & 255) << 49)
                | ((long) (flip & 31) << 57)
                | ((long) (tint & 1) << 62)
                | ((long) (mode & 1) << 63);
        return dataGlyph(metadata, mode >>> 1 & 1);
    }

    public static DataGlyph icon(double x, double z, int aliases, int flip, int tint,
                                 boolean local, boolean ownParty) {
        // Positions are in 1/16 blocks over 16 bits, wrapping every 4096 blocks. Bit 15 of z lands
        // in cursor bit 0, and the remaining fields all lie in the cursor, so the alias is always
        // 0.
        long x16 = Math.round(x * 16.0) & 0xffff;
        long z16 = Math.round(z * 16.0) & 0xffff;
        long metadata = x16 | z16 << 16 | ((long) (aliases & 255) << 32)
                | ((long) (flip & 31) << 40)
                | ((long) (tint & 1) << 45)
                | (local ? 1L << 46 : 0)
                | (ownParty ? 1L << 47 : 0);
        return dataGlyph(metadata, 0);
    }

    public static DataGlyph poseIcon(double x, double z, int direction, int pitch,
                                     long poseTick, int aliases, int flip, int tint,
                                     boolean local, boolean ownParty) {
        int dx = GuiMotion.encode(direction);
        int dz = GuiMotion.encode(pitch);
        // The tick is stored only when there is motion; otherwise it is 0, and a moving pose
        // carries poseTick + 1.
        long tick = dx == 0 && dz == 0 ? 0 : poseTick + POSE_RENDER_TICK_OFFSET;
        // Positions are offset by 1024 blocks and stored at 1/32 over 16 bits, so x = 0 gives
        // 32768. Motion indices from GuiMotion.encode (-31..31) fit 6-bit fields. The low four
        // tick bits go to bits 60-63 and tick bit 4 becomes alias bit 9.
        long metadata = Math.round((x + 1024.0) * 32.0) & 0xffff
                | ((Math.round((z + 1024.0) * 32.0) & 0xffff) << 16)
                | ((long) (aliases & 255) << 32)
                | ((long) (flip & 31) << 40)
                | ((long) (tint & 1) << 45)
                | (local ? 1L << 46 : 0)
                | (ownParty ? 1L << 47 : 0)
                | ((long) (dx & 63) << 48)
                | ((long) (dz & 63) << 54)
                | ((tick & 15) << 60);
        return dataGlyph(metadata, (int) (tick >>> 4 & 1));
    }

    public static DataGlyph hqMarker(double x, double z, int direction, int pitch,
                                     long poseTick, int mirror, int tint, int infiltrated,
                                     boolean nearest, boolean local) {
        // Uses variant 0.
        return hqMarker(x, z, direction, pitch, poseTick, mirror, tint, infiltrated, nearest, local, 0);
    }

    public static DataGlyph hqMarker(double x, double z, int direction, int pitch,
                                     long poseTick, int mirror, int tint, int infiltrated,
                                     boolean nearest, boolean local, int variant) {
        // The position must lie within -128 to about +127.97 blocks or the method throws; unlike
        // radar, it does not wrap.
        long x32 = Math.round((x + 128.0) * 32.0);
        long z32 = Math.round((z + 128.0) * 32.0);
        if (x32 < 0 || x32 > 0x1fff || z32 < 0 || z32 > 0x1fff) {
            throw new IllegalArgumentException("marker outside guard band");
        }
        int dx = GuiMotion.encode(direction);
        int dz = GuiMotion.encode(pitch);
        long tick = dx == 0 && dz == 0 ? 0 : poseTick + POSE_RENDER_TICK_OFFSET;
        // The mirror byte is min(2, mirror >>> 6) * 8 plus round((mirror & 63) / 9), which is
        // 0..7, with variant in bits 5-7. For example, mirror 130 gives 16 + 0 = 16. Tick bit 0 is
        // the top cursor bit and tick bits 1-4 reach the alias.
        long metadata = x32
                | (z32 << 13)
                | ((long) (Math.min(2, mirror >>> 6) << 3 | Math.round((mirror & 63) / 9.0F) | (variant & 7) << 5) << 26)
                | ((long) (tint & 31) << 34)
                | ((long) (infiltrated & 1) << 39)
                | (nearest ? 1L << 40 : 0)
                | (local ? 1L << 41 : 0)
                | ((long) (dx & 63) << 42)
                | ((long) (dz & 63) << 48)
                | ((tick & 31) << 54);
        return dataGlyph(metadata, 0);
    }

    public static DataGlyph cameraMarker(double x, double z, int mirror,
                                         int tint, int occluded, boolean self,
                                         boolean context, int variant) {
        // Positions are in 1/32 blocks over 21 bits each; the mirror byte is built as in hqMarker.
        // Occluded, self and context land in bits 55-57 and so select the alias.
        long metadata = Math.round(x * 32.0) & 0x1f_ffff
                | ((Math.round(z * 32.0) & 0x1f_ffff) << 21)
                | ((long) (Math.min(2, mirror >>> 6) << 3 | Math.round((mirror & 63) / 9.0F) | (variant & 7) << 5) << 42)
                | ((long) (tint & 31) << 50)
                | ((long) (occluded & 1) << 55)
                | (self ? 1L << 56 : 0)
                | (context ? 1L << 57 : 0);
        return dataGlyph(metadata, 0);
    }

    /**
     * Radar glyph positioned relative to a 128-block guard band; bit 45 is always set.
     * Motion is only kept when it is continuous.
     */
    public static DataGlyph poseRadar(double x, double z, double velocityX, double velocityZ,
                                      long poseTick, int aliases, int flip,
                                      int party, int mode) {
        long x32 = Math.round((x + 128.0) * 32.0) & 0x1fff;
        long z32 = Math.round((z + 128.0) * 32.0) & 0x1fff;
        // Velocity here is in 1/32 blocks, and anything beyond ±256 on either axis zeroes both,
        // matching GuiMotion.continuous.
        long dx = Math.round(velocityX * 32.0);
        long dz = Math.round(velocityZ * 32.0);
        if (dx < -256 || dx > 256 || dz < -256 || dz > 256) {
            dx = 0;
            dz = 0;
        }
        int encodedX = GuiMotion.encode((int) dx);
        int encodedZ = GuiMotion.encode((int) dz);
        long tick = encodedX == 0 && encodedZ == 0 ? 0 : poseTick + POSE_RENDER_TICK_OFFSET;
        // Encoded motion (-31..31) is written into 7-bit fields. The other fields follow radar's
        // layout, with scale replaced by a constant bit 45 and party in bit 62.
        long metadata = x32
                | (z32 << 13)
                | ((long) (encodedX & 0x7f) << 26)
                | ((long) (encodedZ & 0x7f) << 33)
                | ((tick & 31) << 40)
                | (1L << 45)
                | ((long) (aliases & 255) << 49)
                | ((long) (flip & 31) << 57)
                | ((long) (party & 1) << 62)
                | ((long) (mode & 1) << 63);
        return dataGlyph(metadata, mode >>> 1 & 1);
    }

    public static TerrainPose cameraTerrainPose(int x, int z, byte[] zoomPixels) {
        // Addition binds tighter than the mask, so each coordinate is (value + 72) & 0x1fff; x = z
        // = 0 gives 72 | 72 << 13 = 589896, stored as 1179793.
        int offset = (x + 72 & 0x1fff) | ((z + 72 & 0x1fff) << 13);
        return new TerrainPose((offset << 1) | 1, terrainZoomAlias(zoomPixels));
    }

    private static int terrainZoomAlias(byte[] zoomPixels) {
        int alias = zoomAlias(zoomPixels);
        int zoomFrom = unsigned(zoomPixels, 33, 2);
        // wide holds the top two bits of the column-33 byte and level rescales its low six bits to
        // 0..31 (32 becomes 16). Addition binds tighter than OR, so bits 0-6 hold wide * 32 +
        // level, bits 7-11 hold the low five alias bits, and bit 12 holds alias bit 5; the result
        // is below 2^13.
        int wide = zoomFrom >>> 6;
        int level = ((zoomFrom & 63) * 31 + 31) / 63;
        return wide * 32 + level | (alias & 31) << 7 | (alias >>> 5 << 12);
    }

    /**
     * Stores the offset from the guard-band origin in steps of four input units,
     * throwing when it does not fit in seven signed bits.
     */
    public static TerrainPose terrainPose(long x, long z, int baseX, int baseZ,
                                          int velocityX, int velocityZ, long poseTick,
                                          byte[] zoomPixels) {
        // x and z are in 1/32 blocks, while the base is in blocks and offset by 72. Dividing by 4
        // gives 1/8-block steps, so base 0 and x = 2344 give (2344 - 2304) / 4 = 10.
        long relativeX = Math.round((x - (baseX + 72L) * 32L) / 4.0);
        long relativeZ = Math.round((z - (baseZ + 72L) * 32L) / 4.0);
        if (relativeX < -64 || relativeX > 63 || relativeZ < -64 || relativeZ > 63) {
            throw new IllegalArgumentException("terrain pose outside guard band");
        }
        int encodedX = GuiMotion.encode(velocityX);
        int encodedZ = GuiMotion.encode(velocityZ);
        long tick = encodedX == 0 && encodedZ == 0 ? 0 : poseTick + POSE_RENDER_TICK_OFFSET;
        // Fields fill bits 0-30; after the shift, tick bit 4 reaches bit 31, so shadowArgb can be
        // negative.
        int offset = (int) (relativeX & 0x7f)
                | ((int) (relativeZ & 0x7f) << 7)
                | ((encodedX & 63) << 14)
                | ((encodedZ & 63) << 20)
                | (((int) tick & 31) << 26);
        return new TerrainPose((offset << 1) | 1, terrainZoomAlias(zoomPixels));
    }

    public static Component posedTerrain(Component generic, Style passiveStyle, TerrainPose terrain) {
        Component posed = replacePoseAlias(generic, (char) (POSE_ALIAS_BASE + terrain.alias()));
        return posed.style(TextCompat.shadow(passiveStyle.color(TextColor.color(0)), terrain.shadowArgb()));
    }

    public static Component reposeTerrain(Component posed, TerrainPose terrain) {
        // Only the shadow changes; the glyphs keep the alias that posedTerrain baked in.
        return posed.style(TextCompat.shadow(posed.style(), terrain.shadowArgb()));
    }

    /**
     * Only text content is rewritten; children are rebuilt recursively from the source component's
     * children, while other component kinds keep their content.
     */
    private static Component replacePoseAlias(Component component, char replacement) {
        Component value = component;
        if (component instanceof TextComponent text) {
            value = text.content(text.content().replace('\u4000', replacement));
        }
        if (!component.children().isEmpty()) {
            value = value.children(component.children().stream()
                    .map(child -> replacePoseAlias(child, replacement))
                    .toList());
        }
        return value;
    }

    public record TerrainPose(int shadowArgb, int alias) {
        public long key() {
            // The unsigned shadow occupies bits 14-45 above the alias, so keys stay distinct while
            // the alias is below 2^14, which terrainZoomAlias guarantees.
            return Integer.toUnsignedLong(shadowArgb) << 14 | alias;
        }
    }

    /**
     * Walks the 144 by 144 grid, merging a pixel with its right neighbour when both are equal and
     * it is not the last column, giving runs of 1 or 2.
     */
    public static Component terrainRuns(byte[] pixels) {
        if (pixels.length != TERRAIN_WIDTH * TERRAIN_WIDTH) {
            throw new IllegalArgumentException("pose terrain dimensions");
        }
        TextComponent.Builder components = Component.text();
        StringBuilder value = new StringBuilder(STRING_CHARACTER_LIMIT);
        int previous = 0;
        int previousRun = 0;
        int previousColor = 0;
        for (int index = 0; index < pixels.length; ) {
            int run = 1 + (index % TERRAIN_WIDTH < TERRAIN_WIDTH - 1
                            && pixels[index] == pixels[index + 1] ? 1 : 0);
            int color = Byte.toUnsignedInt(pixels[index]);
            // An index below 20736 fits in 15 bits, so the run flag sits at bit 23 after the
            // shift; subtracting 2^23 centres the target.
            int encoded = (index | (run - 1) << 15) << 8 | color;
            int target = encoded - 8_388_608;
            if (previousRun == 0) advance(value, target - previous);
            else {
                if (run != previousRun) advance(value, (run - previousRun) * 8_388_608);
                if (previousRun == 2) value.append('\ue511');
                value.append((char) (0xe1fb + color - previousColor + 4));
            }
            value.append('\u4000'); previous = target + 5; index += run;
            previousRun = run; previousColor = color;
            if (value.length() >= STRING_CHARACTER_LIMIT - 32) {
                components.append(Component.text(value.toString()));
                value.setLength(0);
            }
        }
        // Returns the cursor to the start; these chunks carry no style until posedTerrain applies
        // one.
        advance(value, -previous);
        if (!value.isEmpty()) components.append(Component.text(value.toString()));
        return components.asComponent();
    }

    public static DataGlyph player(double x, double z, long frame, int shape) {
        // Each coordinate is scaled so that 360 input units span 512 steps and is masked to 9
        // bits. Frame occupies bits 18-22 and the clamped shape bits 23-26, all within the shadow.
        long xQ = Math.round(x * 512.0 / 360.0) & 0x1ff;
        long zQ = Math.round(z * 512.0 / 360.0) & 0x1ff;
        return dataGlyph(xQ | (zQ << 9) | ((frame & 31) << 18) | ((long) Math.max(1, Math.min(10, shape)) << 23), 0);
    }

    /**
     * Encodes each pixel as a delta glyph or advance followed by the colour alias;
     * in sparse mode pixels below 4 are skipped.
     */
    public static Component raster(byte[] pixels, int source, int count,
                                   Style style, int colorAlias, boolean sparse) {
        return raster(pixels, source, count, style, colorAlias, sparse, 0);
    }

    public static Component raster(byte[] pixels, int source, int count,
                                   Style style, int colorAlias, boolean sparse, int encodedOffset) {
        // count is at most 16384, so index * 256 + 255 stays below 2^22; a large encodedOffset can
        // still make the first advance throw.
        if (count < 0 || source < 0 || source + count > pixels.length || count > 128 * 128) {
            throw new IllegalArgumentException("raster chunk");
        }
        TextComponent.Builder components = Component.text();
        StringBuilder value = new StringBuilder(Math.min(STRING_CHARACTER_LIMIT, count * 2 + 24));
        int previous = 0;
        for (int index = 0; index < count; index++) {
            int color = Byte.toUnsignedInt(pixels[source + index]);
            if (sparse && color < 4) continue;
            int encoded = (encodedOffset + index * 256) + color;
            int delta = encoded - previous;
            // The step between pixels is 256 plus the colour change, minus the previous glyph's 5.
            // Consecutive equal colours give 251, so one glyph DELTA_BASE + 255. Sparse skips add
            // 256 per skipped pixel, and two skips give 507, which needs a full advance.
            if (delta < -4 || delta > 506) advance(value, delta);
            else value.append((char) (DELTA_BASE + delta + 4));
            value.append((char) (ALIAS_BASE + colorAlias));
            previous = encoded + 5;
            if (value.length() >= STRING_CHARACTER_LIMIT - 32) {
                components.append(Component.text(value.toString(), style));
                value.setLength(0);
            }
        }
        advance(value, -previous);
        if (!value.isEmpty()) components.append(Component.text(value.toString(), style));
        return components.asComponent();
    }

    /** Emits a horizontal advance as a sum of power-of-two space glyphs. */
    public static void advance(StringBuilder value, int delta) {
        // Zero emits nothing; magnitudes of 2^24 or more throw.
        long magnitude = Math.abs((long) delta);
        if (magnitude >= (1L << 24)) {
            throw new IllegalArgumentException("glyph advance outside exact float range");
        }
        int first = delta < 0 ? NEGATIVE_SPACE_BASE : POSITIVE_SPACE_BASE;
        for (int bit = 23; bit >= 0; bit--) {
            // One glyph per set bit, highest first; -5 yields NEGATIVE_SPACE_BASE + 2 and then
            // NEGATIVE_SPACE_BASE + 0.
            if ((magnitude & (1L << bit)) != 0) value.append((char) (first + bit));
        }
    }

    public static Component rasterRuns(byte[] pixels, int source, int count,
                                       Style style, int colorAlias, int rowPitch,
                                       int rows, boolean ringExclusive) {
        // Chunks must cover whole rows; z counts rows from the start of the whole array, checked
        // against rows.
        if (count < 0 || count > 16_000 || source < 0 || source + count > pixels.length
                || rowPitch < 1 || source % rowPitch != 0 || count % rowPitch != 0) {
            throw new IllegalArgumentException("RLE raster chunk");
        }
        TextComponent.Builder components = Component.text();
        StringBuilder value = new StringBuilder(Math.min(STRING_CHARACTER_LIMIT, count * 2 + 24));
        int previous = 0;
        int previousRun = 0;
        int previousColor = 0;
        for (int index = 0; index < count; ) {
            int color = Byte.toUnsignedInt(pixels[source + index]);
            int run = 1;
            int x = index % rowPitch;
            int z = (source + index) / rowPitch;
            // With ringExclusive, pixels within three cells of any edge stay single, and runs
            // never reach the last three columns.
            boolean boundary = ringExclusive
                    && (x < 3 || x >= rowPitch - 3 || z < 3 || z >= rows - 3);
            // Runs are at most four equal pixels and stop at the chunk or row end.
            while (!boundary && run < 4 && index + run < count && x + run < rowPitch
                    && (!ringExclusive || x + run < rowPitch - 3)
                    && pixels[source + index + run] == pixels[source + index]) run++;
            // An index below 16000 fits 14 bits, so run - 1 takes bits 22-23 after the shift, with
            // no recentring.
            int encoded = (index | (run - 1) << 14) << 8 | color;
            if (previousRun == 0) advance(value, encoded - previous);
            else {
                int runDelta = run - previousRun;
                // A run change of -3..3 selects one of the seven flag glyphs, worth runDelta *
                // 2^22 in advanceFor.
                if (runDelta != 0) value.append((char) (RUN_FLAG_SPACE_BASE + runDelta + 3));
                // Adds (previousRun - 1) * 256 for the pixels the previous run covered beyond its
                // first.
                if (previousRun > 1) value.append((char) (RUN_STEP_SPACE_BASE + previousRun - 1));
                value.append((char) (0xe1fb + color - previousColor + 4));
            }
            value.append((char) (ALIAS_BASE + colorAlias));
            previous = encoded + 5;
            previousRun = run;
            previousColor = color;
            index += run;
            if (value.length() >= STRING_CHARACTER_LIMIT - 32) {
                components.append(Component.text(value.toString(), style));
                value.setLength(0);
            }
        }
        advance(value, -previous);
        if (!value.isEmpty()) components.append(Component.text(value.toString(), style));
        return components.asComponent();
    }

    /**
     * Decodes the advance each writer counts for a code point; alias glyphs and any unlisted code
     * point count 5.
     */
    public static int advanceFor(int codepoint) {
        if (codepoint >= DELTA_BASE && codepoint <= 0xe2fe)
            return codepoint - DELTA_BASE - 4;
        if (codepoint >= POSITIVE_SPACE_BASE && codepoint < POSITIVE_SPACE_BASE + 24)
            return 1 << (codepoint - POSITIVE_SPACE_BASE);
        if (codepoint >= NEGATIVE_SPACE_BASE && codepoint < NEGATIVE_SPACE_BASE + 24)
            return -(1 << (codepoint - NEGATIVE_SPACE_BASE));
        if (codepoint >= RUN_FLAG_SPACE_BASE && codepoint < RUN_FLAG_SPACE_BASE + 7)
            return (codepoint - RUN_FLAG_SPACE_BASE - 3) * 4_194_304;
        if (codepoint >= RUN_STEP_SPACE_BASE && codepoint < RUN_STEP_SPACE_BASE + 4)
            return (codepoint - RUN_STEP_SPACE_BASE) * 256;
        return 5;
    }
}
