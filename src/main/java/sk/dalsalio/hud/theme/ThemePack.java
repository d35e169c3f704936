/*
 * Builds themed copies of the player, target, party and gps panel fonts for every theme except
 * ORIGINAL. Each copy redirects the frame, fill and shield tiles to new textures. Fill bars are
 * recoloured from the current fill image inside a mask or the theme's opening shape, while the
 * other tiles are cropped from bundled theme artwork. Every themed tile keeps its source tile's
 * offset and size, and preserveAdvance keeps its glyph advance. Each themed font ends with a
 * reference to the original font, so characters without a themed provider fall through to it.
 */
package sk.dalsalio.hud.theme;

import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.lib.gson.Gson;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

/**
 * Builds themed copies of the panel fonts: each frame or fill tile is cut from the theme's artwork
 * (or a themed fill of the current asset), keeping the current tile dimensions and glyph advance.
 */
public final class ThemePack {
    /**
     * Group 1 is the asset name, and groups 2 and 3 are the optional tile offset. For example,
     * ".../player_frame_tile_64_0.png" gives player_frame, 64 and 0. A name without the suffix
     * leaves both offset groups null.
     */
    private static final Pattern TILE = Pattern.compile("enorialshud:font/assets/enorialshud/(.+?)(?:_tile_(\\d+)_(\\d+))?\\.png");

    /**
     * These bars are recoloured rather than replaced. A trailing _digits segment sits outside
     * group 1, so player_health_2 shares the fill id player_health.
     */
    private static final Pattern FILL = Pattern.compile(
            "(player_(?:health|mana|food)|combat_target_health|party_(?:small|medium|large)_(?:health|mana))(?:_\\d+)?");

    private ThemePack() {
    }

    public static void build(DalsalioHUD plugin, Path root) throws IOException {
        Gson gson = new Gson();
        // Portraits are built once for all themes, keyed by their output path, and playerFont uses
        // them per theme. Without the avatar source the map stays empty and no head fonts are
        // written.
        Map<String, byte[]> avatars = new HashMap<>();
        Path avatarSource = root.resolve("assets/enorialshud/textures/font/assets/enorialshud/avatars/heads/avatar.png");
        if (Files.isRegularFile(avatarSource)) {
            playerPortraits(plugin, ImageIO.read(avatarSource.toFile()), avatars);
        }
        for (HudTheme theme : HudTheme.values()) {
            if (theme == HudTheme.ORIGINAL) {
                continue;
            }
            // fills caches source images per theme, keyed by fill id for bars and by asset name
            // for artwork. created maps a source file key to its themed texture key, so a tile
            // used by several providers or panels is cropped and written once.
            Map<String, BufferedImage> fills = new HashMap<>();
            Map<String, String> created = new HashMap<>();
            for (String file : List.of("player-panel", "target-panel", "party-panel", "gps-panel")) {
                Path sourceFont = root.resolve("assets/enorialshud/font/layout/" + file + "/textures.json");
                // A panel without a textures.json gets no themed font.
                if (!Files.isRegularFile(sourceFont)) {
                    continue;
                }
                JsonObject font = JsonParser.parseString(Files.readString(sourceFont)).getAsJsonObject();
                JsonArray providers = new JsonArray();
                for (JsonElement element : font.getAsJsonArray("providers")) {
                    JsonObject provider = element.getAsJsonObject();
                    // Providers without a file are left out of the copy. The reference appended at
                    // the end still reaches them.
                    if (!provider.has("file")) {
                        continue;
                    }
                    String sourceKey = provider.get("file").getAsString();
                    Matcher tileMatcher = TILE.matcher(sourceKey);
                    if (!tileMatcher.matches()) {
                        continue;
                    }
                    String currentKey = tileMatcher.group(1);
                    Matcher fillMatcher = FILL.matcher(currentKey);
                    // Only fill bars, names containing "frame", and player_shield are themed. Any
                    // other tile is dropped from the copy and resolves through the reference.
                    if (!fillMatcher.matches() && !currentKey.contains("frame") && !currentKey.equals("player_shield")) {
                        continue;
                    }
                    String themedKey = created.get(sourceKey);
                    if (themedKey == null) {
                        // A fill bar is cached under its id without the numeric suffix, so
                        // numbered variants share one recoloured image.
                        String fillId = fillMatcher.matches() ? fillMatcher.group(1) : currentKey;
                        BufferedImage fill = fills.get(fillId);
                        // A bar's fill starts from the current image in the plugin data folder; if
                        // that file is absent, the provider is dropped for this theme. A bundled
                        // mask, when present, replaces the theme's geometric opening.
                        if (fill == null && fillMatcher.matches()) {
                            Path fillFile = plugin.getDataFolder().toPath()
                                    .resolve("textures/assets/enorialshud/" + fillId + ".png");
                            if (!Files.isRegularFile(fillFile)) {
                                continue;
                            }
                            BufferedImage mask = null;
                            try (InputStream input = plugin.getResource("theme-art/" + theme.id() + "/frames/"
                                    + fillId + "_mask.png")) {
                                if (input != null) {
                                    mask = ImageIO.read(input);
                                }
                            }
                            fill = fill(ImageIO.read(fillFile.toFile()), theme.id(), mask);
                            fills.put(fillId, fill);
                        }
                        // Tiles that are not fill bars take bundled artwork instead. Missing
                        // artwork drops the provider, while artwork that ImageIO can't decode
                        // aborts the build. Party frame artwork gets its portrait hole cut first.
                        if (fill == null) {
                            try (InputStream input = plugin.getResource("theme-art/" + theme.id() + "/frames/"
                                    + currentKey + ".png")) {
                                if (input == null) {
                                    continue;
                                }
                                fill = ImageIO.read(input);
                                if (fill != null) {
                                    fill = PartyFrameOpening.apply(currentKey + ".png", fill);
                                }
                                if (fill == null) {
                                    throw new IOException("Invalid theme artwork: " + currentKey);
                                }
                                fills.put(currentKey, fill);
                            }
                        }
                        // The current tile is read from the pack by stripping the namespace from
                        // the file key. Its size sets the crop size.
                        BufferedImage currentFile = ImageIO.read(
                                root.resolve("assets/enorialshud/textures/" + sourceKey.substring(sourceKey.indexOf(':') + 1)).toFile());
                        // A tile without an offset suffix is cropped from the top-left corner.
                        int tileX = tileMatcher.group(2) == null ? 0 : Integer.parseInt(tileMatcher.group(2));
                        int tileY = tileMatcher.group(3) == null ? 0 : Integer.parseInt(tileMatcher.group(3));
                        // A tile that would reach past the artwork edge is dropped. For example, a
                        // 32-wide tile at x offset 64 needs artwork at least 96 wide.
                        if (tileX + currentFile.getWidth() > fill.getWidth() || tileY + currentFile.getHeight() > fill.getHeight()) {
                            continue;
                        }
                        BufferedImage out = new BufferedImage(currentFile.getWidth(), currentFile.getHeight(), BufferedImage.TYPE_INT_ARGB);
                        out.setRGB(0, 0, out.getWidth(), out.getHeight(),
                                fill.getRGB(tileX, tileY, out.getWidth(), out.getHeight(), null, 0, out.getWidth()), 0, out.getWidth());
                        preserveAdvance(out, currentFile);
                        // The key always carries the offset, even 0_0, so it never collides with
                        // the source name.
                        themedKey = "themes/" + theme.id() + "/" + currentKey + "_tile_" + tileX + "_" + tileY + ".png";
                        Path target = root.resolve("assets/enorialshud/textures/" + themedKey);
                        Files.createDirectories(target.getParent());
                        ImageIO.write(out, "png", target.toFile());
                        created.put(sourceKey, themedKey);
                    }
                    // The deep copy keeps the provider's height, ascent and chars and changes only
                    // its texture.
                    JsonObject copy = provider.deepCopy();
                    copy.addProperty("file", "enorialshud:" + themedKey);
                    providers.add(copy);
                }
                JsonObject reference = new JsonObject();
                reference.addProperty("type", "reference");
                reference.addProperty("id", "enorialshud:layout/" + file + "/textures");
                // The reference goes last, so themed providers take precedence and everything else
                // comes from the original font.
                providers.add(reference);
                JsonObject out = new JsonObject();
                out.add("providers", providers);
                // The output mirrors the source path under font/themes/<id>.
                Path outFile = root.resolve("assets/enorialshud/font/themes/" + theme.id() + "/layout/" + file + "/textures.json");
                Files.createDirectories(outFile.getParent());
                Files.writeString(outFile, gson.toJson(out));
            }
            playerFont(root, theme, gson, avatars);
        }
    }

    private static BufferedImage fill(BufferedImage current, String theme) throws IOException {
        return fill(current, theme, null);
    }

    /**
     * Builds an opaque recolour. Each pixel inside the opening, or wherever the mask has non-zero
     * alpha, takes the current image's colour at full alpha, and pixels outside stay transparent.
     */
    private static BufferedImage fill(BufferedImage current, String theme, BufferedImage mask) throws IOException {
        if (current == null) {
            throw new IOException("Invalid fill image");
        }
        int width = current.getWidth();
        int height = current.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The geometric opening spans the whole image and is used only when no mask is given.
        Shape interior = ThemeGeometry.opening(theme, 0, 0, width, height);
        // A mask must match the current fill image's size exactly, or the build aborts.
        if (mask != null && (mask.getWidth() != width || mask.getHeight() != height)) {
            throw new IOException("Theme fill mask dimensions do not match " + theme);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean open = mask != null ? (mask.getRGB(x, y) >>> 24) != 0 : interior.contains(x + .5, y + .5);
                if (!open) {
                    continue;
                }
                int pixel = current.getRGB(x, y);
                // A pixel that isn't fully opaque borrows the colour of the centre column on its
                // row, so the opening has no gaps. For example, in a 100-wide image a faded pixel
                // on row 5 copies pixel (50, 5).
                if ((pixel >>> 24) < 255) {
                    pixel = current.getRGB(width / 2, y);
                }
                out.setRGB(x, y, 0xFF000000 | (pixel & 0xFFFFFF));
            }
        }
        return out;
    }

    /**
     * Writes this theme's portrait bytes, then copies each existing head font with its portrait
     * provider pointed at them. Without a portrait for the theme nothing is written.
     */
    private static void playerFont(Path root, HudTheme theme, Gson gson, Map<String, byte[]> avatars) throws IOException {
        String avatar = "assets/enorialshud/textures/themes/" + theme.id() + "/player_portrait.png";
        if (!avatars.containsKey(avatar)) {
            return;
        }
        Path file = root.resolve(avatar);
        Files.createDirectories(file.getParent());
        Files.write(file, avatars.get(avatar));
        for (String head : List.of("player", "player-compact")) {
            String path = "layout/player-panel/fonts/" + head + "/head.json";
            Path old = root.resolve("assets/enorialshud/font/" + path);
            if (!Files.isRegularFile(old)) {
                continue;
            }
            JsonObject font = JsonParser.parseString(Files.readString(old)).getAsJsonObject();
            for (JsonElement element : font.getAsJsonArray("providers")) {
                JsonObject provider = element.getAsJsonObject();
                // Any provider whose file ends in /portrait.png is redirected, and all other
                // providers are kept as they are.
                if (provider.has("file") && provider.get("file").getAsString().endsWith("/portrait.png")) {
                    provider.addProperty("file", "enorialshud:themes/" + theme.id() + "/player_portrait.png");
                }
            }
            Path out = root.resolve("assets/enorialshud/font/themes/" + theme.id() + "/" + path);
            Files.createDirectories(out.getParent());
            Files.writeString(out, gson.toJson(font));
        }
    }

    /** Builds each non-original theme's player portrait from the avatar image and the theme's portrait mask. */
    public static void playerPortraits(DalsalioHUD plugin, BufferedImage source, Map<String, byte[]> out) throws IOException {
        for (HudTheme theme : HudTheme.values()) {
            if (theme == HudTheme.ORIGINAL) {
                continue;
            }
            BufferedImage mask;
            // A missing portrait mask aborts the whole build, unlike missing frame artwork, which
            // only drops a tile.
            try (InputStream input = plugin.getResource("theme-art/" + theme.id() + "/frames/player_avatar_mask.png")) {
                if (input == null) {
                    throw new IOException("Missing theme portrait mask");
                }
                mask = ImageIO.read(input);
            }
            // The portrait takes the mask's size and alpha and the avatar's colour, scaled by
            // nearest-neighbour sampling. For example, with a 64-wide mask over an 8-wide avatar,
            // x 20 samples avatar column 20*8/64 = 2.
            BufferedImage portrait = new BufferedImage(mask.getWidth(), mask.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < mask.getHeight(); y++) {
                for (int x = 0; x < mask.getWidth(); x++) {
                    portrait.setRGB(x, y, (mask.getRGB(x, y) & 0xFF000000)
                            | (source.getRGB(x * source.getWidth() / mask.getWidth(), y * source.getHeight() / mask.getHeight())
                            & 0xFFFFFF));
                }
            }
            // When the default avatar mask is bundled, the portrait is trimmed to that mask's
            // glyph advance.
            try (InputStream input = plugin.getResource("default/textures/assets/enorialshud/player_avatar_mask.png")) {
                if (input != null) {
                    preserveAdvance(portrait, ImageIO.read(input));
                }
            }
            // The portraits are kept as PNG bytes under the pack path that playerFont writes them
            // to.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(portrait, "png", png);
            out.put("assets/enorialshud/textures/themes/" + theme.id() + "/player_portrait.png",
                    png.toByteArray());
        }
    }

    /**
     * Clears everything right of the current image's rightmost visible column and keeps that column
     * non-empty, so the glyph advance matches the current asset.
     */
    public static void preserveAdvance(BufferedImage out, BufferedImage current) {
        // Scans columns from the right for the first with any non-zero alpha, and records that
        // column and its first visible row.
        int edge = -1;
        int edgeY = 0;
        for (int x = current.getWidth() - 1; x >= 0 && edge < 0; x--) {
            for (int y = 0; y < current.getHeight(); y++) {
                if ((current.getRGB(x, y) >>> 24) != 0) {
                    edge = x;
                    edgeY = y;
                    break;
                }
            }
        }
        // Clears every column right of the edge. A fully transparent current image leaves the edge
        // at -1, so the whole output is cleared.
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = edge + 1; x < out.getWidth(); x++) {
                out.setRGB(x, y, 0x00000000);
            }
        }
        if (edge >= 0) {
            boolean filled = false;
            for (int y = 0; y < out.getHeight(); y++) {
                filled |= out.getRGB(edge, y) >>> 24 != 0;
            }
            // If the output's edge column is fully transparent, one black pixel with alpha 2 is
            // placed at the recorded row. The rightmost column then still counts as visible and
            // the advance is kept.
            if (!filled) {
                out.setRGB(edge, edgeY, 1 << 25);
            }
        }
    }
}
