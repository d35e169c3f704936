package sk.dalsalio.hud.avatar;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public final class AvatarFont {

    // \uee00.. glyphs of the 64 atlas cells; \uef00.. negative advances that
    // step back over each cell; \uef40 the advance of the whole avatar;
    // \uef41.. and \uef49.. shift to and back from each cell column's origin.
    public static final String SUBJECT = "dalsalio:avatar:";

    public static final char FIRST = '\uee00';
    public static final char BACK = '\uef00';
    public static final char ADVANCE = '\uef40';
    public static final char SHIFT = '\uef41';
    /**
     * SHIFT + 8 equals UNSHIFT, which build relies on when it writes the back-shift advances as
     * SHIFT + 8 + column.
     */
    public static final char UNSHIFT = '\uef49';
    private AvatarFont() {}

    /** Width of one of the 8 mask columns, or the whole mask width if it doesn't split evenly. */
    public static int cellWidth(BufferedImage mask) {
        // A 64-pixel-wide mask gives 8, while a 30-pixel one gives 30, so each atlas slot is then
        // as wide as the whole mask.
        return mask.getWidth() % 8 == 0 ? mask.getWidth() / 8 : mask.getWidth();
    }

    /** X origin of a cell column in the mask; zero when the mask isn't split into columns. */
    public static int cellOffset(BufferedImage mask, int cell) {
        // For example, cell 3 of a 64-wide mask starts at x = 24.
        return mask.getWidth() % 8 == 0 ? cell * cellWidth(mask) : 0;
    }

    /** Builds a white-stamped 8x8 cell atlas from the mask; text colour supplies the tint. */
    public static BufferedImage atlas(BufferedImage mask) {
        int width = mask.getWidth();
        int height = mask.getHeight();
        int cell = cellWidth(mask);
        // The atlas has 8 columns of cell-wide slots and 8 rows that are each as tall as the whole
        // mask, so every cell keeps its pixels at their original height inside a full-height glyph
        // and all 64 glyphs can share one ascent.
        BufferedImage output = new BufferedImage(cell * 8, height * 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each mask pixel goes to the slot of the 8x8 region it lies in, shifted left by
                // its column's origin; in a 64x64 mask, pixel (20, 40) is in column 2, row 5 and
                // lands at (16 + 20 - 16, 320 + 40) = (20, 360).
                int cellX = x * 8 / width;
                int cellY = y * 8 / height;
                // Alpha is kept as it is; the colour channels are overwritten.
                output.setRGB(
                        cellX * cell + x - cellOffset(mask, cellX), cellY * height + y,
                        (mask.getRGB(x, y) & 0xFF000000) | 0x00FFFFFF
                );
            }
        }
        return output;
    }

    /** Advance of one glyph after bitmap-provider scaling, plus one pixel of spacing. */
    public static int advance(BufferedImage atlas, int x0, int y0, int width, int height, int scaledHeight) {
        // maxX ends one past the rightmost column with any nonzero alpha, or stays 0 if the region
        // is empty.
        int maxX = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((atlas.getRGB(x0 + x, y0 + y) >>> 24) != 0) {
                    maxX = Math.max(maxX, x + 1);
                }
            }
        }
        // The width is scaled by rendered height over source height and rounded half up; maxX 8,
        // height 64 and scaledHeight 16 give (int) (2 + 0.5) + 1 = 3, and an empty region still
        // gives 1.
        return (int) (maxX * ((float) scaledHeight / height) + 0.5F) + 1;
    }

    /**
     * Reads the font files and their mask textures from root/assets, so both must be there before
     * this runs; every output file it writes is overwritten.
     */
    public static void build(Path root, PackRegistry registry) throws IOException {
        Path assets = root.resolve("assets");
        List<Path> referencing;
        try (var files = Files.walk(assets)) {
            // Sorting the walk makes it deterministic which mask gets which cells_N number across
            // runs.
            referencing = files
                    .filter(path -> path.toString().endsWith(".json")
                            && path.toString().replace('\\', '/').contains("/font/"))
                    .sorted()
                    .toList();
        }

        Map<String, BufferedImage> masks = new HashMap<>();
        Map<String, String> atlasIds = new HashMap<>();
        Map<String, BufferedImage> atlases = new HashMap<>();
        for (Path file : referencing) {
            String relativeText = assets.relativize(file).toString().replace('\\', '/');
            // The walk also finds fonts of other namespaces, including the ones generated below,
            // and only the enorialshud ones are processed.
            if (!relativeText.startsWith("enorialshud/font/")) {
                continue;
            }
            JsonObject font = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (!font.has("providers")) {
                continue;
            }
            for (JsonElement item : font.getAsJsonArray("providers")) {
                JsonObject provider = item.getAsJsonObject();
                if (!provider.has("file") || !provider.has("chars")) {
                    continue;
                }
                JsonArray chars = provider.getAsJsonArray("chars");
                if (chars.size() != 1 || !chars.get(0).getAsString().equals("\ue100")) {
                    continue;
                }
                String textureName = provider.get("file").getAsString();
                if (!textureName.endsWith("/avatar.png")
                        && !textureName.endsWith("/portrait.png")
                        && !textureName.endsWith("/player_portrait.png")) {
                    continue;
                }
                BufferedImage mask = masks.get(textureName);
                if (mask == null) {
                    // A namespaced id such as ns:path/avatar.png resolves to
                    // assets/ns/textures/path/avatar.png.
                    String[] parts = textureName.split(":", 2);
                    mask = ImageIO.read(assets.resolve(parts[0] + "/textures/" + parts[1]).toFile());
                    // ImageIO.read returns null when no installed reader recognises the file.
                    if (mask == null) {
                        throw new IOException("Invalid avatar mask: " + textureName);
                    }
                    masks.put(textureName, mask);
                }
                String atlasTexture = atlasIds.get(textureName);
                if (atlasTexture == null) {
                    // Atlas names count up in first-seen order, so the second distinct mask
                    // becomes avatars/cells_1.png; a mask used by several fonts is written once
                    // and shared.
                    atlasTexture = "avatars/cells_" + atlasIds.size() + ".png";
                    atlasIds.put(textureName, atlasTexture);
                    BufferedImage atlas = atlas(mask);
                    atlases.put(textureName, atlas);
                    Path target = assets.resolve("dalsalio/textures/" + atlasTexture);
                    Files.createDirectories(target.getParent());
                    ImageIO.write(atlas, "png", target.toFile());
                }
                int width = mask.getWidth();
                int height = mask.getHeight();
                // This is the provider's rendered glyph height, and every scaled advance below
                // uses cellHeight / height as the source-to-screen factor.
                int cellHeight = provider.get("height").getAsInt();
                // The copy keeps every other property of the source provider and swaps only file
                // and chars.
                JsonObject shared = provider.deepCopy();
                shared.addProperty("file", "dalsalio:" + atlasTexture);
                JsonArray atlasChars = new JsonArray();
                // There are eight rows of eight chars, so FIRST + y * 8 + x names the atlas slot
                // in row y, column x.
                for (int y = 0; y < 8; y++) {
                    StringBuilder row = new StringBuilder();
                    for (int x = 0; x < 8; x++) {
                        row.append((char) (FIRST + y * 8 + x));
                    }
                    atlasChars.add(row.toString());
                }
                shared.add("chars", atlasChars);

                BufferedImage paintedAtlas = atlases.get(textureName);
                int cell = cellWidth(mask);
                JsonObject advances = new JsonObject();
                // Each BACK glyph cancels the advance the game gives the matching cell glyph,
                // measured on the same atlas slot with the same scaling.
                for (int index = 0; index < 64; index++) {
                    advances.addProperty(String.valueOf((char) (BACK + index)), -advance(
                            paintedAtlas, index % 8 * cell, index / 8 * height, cell, height, cellHeight));
                }
                for (int cellColumn = 0; cellColumn < 8; cellColumn++) {
                    // Column offsets are scaled to screen units and kept fractional; column 2 of a
                    // 64-pixel mask drawn at height 16 shifts by 16 * 16 / 64 = 4.
                    float delta = cellOffset(mask, cellColumn) * ((float) cellHeight / height);
                    advances.addProperty(String.valueOf((char) (SHIFT + cellColumn)), delta);
                    advances.addProperty(String.valueOf((char) (SHIFT + 8 + cellColumn)), -delta);
                }
                // The whole-avatar advance is measured on the mask itself, not on the atlas.
                advances.addProperty(String.valueOf(ADVANCE), advance(mask, 0, 0, width, height, cellHeight));
                JsonObject spaces = new JsonObject();
                spaces.addProperty("type", "space");
                spaces.add("advances", advances);

                JsonArray providers = new JsonArray();
                providers.add(shared);
                providers.add(spaces);
                JsonObject generated = new JsonObject();
                generated.add("providers", providers);

                // For example, enorialshud/font/ui/hud.json gives key enorialshud:ui/hud, the
                // output dalsalio/font/avatars/enorialshud/ui/hud.json and the registered font
                // dalsalio:avatars/enorialshud/ui/hud.
                String key = "enorialshud:" + relativeText.substring("enorialshud/font/".length(), relativeText.length() - ".json".length());
                Path output = assets.resolve("dalsalio/font/avatars/" + key.replace(':', '/') + ".json");
                Files.createDirectories(output.getParent());
                Files.writeString(output, generated.toString());
                registry.avatarFonts().put(
                        Key.key(key),
                        new Definition(Key.key("dalsalio:avatars/" + key.replace(':', '/')))
                );
                // Only the first qualifying provider in each file becomes a font; any later ones
                // are skipped.
                break;
            }
        }
    }

    /**
     * Adapter for callers that don't need the player: it passes no fallback UUID and drops the
     * UUID handed to the BiFunction.
     */
    public static Component paint(
            Component component, Key font, Map<Key, Definition> definitions, Function<Definition, Component> replace) {
        return paint(component, font, definitions, null, (uuid, definition) -> replace.apply(definition));
    }

    /**
     * Returns the same instance when nothing in the subtree needs replacing, which the identity
     * check on children below relies on.
     */
    public static Component paint(
            Component component, Key font, Map<Key, Definition> definitions,
            UUID fallbackPlayer, BiFunction<UUID, Definition, Component> replace) {
        UUID inheritedPlayer = fallbackPlayer;
        String insertion = component.insertion();
        // An insertion made of SUBJECT followed by a UUID sets the player for this subtree; a
        // malformed UUID is ignored and the inherited one stays.
        if (insertion != null && insertion.startsWith(SUBJECT)) {
            try {
                inheritedPlayer = UUID.fromString(insertion.substring(SUBJECT.length()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // A component without its own font renders in its parent's, so current carries the
        // effective font down the tree.
        Key current = LegacyText.font(component) == null ? font : LegacyText.font(component);
        List<Component> children = component.children();
        List<Component> painted = null;
        for (int index = 0; index < children.size(); index++) {
            Component oldChild = children.get(index);
            Component child = paint(oldChild, current, definitions, inheritedPlayer, replace);
            if (child != oldChild) {
                // The child list is copied only when the first child changes.
                if (painted == null) {
                    painted = new ArrayList<>(children);
                }
                painted.set(index, child);
            }
        }
        Component result = painted == null ? component : component.children(painted);
        Definition definition = definitions.get(current);
        // Only a text component in a font with a registered Definition is rewritten, and only when
        // its content holds the placeholder.
        if (definition == null || !(component instanceof TextComponent self)
                || self.content().indexOf('\ue100') < 0) {
            return result;
        }
        TextComponent.Builder output = Component.text().style(component.style());
        String content = self.content();
        int start = 0;
        for (int index = 0; index < content.length(); index++) {
            if (content.charAt(index) == '\ue100') {
                if (index > start) {
                    output.append(Component.text(content.substring(start, index)));
                }
                output.append(replace.apply(inheritedPlayer, definition));
                start = index + 1;
            }
        }
        if (start < content.length()) {
            output.append(Component.text(content.substring(start)));
        }
        // The repainted children follow the split content, in their original order.
        output.append(result.children());
        return output.asComponent();
    }

    /**
     * Names the generated font that a source font's placeholder is redrawn in.
     */
    public record Definition(Key font) {

        /**
         * Reads colours[0] to colours[63], one per cell in row-major order; only the low 24 bits
         * are used, so alpha is ignored.
         */
        public Component component(int[] colours) {
            // Bold and italic are set off explicitly so a parent's decorations don't carry into
            // the glyphs.
            TextComponent.Builder output = Component.text()
                    .font(font)
                    .decoration(TextDecoration.BOLD, false)
                    .decoration(TextDecoration.ITALIC, false);
            // Adjacent cells of the same colour share one text component, so 64 equal colours
            // yield a single run of 64 four-char groups.
            for (int start = 0; start < 64; ) {
                int colour = colours[start];
                int end = start + 1;
                while (end < 64 && colours[end] == colour) {
                    end++;
                }
                StringBuilder run = new StringBuilder();
                for (int index = start; index < end; index++) {
                    // Each cell moves to its column origin, draws, steps back over its own advance
                    // and returns, so the pen ends where it began and all cells overlay one spot;
                    // the closing ADVANCE then moves past the whole avatar.
                    run.append((char) (SHIFT + index % 8))
                            .append((char) (FIRST + index))
                            .append((char) (BACK + index))
                            .append((char) (UNSHIFT + index % 8));
                }
                output.append(Component.text(run.toString()).color(TextColor.color(colour & 0x00FFFFFF)));
                start = end;
            }
            return TextCompat.shadow(
                    output.append(Component.text(ADVANCE)).asComponent(), 0);
        }
    }
}
