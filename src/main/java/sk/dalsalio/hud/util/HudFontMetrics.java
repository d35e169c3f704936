/*
 * Estimates how wide Adventure text components are and where their ink lies, using glyph metrics
 * read from a resource pack's font JSON files, then builds spacer-padded components from those
 * numbers. load scans the pack once and measures space and bitmap providers into an immutable map
 * of font id to code point to glyph. measure and firstCenter both run one recursive visit that
 * updates a shared four-slot pen array. field, fieldAt and neutral turn those results into amounts
 * passed to SpaceUtil.space.
 */
package sk.dalsalio.hud.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;

import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public final class HudFontMetrics {
    /**
     * advance is how far the pen moves, left and right are the inked span relative to the pen, and
     * boldable says whether bold adds a one-unit overstrike.
     */
    public record Glyph(float advance, float left, float right, boolean boldable) {}
    public record Bounds(float advance, float left, float right) {
        public float center() { return (left + right) / 2; }
    }

    /**
     * Keyed by font id such as minecraft:default, then by code point; both levels are unmodifiable
     * copies made during load.
     */
    private final Map<String, Map<Integer, Glyph>> fonts;

    private HudFontMetrics(Map<String, Map<Integer, Glyph>> f) { fonts = Map.copyOf(f); }
    public static HudFontMetrics empty() { return new HudFontMetrics(Map.of()); }

    /**
     * Returns empty metrics when the pack has no assets directory; read and parse failures
     * propagate to the caller.
     */
    public static HudFontMetrics load(Path pack) throws IOException {
        Map<String, Map<Integer, Glyph>> loaded = new HashMap<>();
        Map<Path, BufferedImage> images = new HashMap<>();
        // Keyed by texture path, the chars array's JSON text and height, so identical bitmap
        // providers in different font files are scanned once per load.
        Map<Object, Map<Integer, Glyph>> bitmapCache = new HashMap<>();
        Path assets = pack.resolve("assets");
        if (!Files.isDirectory(assets)) return empty();
        try (Stream<Path> files = Files.walk(assets)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                String rel = assets.relativize(file).toString().replace('\\', '/');
                // Font files in the dalsalio_gui namespace are never loaded, so text in those
                // fonts is measured only through the fallbacks in visit.
                if (rel.startsWith("dalsalio_gui/font/")) continue;
                int at = rel.indexOf("/font/");
                if (at < 0) continue;
                JsonObject root;
                try (Reader r = Files.newBufferedReader(file)) {
                    root = JsonParser.parseReader(r).getAsJsonObject();
                }
                if (!root.has("providers")) continue;
                // Providers are applied in file order with putIfAbsent, so the first provider that
                // defines a code point wins.
                Map<Integer, Glyph> glyphs = new HashMap<>();
                for (JsonElement element : root.getAsJsonArray("providers")) {
                    JsonObject provider = element.getAsJsonObject();
                    String type = provider.get("type").getAsString();
                    if (type.equals("space")) {
                        JsonObject advances = provider.getAsJsonObject("advances");
                        // Space-provider entries have only an advance: no ink and no bold
                        // overstrike.
                        for (var advance : advances.entrySet())
                            glyphs.putIfAbsent(advance.getKey().codePointAt(0), new Glyph(advance.getValue().getAsFloat(), 0, 0, false));
                    } else if (type.equals("bitmap")) {
                        String[] parts = provider.get("file").getAsString().split(":", 2);
                        // A file value such as ns:font/a.png resolves to
                        // assets/ns/textures/font/a.png; without a namespace it resolves under
                        // minecraft.
                        Path texture = assets.resolve(parts.length == 2 ? parts[0] : "minecraft").resolve("textures").resolve(parts[parts.length - 1]);
                        JsonArray rows = provider.getAsJsonArray("chars");
                        float height = provider.has("height") ? provider.get("height").getAsFloat() : 8;
                        record BitmapKey(Path texture, String chars, float height) {}
                        BitmapKey key = new BitmapKey(texture, rows.toString(), height);
                        Map<Integer, Glyph> cached = bitmapCache.get(key);
                        if (cached != null) {
                            // Identical bitmap providers reuse the glyphs measured earlier.
                            cached.forEach(glyphs::putIfAbsent);
                            continue;
                        }
                        Map<Integer, Glyph> fresh = new HashMap<>();
                        BufferedImage image = images.get(texture);
                        if (image == null) {
                            image = ImageIO.read(texture.toFile());
                            images.put(texture, image);
                        }
                        // Each chars string is one horizontal strip of the texture; for example, a
                        // 128-pixel-tall image with 16 rows gives 8-pixel cells, and a height of 8
                        // then gives scale 1.
                        int cellHeight = image.getHeight() / rows.size();
                        float scale = height / cellHeight;
                        for (int row = 0; row < rows.size(); row++) {
                            int[] codepoints = rows.get(row).getAsString().codePoints().toArray();
                            int cellWidth = image.getWidth() / codepoints.length;
                            for (int column = 0; column < codepoints.length; column++) {
                                // Code point 0 marks an unused cell.
                                if (codepoints[column] == 0) continue;
                                int advance = 0, left = cellWidth, right = 0;
                                // Advance uses the rightmost column with any nonzero alpha, while
                                // the ink span counts only pixels with alpha of 26 or more, so
                                // faint edges widen spacing without widening the bounds.
                                for (int y = 0; y < cellHeight; y++) for (int x = 0; x < cellWidth; x++) {
                                    int alpha = image.getRGB(column * cellWidth + x, row * cellHeight + y) >>> 24;
                                    if (alpha != 0) advance = Math.max(advance, x + 1);
                                    if (alpha >= 26) { left = Math.min(left, x); right = Math.max(right, x + 1); }
                                }
                                // The advance is scaled, rounded half up and given one extra unit:
                                // with scale 2 and the last visible column at x=4, 5 becomes
                                // (int)(10.5)+1 = 11. A cell with no strong pixel keeps
                                // left=cellWidth and right=0, so left is forced to 0 and the span
                                // is empty.
                                fresh.putIfAbsent(codepoints[column], new Glyph((int) (advance * scale + .5F) + 1,
                                        right == 0 ? 0 : left * scale, right * scale, true));
                            }
                        }
                        bitmapCache.put(key, fresh);
                        fresh.forEach(glyphs::putIfAbsent);
                    }
                }
                // Builds the font id from the path: minecraft/font/default.json becomes
                // minecraft:default, and ns/font/ui/x.json becomes ns:ui/x.
                loaded.put(rel.substring(0, at) + ":" + rel.substring(at + 6, rel.length() - 5), Map.copyOf(glyphs));
            }
        }
        return new HudFontMetrics(loaded);
    }

    public Bounds measure(Component text) {
        // The slots hold the pen x, the minimum ink left, the maximum ink right and the first
        // probe center, which stays NaN until a match.
        float[] pen = {0, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NaN};
        // Code points are never negative, so probe -1 never sets the center slot.
        visit(text, "minecraft:default", false, pen, -1);
        // Text with no ink reports 0 for both edges instead of infinities.
        return new Bounds(pen[0], Float.isFinite(pen[1]) ? pen[1] : 0, Float.isFinite(pen[2]) ? pen[2] : 0);
    }

    public float firstCenter(Component text, int codepoint) {
        float[] pen = {0, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NaN};
        visit(text, "minecraft:default", false, pen, codepoint);
        // Returns NaN when the code point does not occur anywhere in the tree.
        return pen[3];
    }

    private void visit(Component component, String inherited, boolean inheritedBold, float[] pen, int probe) {
        // Font and bold fall back to the parent's values when the component leaves them unset; the
        // root starts from minecraft:default, not bold.
        String font = LegacyText.font(component) == null ? inherited : LegacyText.font(component).asString();
        var bold = component.decoration(TextDecoration.BOLD);
        boolean decorationBold = bold == TextDecoration.State.NOT_SET ? inheritedBold : bold == TextDecoration.State.TRUE;
        // Only text components add their own content; every component's children are then visited
        // in order with the resolved font and bold.
        if (component instanceof TextComponent text) for (int cp : text.content().codePoints().toArray()) {
            // In fonts whose id starts with dalsalio, this code point is measured as a space.
            if (cp == '\uF8FF' && font.startsWith("dalsalio")) cp = ' ';
            Glyph glyph = fonts.getOrDefault(font, Map.of()).get(cp);
            if (glyph == null && font.equals("enorialshud:spaces"))
                glyph = new Glyph(cp >= 0xF000 && cp <= 0xF500 ? -(cp - 0xF000) : cp >= 0xE000 && cp <= 0xE500 ? cp - 0xE000 : 0, 0, 0, false);
            if (glyph == null && font.equals("dalsalio_gui:marker_spaces")) {
                // Power-of-two steps: U+E403 advances 8 and U+E422 advances -4.
                if (cp >= 0xE400 && cp < 0xE418) glyph = new Glyph(1 << (cp - 0xE400), 0, 0, false);
                else if (cp >= 0xE420 && cp < 0xE438) glyph = new Glyph(-(1 << (cp - 0xE420)), 0, 0, false);
            }
            // Any glyph still unknown measures as 4 units with no ink for a space, otherwise 6
            // units with ink from 0 to 5.
            if (glyph == null) glyph = new Glyph(cp == ' ' ? 4 : 6, 0, cp == ' ' ? 0 : 5, true);
            // Bold adds one unit to both advance and right edge, but only for bitmap and fallback
            // glyphs.
            float overstrike = decorationBold && glyph.boldable ? 1 : 0;
            // Only the first occurrence sets the center, measured at the pen position before this
            // glyph advances.
            if (cp == probe && Float.isNaN(pen[3])) pen[3] = pen[0] + (glyph.left + glyph.right + overstrike) / 2;
            if (glyph.right > glyph.left) {
                pen[1] = Math.min(pen[1], pen[0] + glyph.left);
                pen[2] = Math.max(pen[2], pen[0] + glyph.right + overstrike);
            }
            pen[0] += glyph.advance + overstrike;
        }
        for (Component child : component.children()) visit(child, font, decorationBold, pen, probe);
    }

    public Component field(Component left, Component right) {
        Bounds leftBounds = measure(left), rightBounds = measure(right);
        // Example: right center 10 and advance 20, left center 6 and advance 12 give center 4 and
        // advance 4, so the offsets plus the left advance sum to 20, matching the right text.
        int center = Math.round(rightBounds.center() - leftBounds.center());
        int advance = Math.round(rightBounds.advance() - leftBounds.advance()) - center;
        return Component.empty().append(SpaceUtil.space(center)).append(left).append(SpaceUtil.space(advance));
    }

    public Component fieldAt(Component left, Component right, int codepoint) {
        float leftCenter = firstCenter(left, codepoint), rightCenter = firstCenter(right, codepoint);
        // Falls back to whole-text centering when either side lacks the code point.
        if (!Float.isFinite(leftCenter) || !Float.isFinite(rightCenter)) return field(left, right);
        int center = Math.round(rightCenter - leftCenter);
        int advance = Math.round(measure(right).advance() - measure(left).advance()) - center;
        return Component.empty().append(SpaceUtil.space(center)).append(left).append(SpaceUtil.space(advance));
    }

    public Component neutral(Component text) {
        // Appends the negated rounded advance, so a 12-unit text is followed by space(-12).
        return text.append(SpaceUtil.space(-Math.round(measure(text).advance())));
    }
}
