/*
 * Drives a test server end to end to check access rules, first-join grants and stored preferences.
 * Each test writes config.yml, and access.yml or data.yml where needed, into the plugin's data
 * folder inside the JUnit temp directory before TestServer.start, so the plugin finds them at
 * startup. Each test then issues console commands and reads the YAML files back to see what the
 * plugin persisted. The packets helper counts captured client packets by class name, which is how
 * the minimap appearing and closing is observed, and every test stops the server in its finally
 * block.
 */
package sk.dalsalio.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J14 access rules, first-join grants and the minimap after the pack; J15 preferences in data.yml and the forced reset. */
class AccessPreferencesTest {
    @TempDir
    Path folder;

    /**
     * Data folder of the plugin; every file the tests seed or inspect lives here.
     */
    private Path data() {
        return folder.resolve("plugins/DalsalioHUD");
    }

    /**
     * Counts packets of one class sent to a player's client, matched by simple class name so no
     * packet type needs importing; for example "PacketPlayOutMap" counts map data packets. The
     * count covers the whole connection, so later checks compare against earlier counts rather
     * than zero.
     */
    private long packets(CraftServer server, String player, String type) {
        return server.client(player).packets().stream()
                .filter(packet -> packet.getClass().getSimpleName().equals(type)).count();
    }

    @Test
    void accessCommandsFirstJoinGrantsAndMinimapAfterThePack() throws Exception {
        Files.createDirectories(data());
        // The grant list names one known permission and one unknown one; the checks below expect
        // only the known one recorded for Bob and a log warning for the other.
        Files.writeString(data().resolve("access.yml"),
                "first-join:\n  grant: [dalsalio.hud.admin, dalsalio.no.such]\n");
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log stream captures server output so the unknown-permission warning can be searched;
        // ViaVersion is loaded so a join can present an older protocol.
        CraftServer server = TestServer.start(folder, new PrintStream(log, true, StandardCharsets.UTF_8), "ViaVersion");
        try {
            server.console("join Bob protocol=756"); // a 1.17.1 client: the minimap on map items
            // Read from disk after the join because the first-join grant is written into
            // access.yml per player, keyed by the offline UUID.
            YamlConfiguration access = YamlConfiguration.loadConfiguration(data().resolve("access.yml").toFile());
            String bob = "players." + server.offlineId("Bob");
            assertEquals(List.of("dalsalio.hud.admin"), access.getStringList(bob + ".grant"));
            assertTrue(log.toString(StandardCharsets.UTF_8).contains("Unknown first-join permission: dalsalio.no.such"));
            assertTrue(server.console("enohud access list").contains("dalsalio.minimap.use"));
            // An unknown permission name is rejected with the usage text rather than stored.
            assertTrue(server.console("enohud access default allow dalsalio.bogus")
                    .contains("Use allow, deny or unset and a known DalsalioHUD permission"));
            TestServer.loadPack(server, "Bob");
            // These ticks give the HUD time to attach after the pack is loaded, and only then are
            // map packets expected.
            server.console("tick 25");
            assertTrue(packets(server, "Bob", "PacketPlayOutMap") > 0, "minimap shown after the pack loaded");

            // The reply echoes the per-player key, the action and the permission, so it is matched
            // with the same players.<uuid> path used in the file.
            assertTrue(server.console("enohud access player Bob deny dalsalio.party.map")
                    .contains(bob + " deny dalsalio.party.map"));
            // Read again because the earlier copy was loaded before the deny was issued.
            access = YamlConfiguration.loadConfiguration(data().resolve("access.yml").toFile());
            assertEquals(List.of("dalsalio.party.map"), access.getStringList(bob + ".deny"));
            assertTrue(server.console("enohud access reload").contains("access.yml reloaded."));
        } finally {
            server.stop();
        }
    }

    @Test
    void minimapClosesOnLostAccessAndComesBack() throws Exception {
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost());
        CraftServer server = TestServer.start(folder, "ViaVersion");
        try {
            server.console("join Alice protocol=756"); // a 1.17.1 client: the minimap in item frames
            TestServer.loadPack(server, "Alice");
            server.console("tick 25");
            // Spawned entities mark the minimap being shown; this count is the baseline for the
            // restore check below.
            long frames = packets(server, "Alice", "PacketPlayOutSpawnEntity");
            assertTrue(frames > 0, "minimap shown");
            // Revoking through the server's own permission command, not access.yml, must also
            // close the minimap within the ticks that follow.
            TestServer.run(server, "perm Alice dalsalio.minimap.use false", "tick 25");
            assertTrue(packets(server, "Alice", "PacketPlayOutEntityDestroy") > 0, "minimap closed on lost access");
            TestServer.run(server, "perm Alice dalsalio.minimap.use unset", "tick 25");
            // Exactly twice the first count means the restore spawned the same number of entities
            // again.
            assertEquals(2 * frames, packets(server, "Alice", "PacketPlayOutSpawnEntity"), "minimap restored");
            // Destroy packets accumulate, so the current total becomes the baseline for the deny
            // check.
            long closed = packets(server, "Alice", "PacketPlayOutEntityDestroy");
            TestServer.run(server, "enohud access player Alice deny dalsalio.minimap.use", "tick 25");
            assertTrue(packets(server, "Alice", "PacketPlayOutEntityDestroy") > closed, "a player's deny closes it");
            // Clearing the player's deny and then denying by default leaves Alice without the
            // permission through the default rule alone, so a command that needs it is refused.
            TestServer.run(server, "enohud access player Alice unset dalsalio.minimap.use",
                    "enohud access default deny dalsalio.minimap.use");
            assertTrue(server.console("Alice: /enohud map zoom in").contains("Missing permission: dalsalio.minimap.use"));
        } finally {
            server.stop();
        }
    }

    @Test
    void preferencesPersistAndForcedResetClearsLayouts() throws Exception {
        Files.createDirectories(data());
        // force-reset-player-hud-state is appended so startup clears stored layouts while other
        // preferences stay.
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost() + "force-reset-player-hud-state: true\n");
        // Alice's offline UUID, checked against the server right after start; it keys the seeded
        // data.yml entry.
        String alice = "10920508-d5d8-3eed-93d2-92f193afe7d7";
        // Seeds a layout and an off hud preference for Alice before the server starts, so the
        // startup reset acts on them.
        Files.writeString(data().resolve("data.yml"), "players:\n  " + alice + ":\n    layout: target-panel\n"
                + "    preferences:\n      hud: false\n");
        CraftServer server = TestServer.start(folder);
        try {
            assertEquals(alice, server.offlineId("Alice").toString());
            // Read before Alice joins, so it shows what startup wrote.
            YamlConfiguration stored = YamlConfiguration.loadConfiguration(data().resolve("data.yml").toFile());
            assertFalse(stored.isSet("players." + alice + ".layout"), "layout reset");
            // The default of true means a missing key would fail the check; only a kept false
            // passes.
            assertFalse(stored.getBoolean("players." + alice + ".preferences.hud", true), "preference kept");
            server.console("join Alice op");
            // After the reset a layout can still be chosen, and rereading the file shows it
            // written back.
            assertTrue(server.console("Alice: /enohud hud layout enorialshud-livefix-layout").contains("HUD layout set"));
            stored = YamlConfiguration.loadConfiguration(data().resolve("data.yml").toFile());
            assertEquals("enorialshud-livefix-layout", stored.getString("players." + alice + ".layout"));
        } finally {
            server.stop();
        }
    }
}
