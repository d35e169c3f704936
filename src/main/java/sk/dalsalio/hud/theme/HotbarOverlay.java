package sk.dalsalio.hud.theme;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.MainHand;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.model.position.OffsetPosition;
import sk.dalsalio.hud.model.position.PositionContainer;
import sk.dalsalio.hud.model.position.ScreenPosition;
import sk.dalsalio.hud.model.position.ShaderInfo;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonObject;

/**
 * Themed hotbar: authored artwork for the bar, the selection cursor and the offhand slot, each
 * shipped as its own bitmap glyph positioned relative to the bottom centre of the screen.
 */
public final class HotbarOverlay {

    /** Player preference key toggling the themed hotbar. */
    public static final String PREFERENCE = "themed-hotbar";

    /**
     * Artwork is authored at SCALE times glyph resolution, so each of the COLUMNS bar pieces
     * covers TILE * SCALE source pixels. For example, tile 2 copies source x 384 to 575 into a 192
     * by 144 piece and sits at screen x -103 + 64 * 2 = 25.
     */
    private static final int TILE = 64;
    private static final int SCALE = 3;
    private static final int COLUMNS = 4;
    /** Glyph height of each bar tile. */
    private static final int HEIGHT = 48;

    private HotbarOverlay() {
    }

    /** The authored bar strip. */
    public static BufferedImage frame(HudTheme theme) throws IOException {
        return artwork(theme, "bar");
    }

    /** The authored offhand tile ({@code left} selects the left-side variant). */
    public static BufferedImage offhand(HudTheme theme, boolean left) throws IOException {
        return artwork(theme, left ? "left" : "right");
    }

    /** The selection cursor artwork (shared by all nine slots). */
    public static BufferedImage selection(HudTheme theme) throws IOException {
        return artwork(theme, "selected");
    }

    /**
     * Sprites are loaded from /hotbar-art/<theme id>_<part>.png on the classpath. A missing or
     * undecodable sprite raises IOException rather than returning null, so build stops on the
     * first bad theme.
     */
    private static BufferedImage artwork(HudTheme theme, String part) throws IOException {
        String path = "/hotbar-art/" + theme.id() + "_" + part + ".png";
        try (InputStream stream = HotbarOverlay.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("Missing authored hotbar sprite: " + path);
            }
            BufferedImage image = ImageIO.read(stream);
            if (image == null) {
                throw new IOException("Invalid hotbar sprite: " + path);
            }
            return image;
        }
    }

    /**
     * Writes each theme's bar tiles, cursor and offhand panels to the textures folder plus
     * their glyph font files, and registers each glyph's offset with the given metrics.
     */
    public static void build(Path textureRoot, PositionContainer metrics) throws IOException {
        Path textures = textureRoot.resolve("assets/dalsalio/textures/hotbar");
        Path fonts = textureRoot.resolve("assets/dalsalio/font/hotbar");
        Files.createDirectories(textures);
        Files.createDirectories(fonts);
        for (HudTheme theme : HudTheme.values()) {
            BufferedImage frame = frame(theme);
            // The bar strip is cut into COLUMNS glyphs, each registered at its own offset, and
            // render appends them in the same order.
            for (int tile = 0; tile < COLUMNS; tile++) {
                BufferedImage piece = new BufferedImage(TILE * SCALE, HEIGHT * SCALE,
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = piece.createGraphics();
                // The negative x shifts column `tile` to the piece origin and everything else is
                // clipped. If the strip is narrower than that column, the piece stays transparent
                // there.
                graphics.drawImage(frame, -tile * TILE * SCALE, 0, null);
                graphics.dispose();
                // The bar's left edge sits at screen x -103.
                glyph(textures, fonts, metrics, theme.id() + "_bar_" + tile, piece, HEIGHT,
                        -103 + TILE * tile, -HEIGHT);
            }
            // One glyph per hotbar slot, 20 screen pixels apart (slot 0 at -92, slot 8 at 68).
            // render picks the font by slot index, so only indices 0 to 8 have a font.
            for (int slot = 0; slot < 9; slot++) {
                glyph(textures, fonts, metrics, theme.id() + "_selected_" + slot,
                        selection(theme), 23, -92 + 20 * slot, -23);
            }
            // Offhand panels sit on either side of the bar (x -121 and 97).
            glyph(textures, fonts, metrics, theme.id() + "_left", offhand(theme, true), 23, -121, -23);
            glyph(textures, fonts, metrics, theme.id() + "_right", offhand(theme, false), 23, 97, -23);
        }
    }

    private static void glyph(Path textures, Path fonts, PositionContainer metrics, String name,
            BufferedImage image, int height, int x, int y) throws IOException {
        // The ascent comes from registering the offset, anchored at 50% x and 100% y (bottom
        // centre). It must be obtained before the font file is written because it is embedded in
        // the provider.
        int ascent = metrics.addThenGetAscent(ShaderInfo
                .position(new ScreenPosition(50F, 100F, new OffsetPosition(x, y, 4.0)))
                .nativeCenter().build());
        ImageIO.write(image, "png", textures.resolve(name + ".png").toFile());
        JsonObject provider = new JsonObject();
        provider.addProperty("type", "bitmap");
        provider.addProperty("file", "dalsalio:hotbar/" + name + ".png");
        provider.addProperty("height", height);
        provider.addProperty("ascent", ascent);
        JsonArray chars = new JsonArray();
        // Every hotbar font maps this same character. Fonts differ only by key, so glyph() below
        // must emit the identical character.
        chars.add("\uEFD0");
        provider.add("chars", chars);
        JsonArray providers = new JsonArray();
        providers.add(provider);
        JsonObject font = new JsonObject();
        font.add("providers", providers);
        Files.writeString(fonts.resolve(name + ".json"), font.toString());
    }

    /** Renders the overlay with the player's currently held slot selected. */
    public static Component render(DalsalioHUD plugin, Player player) {
        // -1 means no override: the held slot is used.
        return render(plugin, player, -1);
    }

    public static boolean enabled(DalsalioHUD plugin, Player player) {
        // Hidden for spectators, for players without HUD access, and for players who turned the
        // preference off. The preference defaults to on when unset.
        return player.getGameMode() != GameMode.SPECTATOR
                && HudAccess.hud(player)
                && plugin.storage().preference(player.getUniqueId(), PREFERENCE, true);
    }

    /** The composed overlay; a non-negative {@code heldOverride} substitutes the selected slot. */
    public static Component render(DalsalioHUD plugin, Player player, int heldOverride) {
        if (!enabled(plugin, player)) {
            return Component.empty();
        }
        String theme = plugin.storage().theme(player.getUniqueId()).id();
        Component component = Component.empty();
        boolean hasOffhand = !player.getInventory().getItemInOffHand().getType().isAir();
        // The offhand panel goes on the side opposite the main hand, so a right-handed player gets
        // the left panel. The empty string is never used, because the panel is appended only when
        // hasOffhand is true.
        String offhand = !hasOffhand ? ""
                : player.getMainHand() == MainHand.RIGHT ? "_left" : "_right";
        for (int tile = 0; tile < COLUMNS; tile++) {
            component = component.append(glyph(plugin, theme + "_bar_" + tile));
        }
        // A heldOverride above 8 names a font that build never writes.
        Component result = component.append(glyph(plugin, theme + "_selected_"
                + (heldOverride < 0 ? player.getInventory().getHeldItemSlot() : heldOverride)));
        if (hasOffhand) {
            result = result.append(glyph(plugin, theme + offhand));
        }
        return TextCompat.shadow(result, 0);
    }

    private static Component glyph(DalsalioHUD plugin, String name) {
        // Must match the character written into every font by build.
        return plugin.packs().registry().metrics().neutral(LegacyText.font(Component.text('\uEFD0'),
                Key.key("dalsalio:hotbar/" + name)).color(NamedTextColor.WHITE));
    }
}
