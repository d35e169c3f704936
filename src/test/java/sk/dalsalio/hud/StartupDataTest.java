/*
 * Checks the plug-in's data folder across restarts in a temporary server directory. The first test
 * seeds two legacy plug-in folders and expects one to be moved and the other to be copied into the
 * party subfolder, with the default files generated. It then edits config.yml and deletes a
 * default file, and the second start must restore the missing key, drop the unknown one and copy
 * the file again. The second test writes a layout file while the server runs, then checks that
 * reload lists the valid layout and logs the broken one.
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

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J1 start with data migrations, J2 default files and upgrades on a second start, J3 definitions and reload. */
class StartupDataTest {
    @TempDir
    Path folder;

    /**
     * The folder exists only after a start or after a test creates it.
     */
    private Path data() {
        return folder.resolve("plugins/DalsalioHUD");
    }

    @Test
    void migratesLegacyFoldersAndUpgradesDefaultsOnTheSecondStart() throws Exception {
        Path plugins = folder.resolve("plugins");
        Files.createDirectories(plugins.resolve("DalsalioAnchorHUD"));
        Files.writeString(plugins.resolve("DalsalioAnchorHUD/data.yml"), "players: {}\nlegacy: true\n");
        Files.createDirectories(plugins.resolve("DalsalioParty"));
        Files.writeString(plugins.resolve("DalsalioParty/config.yml"), "legacy-key: 1\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        TestServer.start(folder, new PrintStream(log, true, StandardCharsets.UTF_8)).stop();
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Migrated existing HUD data to DalsalioHUD."), text);
        assertTrue(text.contains("Imported DalsalioParty data into party; original retained."), text);
        // DalsalioAnchorHUD must be moved, not copied, unlike DalsalioParty, whose original the
        // log says is retained.
        assertFalse(Files.exists(plugins.resolve("DalsalioAnchorHUD")));
        assertTrue(Files.readString(data().resolve("data.yml")).contains("legacy: true"));
        assertTrue(Files.readString(data().resolve("party/config.yml")).contains("legacy-key: 1"));
        for (String file : new String[] {"layout/default-layouts.yml", "popup/notice.yml", "pack/pack.mcmeta",
                "assets/hud/player-panel.yml", "hud-artwork-schema.txt", "server-resource-packs/README.txt"})
            assertTrue(Files.isRegularFile(data().resolve(file)), file);

        Path config = data().resolve("config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.toFile());
        // The default passed here is true, so a missing key would fail the check. The flag must
        // really read false after the first start, yet the deleted layout file is still expected
        // back on the second start.
        assertFalse(yaml.getBoolean("generate-default-files", true));
        // Sets up the upgrade check: the second start must put back the default 20000 for
        // max-files and drop the unknown allow-player-move key.
        yaml.set("server-resource-packs.max-files", null);
        yaml.set("allow-player-move", true);
        yaml.save(config.toFile());
        Files.delete(data().resolve("layout/default-layouts.yml"));
        TestServer.start(folder).stop();
        yaml = YamlConfiguration.loadConfiguration(config.toFile());
        assertEquals(20000, yaml.getInt("server-resource-packs.max-files"));
        assertFalse(yaml.isSet("allow-player-move"));
        assertTrue(Files.isRegularFile(data().resolve("layout/default-layouts.yml")), "missing defaults copied again");
    }

    @Test
    void reloadReadsNewDefinitionsAndReportsBrokenOnes() throws Exception {
        Files.createDirectories(data());
        // Seeds config.yml with TestServer's local pack host settings before the first start.
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        CraftServer server = TestServer.start(folder, new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            server.console("join Alice op");
            // The layout must be absent before its file exists, so the later assertion shows that
            // the reload added it.
            assertFalse(server.console("Alice: /enohud hud layout list").contains("my-layout"));
            // One file holds two layouts. broken-layout names an asset that does not exist, so
            // reload must skip it and report why, while still loading my-layout.
            Files.writeString(data().resolve("layout/mine.yml"), "my-layout:\n  elements:\n    health:\n"
                    + "      asset: popup-text\n      position: {x: 50, y: 0}\nbroken-layout:\n  elements:\n"
                    + "    nothing:\n      asset: no-such-asset\n      position: {x: 0, y: 0}\n");
            assertTrue(server.console("enohud hud reload").contains("DalsalioHUD reloaded."));
            String list = server.console("Alice: /enohud hud layout list");
            assertTrue(list.contains("my-layout"), list);
            assertFalse(list.contains("broken-layout"), list);
            // Reads the captured server log, not the reload reply, to match the exact message
            // naming the layout and the missing asset.
            assertTrue(log.toString(StandardCharsets.UTF_8)
                    .contains("Could not load layout 'broken-layout': Asset does not exist: no-such-asset"));
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            server.stop();
        }
    }
}
