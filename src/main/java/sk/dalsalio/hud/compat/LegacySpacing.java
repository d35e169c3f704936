/*
 * Rewrites the font definitions under a pack's assets folder so that space advances are kept.
 * convert replaces each space provider with bitmap or TrueType providers built to give the same
 * advances. aliases keeps the space providers and only adds a spacing glyph. apply walks each font
 * JSON, decides what to do per provider, and writes the file back only when something changed. The
 * inner convert sorts advances into near-transparent bitmap atlases, wide bitmap strips and
 * generated fonts. A cache created once per apply call is shared by every file, so identical
 * textures and fonts are written once and then reused by name.
 */
package sk.dalsalio.hud.compat;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

final class LegacySpacing {
    private LegacySpacing() {}

    static void convert(Path pack) throws IOException {
        apply(pack, true);
    }

    static void aliases(Path pack) throws IOException {
        apply(pack, false);
    }

    /**
     * explicit chooses conversion (true) or aliasing (false). The cache maps a shape string to a
     * generated asset key and lives for one call, across all font files.
     */
    private static void apply(Path pack, boolean explicit) throws IOException {
        Map<String, String> cache = new HashMap<>();
        try (Stream<Path> files = Files.walk(pack.resolve("assets"))) {
            // Only JSON files with a /font/ directory in their path are touched. Backslashes are
            // normalised first so that Windows paths match too.
            for (Path file : files.filter(path -> path.toString().replace('\\', '/').contains("/font/")
                             && path.toString().endsWith(".json")).toList()) {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                JsonArray providers = root.getAsJsonArray("providers");
                // Font files without a providers array are skipped and never rewritten.
                if (providers == null) continue;
                JsonArray converted = new JsonArray();
                boolean changed = false;
                boolean emit = false;
                // This is the width given to the private-use glyph when no provider defines an
                // advance for the plain space. If several space providers have a " " entry, the
                // last one wins.
                float fallback = 4f;
                for (JsonElement element : providers) {
                    JsonObject provider = element.getAsJsonObject();
                    String type = provider.get("type").getAsString();
                    if (type.equals("space") || type.equals("minecraft:space")) {
                        JsonObject advances = provider.getAsJsonObject("advances");
                        if (advances.has(" ")) {
                            fallback = advances.get(" ").getAsFloat();
                            emit = true;
                        }
                        // In convert mode the space provider itself is dropped: its advances are
                        // re-emitted as other providers, and continue skips the add below.
                        if (explicit) {
                            convert(advances, converted, pack, cache);
                            changed = true;
                            continue;
                        }
                    } else if (type.equals("bitmap") && provider.has("chars")) {
                        for (JsonElement row : provider.getAsJsonArray("chars")) {
                            // Any bitmap row holding a code point from '0' to 'z' (48 to 122)
                            // marks the font as showing text, so the font also needs the spacing
                            // glyph.
                            if (row.getAsString().codePoints().anyMatch(c -> c >= '0' && c <= 'z')) emit = true;
                        }
                    }
                    converted.add(element);
                }
                // Own fonts get a private-use glyph carrying the space width
                if (emit && pack.relativize(file).toString().replace('\\', '/').startsWith("assets/dalsalio")) {
                    JsonObject advances = new JsonObject();
                    // U+F8FF is the glyph LegacyText puts in place of spaces. In convert mode it
                    // goes through the same conversion as other advances; for example, the default
                    // width 4 becomes a 3-pixel cell in the height-1 atlas.
                    advances.addProperty("\uf8ff", fallback);
                    if (explicit) convert(advances, converted, pack, cache);
                    else {
                        JsonObject provider = new JsonObject();
                        provider.addProperty("type", "space");
                        provider.add("advances", advances);
                        converted.add(provider);
                    }
                    changed = true;
                }
                // Unchanged files keep their exact bytes. Changed ones are rewritten from the
                // root's toString form.
                if (changed) {
                    root.add("providers", converted);
                    Files.writeString(file, root.toString());
                }
            }
        }
    }

    // Whole-number advances become bitmap glyphs, fractional ones become generated TrueType fonts
    private static void convert(JsonObject advances, JsonArray output, Path pack, Map<String, String> cache) throws IOException {
        // Fractional advances are grouped by signed pitch, each group mapping glyph to a count of
        // pitch units, in first-seen order of pitch.
        Map<Float, SortedMap<Integer, Integer>> groups = new LinkedHashMap<>();
        Map<Integer, StringBuilder> bitmaps = new LinkedHashMap<>();
        // Integer advances 1..257 go to color (height 1) and 0..-254 go to invisible (height -1).
        // Both map a glyph to the number of pixels painted in its atlas cell.
        TreeMap<Integer, Integer> color = new TreeMap<>(), invisible = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : advances.entrySet()) {
            int glyph = entry.getKey().codePointAt(0);
            if (glyph == ' ') continue;
            // Glyphs above U+FFFE are rejected, which keeps every glyph a single char in the row
            // strings built later.
            if (glyph > 0xfffe) throw new IOException("Legacy spacing must use BMP glyphs");
            float advance = entry.getValue().getAsFloat(), magnitude = Math.abs(advance);
            if (advance == Math.rint(advance)) {
                // For example, advance 5 stores 4 pixels, while advance -3 goes to invisible with
                // 2 - (-3) = 5 pixels. Whole numbers outside both ranges fall through to
                // per-advance strips.
                if (advance >= 1f && advance <= 257f) color.put(glyph, (int) advance - 1);
                else if (advance <= 0f && advance >= -254f) invisible.put(glyph, 2 - (int) advance);
                else bitmaps.computeIfAbsent((int) advance, ignored -> new StringBuilder()).appendCodePoint(glyph);
                continue;
            }
            // Each unit is pitch / 4 wide: 2.5 gives 50 units at pitch 0.2, and 50 * 0.2 / 4 =
            // 2.5. The pitch doubles until the unit count fits in 0x7fff.
            float pitch = 0.2f; int units = Math.round(magnitude * 20f);
            while (units > 0x7fff) { pitch *= 2f; units = Math.round(magnitude * 4f / pitch); }
            // If the unit grid cannot hit the advance within 4e-7, the glyph falls back to a pitch
            // of magnitude * 4 with a single unit.
            if (Math.abs(units * pitch / 4f - magnitude) > 4e-7f) { pitch = magnitude * 4f; units = 1; }
            // The sign of the advance is carried on the group key, which later becomes the font
            // size.
            groups.computeIfAbsent(Math.copySign(pitch, advance), ignored -> new TreeMap<>()).put(glyph, units);
        }
        bitmapAtlas(color, 1, output, pack, cache);
        bitmapAtlas(invisible, -1, output, pack, cache);
        for (Map.Entry<Integer, StringBuilder> entry : bitmaps.entrySet()) {
            String glyphs = entry.getValue().toString();
            // Each glyph takes one pixel column of the strip, so the image width equals the glyph
            // count and the advance comes from the provider height.
            int width = glyphs.codePointCount(0, glyphs.length()), pixels = entry.getKey();
            // Strip textures are named by width alone, so advances with the same glyph count reuse
            // one file.
            String key = "bitmap-" + width;
            if (!cache.containsKey(key)) {
                BufferedImage image = new BufferedImage(width, 1, BufferedImage.TYPE_INT_ARGB);
                // 0x01010203 has alpha 1, so the painted pixels are barely visible.
                for (int x = 0; x < width; x++) image.setRGB(x, 0, 0x01010203);
                Path png = pack.resolve("assets/dalsalio/textures/legacy-spacing/" + width + ".png");
                Files.createDirectories(png.getParent());
                ImageIO.write(image, "png", png.toFile());
                cache.put(key, key);
            }
            // Positive advances use a height of pixels - 1 and negative ones pixels - 2; for
            // example, 300 gives 299 and -300 gives -302.
            int height = pixels >= 1 ? pixels - 1 : pixels - 2;
            // For -302, (int)(-301.5) truncates to -301, and adding one gives -300 again. The
            // check fails when converting height to float changes its value.
            if ((int) (0.5 + (float) height) + 1 != pixels) throw new IOException("Unrepresentable bitmap space: " + pixels);
            JsonObject provider = new JsonObject();
            provider.addProperty("type", "bitmap"); provider.addProperty("file", "dalsalio:legacy-spacing/" + width + ".png");
            // The ascent of -1,000,000,000 keeps the faint pixels far from the line of text.
            provider.addProperty("height", height); provider.addProperty("ascent", -1_000_000_000);
            JsonArray chars = new JsonArray(); chars.add(glyphs); provider.add("chars", chars); output.add(provider);
        }
        for (Map.Entry<Float, SortedMap<Integer, Integer>> entry : groups.entrySet()) {
            // Font files are keyed by the SHA-256 of the glyph-to-units map only, so groups with
            // the same map but a different pitch share one .ttf and differ only by size.
            String shape = entry.getValue().toString(), key = cache.get(shape);
            if (key == null) {
                try { key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(shape.getBytes(StandardCharsets.UTF_8))); }
                catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
                Path font = pack.resolve("assets/dalsalio/font/legacy-spacing/" + key + ".ttf");
                Files.createDirectories(font.getParent());
                Files.write(font, SpacingFont.build(entry.getValue()));
                cache.put(shape, key);
            }
            float size = entry.getKey();
            JsonObject provider = new JsonObject();
            provider.addProperty("type", "ttf"); provider.addProperty("file", "dalsalio:legacy-spacing/" + key + ".ttf");
            // size is the signed pitch and oversample is its reciprocal, so pitch 0.2 gives
            // oversample 5.
            provider.addProperty("size", size); provider.addProperty("oversample", 1f / size); output.add(provider);
        }
    }

    /**
     * Packs the glyphs into one PNG with up to 16 one-pixel-high cells per row, each as wide as
     * the largest pixel count. It then adds a bitmap provider whose chars rows follow the same
     * layout and whose height is the given value.
     */
    private static void bitmapAtlas(SortedMap<Integer, Integer> sequence, int height, JsonArray output,
                                    Path pack, Map<String, String> cache) throws IOException {
        if (sequence.isEmpty()) return;
        // Width is at least 1 so that an all-zero sequence still has a cell. As an example, 20
        // glyphs give 16 columns and 2 rows.
        int width = Math.max(1, Collections.max(sequence.values())), columns = Math.min(16, sequence.size());
        int rows = (sequence.size() + columns - 1) / columns;
        // The shape string holds glyphs and pixel counts but not height, so color and invisible
        // sets with equal contents share one texture.
        String shape = "atlas-" + sequence, key = cache.get(shape);
        if (key == null) {
            try { key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(shape.getBytes(StandardCharsets.UTF_8))); }
            catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
            BufferedImage image = new BufferedImage(width * columns, rows, BufferedImage.TYPE_INT_ARGB);
            int index = 0;
            for (int units : sequence.values()) {
                // Glyph i goes to column i % columns and row i / columns, painted from the left
                // edge of its cell.
                for (int x = 0; x < units; x++) image.setRGB((index % columns) * width + x, index / columns, 0x01010203);
                index++;
            }
            Path png = pack.resolve("assets/dalsalio/textures/legacy-spacing/" + key + ".png");
            Files.createDirectories(png.getParent());
            ImageIO.write(image, "png", png.toFile());
            cache.put(shape, key);
        }
        // keySet is in code-point order, the same order used to paint the cells, so each char
        // lines up with its cell.
        JsonArray chars = new JsonArray(); ArrayList<Integer> glyphs = new ArrayList<>(sequence.keySet());
        for (int row = 0; row < rows; row++) {
            StringBuilder text = new StringBuilder();
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                // Unused cells in the last row are filled with code point 0.
                text.appendCodePoint(index < glyphs.size() ? glyphs.get(index) : 0);
            }
            chars.add(text.toString());
        }
        JsonObject provider = new JsonObject();
        provider.addProperty("type", "bitmap"); provider.addProperty("file", "dalsalio:legacy-spacing/" + key + ".png");
        provider.addProperty("height", height); provider.addProperty("ascent", -1_000_000_000);
        provider.add("chars", chars); output.add(provider);
    }
}
