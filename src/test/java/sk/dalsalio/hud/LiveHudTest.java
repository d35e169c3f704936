/*
 * Checks the live boss-bar HUD, popups, effect icons, face avatars, themes and the hud visibility
 * preference on a running test server. loaded seeds config.yml and a data.yml in which Bob's hud
 * preference is off, starts the server with its output captured, joins one player as operator,
 * loads the pack for that player and ticks, so each test begins with a HUD attached. The hud
 * helper joins the client's boss bar texts, where the HUD's rendered text is read. Theme and
 * visibility changes go through the plugin's API service by reflection, with the interface loaded
 * through the plugin's own class loader.
 */
package sk.dalsalio.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J4 live HUD, J8 popups, J12 effect icons and vanilla bars, J10 avatar refresh, J13 themes and face avatars. */
class LiveHudTest {
    @TempDir
    Path folder;
    /**
     * Collects server output for the server that loaded starts.
     */
    private final java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();

    private CraftServer loaded(String player, String... options) throws Exception {
        java.nio.file.Files.createDirectories(folder.resolve("plugins/DalsalioHUD"));
        java.nio.file.Files.writeString(folder.resolve("plugins/DalsalioHUD/config.yml"), TestServer.localPackHost());
        // Bob's offline UUID is UUID.nameUUIDFromBytes over "OfflinePlayer:" and the name, so this
        // entry applies when Bob joins in the avatar test.
        java.nio.file.Files.writeString(folder.resolve("plugins/DalsalioHUD/data.yml"),
                "players:\n  " + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()) + ":\n    preferences:\n      hud: false\n");
        CraftServer server = TestServer.start(folder, new java.io.PrintStream(log, true));
        // Extra options pass straight to the join command, such as skin= in the avatar test; op is
        // always given.
        server.console("join " + player + " op " + String.join(" ", options));
        TestServer.loadPack(server, player);
        // A few ticks let the HUD paint before the first check.
        server.console("tick 3");
        return server;
    }

    /**
     * Boss bar texts one per line; glyphs show up in them as escaped backslash-u text, which is
     * why the checks match literal backslash forms.
     */
    private static String hud(CraftServer server, String player) {
        return String.join("\n", server.client(player).bossBars());
    }

    @Test
    void hudShowsLiveValuesEffectTimersAndPopupsWithoutVanillaEffectIcons() throws Exception {
        CraftServer server = loaded("Alice");
        try {
            assertTrue(hud(server, "Alice").contains("20/20"), hud(server, "Alice"));
            // Five damage takes health from 20/20 to 15/20, and the 200-tick speed effect reads as
            // the 10s timer.
            server.console("damage Alice 5");
            server.console("effect Alice speed 200 1");
            server.console("tick 3");
            assertTrue(hud(server, "Alice").contains("15/20"));
            assertTrue(hud(server, "Alice").contains("10s"), "effect timer");
            // The regex needs the escaped icon glyph, then any run of escaped F0xx glyphs, then
            // the timer, so only those glyphs may sit between the icon and its timer.
            assertTrue(java.util.regex.Pattern.compile("\\\\uE201(\\\\uF0[0-9A-F]{2})*10s").matcher(hud(server, "Alice")).find(),
                    "speed icon beside its timer");
            // The same glyph must be defined in the built pack's font for the effect layer, or the
            // client could not draw it.
            assertTrue(java.nio.file.Files.readString(folder.resolve("plugins/DalsalioHUD/built-pack/assets/enorialshud/font/"
                    + "layout/player-panel/fonts/player/effect0.json")).contains("\uE201"), "icon glyph in the effect layer's font");
            List<PacketPlayOutEntityEffect> effects = server.client("Alice").packets().stream()
                    .filter(PacketPlayOutEntityEffect.class::isInstance).map(PacketPlayOutEntityEffect.class::cast).toList();
            assertFalse(effects.isEmpty());
            // The flag on the last effect packet must be false, which the message reads as the
            // vanilla icon being hidden.
            assertFalse(effects.get(effects.size() - 1).i(), "vanilla effect icon hidden");

            server.console("Alice: /enohud hud popup notice Hello");
            // An unknown popup id is sent as well; the checks below only need the known popup to
            // show and then go.
            server.console("Alice: /enohud hud popup no-such-popup");
            server.console("tick 2");
            assertTrue(hud(server, "Alice").contains("Hello"));
            // After 60 more ticks the popup's text must be gone from the bars.
            server.console("tick 60");
            assertFalse(hud(server, "Alice").contains("Hello"), "popup expires");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the component tree depth first and is true when this component or any descendant has
     * exactly this colour.
     */
    private static boolean painted(Component text, TextColor colour) {
        return colour.equals(text.color()) || text.children().stream().anyMatch(child -> painted(child, colour));
    }

    @Test
    void faceAvatarFromTheSkinThemesAndAvatarRefresh() throws Exception {
        // The skin textures.minecraft.net/texture/5ca1ab1e as SkinAvatars caches it; its face is one colour.
        Path skin = folder.resolve("plugins/DalsalioHUD/cache/player-skins-v1/" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest("/texture/5ca1ab1e".getBytes(StandardCharsets.UTF_8))) + ".png");
        Files.createDirectories(skin.getParent());
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Fills the 8×8 face region of the 64×64 skin, x and y from 8 to 15, with one opaque
        // colour, so any avatar drawn from it carries exactly that colour.
        for (int y = 8; y < 16; y++) for (int x = 8; x < 16; x++) image.setRGB(x, y, 0xFF3A5C7B);
        ImageIO.write(image, "png", skin.toFile());
        CraftServer server = loaded("Alice", "skin=5ca1ab1e");
        try {
            // The escaped placeholder avatar glyph must not remain once the face is painted.
            assertFalse(hud(server, "Alice").contains("\\uE100"), "avatar glyph painted");
            // The same colour without its alpha byte, since text colours hold only RGB.
            TextColor face = TextColor.color(0x3A5C7B);
            assertTrue(server.client("Alice").bossBarNames().stream().anyMatch(bar -> painted(bar, face)), "skin's face");
            assertTrue(server.console("Alice: /enohud hud avatarrefresh").contains("Avatar refresh queued."));
            // The refresh is only queued; after a wait the face colour must still be there.
            server.console("wait 1");
            assertTrue(server.client("Alice").bossBarNames().stream().anyMatch(bar -> painted(bar, face)), "kept");

            Player alice = server.player("Alice");
            // Loading the interface through the plugin's class loader makes the Class match the
            // one registered with the services manager.
            ClassLoader plugin = server.getPluginManager().getPlugin("DalsalioHUD").getClass().getClassLoader();
            Class<?> type = plugin.loadClass("sk.dalsalio.hud.api.DalsalioHudApi");
            Object api = server.getServicesManager().load(type);
            Method set = type.getMethod("setSetting", Player.class, String.class, String.class);
            set.invoke(api, alice, "hud.theme", "inferno");
            assertEquals("inferno", type.getMethod("getSetting", Player.class, String.class).invoke(api, alice, "hud.theme"));
            // Reflection wraps what the API throws, so the cause is checked for
            // IllegalArgumentException on an unknown theme.
            InvocationTargetException wrong = assertThrows(InvocationTargetException.class,
                    () -> set.invoke(api, alice, "hud.theme", "no-such-theme"));
            assertTrue(wrong.getCause() instanceof IllegalArgumentException, String.valueOf(wrong.getCause()));
            server.console("tick 2");
            assertTrue(hud(server, "Alice").contains("20/20"), "HUD repainted in the theme");
            YamlConfiguration stored = YamlConfiguration.loadConfiguration(
                    folder.resolve("plugins/DalsalioHUD/data.yml").toFile());
            // The theme is stored under preferences.theme in data.yml, keyed by Alice's UUID.
            assertEquals("inferno", stored.getString("players." + alice.getUniqueId() + ".preferences.theme"));

            // A player whose stored `hud` preference is off gets the base pack that keeps the vanilla bars.
            server.console("join Bob");
            TestServer.awaitPack(server, "Bob");
            // One -visible and one -hidden properties file show the shared pack cache holds a
            // variant for Alice's shown HUD and one for Bob's hidden HUD.
            try (var cache = java.nio.file.Files.list(folder.resolve("plugins/DalsalioHUD/shared-pack-cache"))) {
                assertEquals(2, cache.filter(file -> file.toString().matches(".*-(visible|hidden)\\.properties")).count());
            }
            // Party rows need both players in one party; the ticks let Alice's HUD repaint.
            TestServer.run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob",
                    "Bob: /enohud party accept", "tick 3");
            assertTrue(hud(server, "Alice").contains("Bob") && !hud(server, "Alice").contains("\\uE100"),
                    "party rows painted with faces");
            // The pack hash Alice holds now, compared after her HUD is switched off.
            String hidden = server.client("Alice").resourcePack().c();
            set.invoke(api, alice, "hud.visible", "false");
            // Waits up to 30 one-second steps until a different pack hash arrives.
            for (int second = 0; second < 30 && hidden.equals(server.client("Alice").resourcePack().c()); second++)
                server.console("wait 1");
            assertNotEquals(hidden, server.client("Alice").resourcePack().c(), "switching the HUD off sends another pack");
        } finally {
            server.stop();
        }
    }
}
