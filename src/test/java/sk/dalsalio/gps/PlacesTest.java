/*
 * Covers the Places admin commands and the config migration. The first test adds, rejects, removes
 * and lists places in one batch, then writes a place straight into poi.yml and shows it can be
 * used only after a place reload. The second starts a server once with legacy DalsalioGPS config
 * files, stops it, and checks their settings moved into the split navigation.yml and core.yml. It
 * then rewrites poi.yml with legacy entries and starts again to check how the spawn entry is
 * rewritten.
 */
package sk.dalsalio.gps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J42: /enohud gps place add|remove|list|reload, and the split config with the migration of legacy files and places. */
class PlacesTest {
    @TempDir
    Path folder;

    @Test
    void adminAddsListsRemovesAndReloadsPlaces() throws Exception {
        CraftServer server = GpsServer.startPlain(folder);
        try {
            // In order: Alice adds market at her position, bad!id breaks the id rule, 40000000 is
            // outside the world, the second market is a duplicate, Bob lacks permission, and the
            // second remove finds nothing.
            String out = TestServer.run(server, "join Alice op", "join Bob", "tp Alice 30 65 -20", "Alice: /enohud gps place add market",
                    "enohud gps place add harbor world 120 64 80 Old Harbor", "enohud gps place add bad!id world 1 2 3",
                    "enohud gps place add far world 40000000 64 0", "enohud gps place add market world 1 64 1",
                    "Bob: /enohud gps place add mine", "enohud gps place remove market", "enohud gps place remove market",
                    "enohud gps place list");
            for (String line : new String[] {"(to Alice) Place market added for all players.", "Place harbor added for all players.",
                    "Places: Use a place ID with 1-64 letters, digits, _ or -.", "Places: Location is outside world bounds.",
                    "Places: That place ID already exists. Remove it first or use another ID.",
                    "(to Bob) You do not have permission to manage Places.", "Place market removed.", "Places: Place not found.",
                    "Places: harbor\n"}) {
                // Each message may appear anywhere in the output; "harbor" followed by a newline
                // shows it is the only place left in the list.
                assertTrue(out.contains(line), line + " in\n" + out);
            }
            Path poi = folder.resolve("plugins/DalsalioHUD/gps/configs/poi.yml");
            // The entry is indented to sit under the existing points section.
            Files.writeString(poi, Files.readString(poi) + "    well:\n      display_name: Old Well\n      world: world\n      x: 5\n      y: 65\n      z: 5\n");
            // The first start fails because the file edit is not yet loaded; after the reload the
            // same start succeeds.
            out = TestServer.run(server, "gpsapi start Alice poi well", "enohud gps place reload", "gpsapi start Alice poi well");
            assertTrue(out.contains("POI not available: well") && out.contains("Places reloaded.")
                    && out.contains("GPS started: Old Well"), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void legacySplitFilesAndUnchangedLegacyPlacesAreMigrated() throws Exception {
        // Legacy settings are placed in the old plug-in's configs folder before the first start.
        Path legacy = Files.createDirectories(folder.resolve("plugins/DalsalioGPS/configs"));
        Files.writeString(legacy.resolve("effects.yml"), "effects:\n  sounds: false\n");
        Files.writeString(legacy.resolve("modes.yml"), "modes:\n  default_mode: compass\n  compass: true\n");
        CraftServer server = GpsServer.startPlain(folder);
        // Stopped at once, as the migration happens during startup.
        server.stop();
        Path configs = folder.resolve("plugins/DalsalioHUD/gps/configs");
        assertTrue(Files.readString(configs.resolve("navigation.yml")).contains("effects:\n  sounds: false"));
        assertTrue(Files.readString(configs.resolve("core.yml")).contains("default_mode: compass"));

        // A legacy spawn entry with explicit coordinates.
        String spawn = "    spawn:\n      display_name: '&aSpawn'\n      world: world\n      x: 0.0\n      y: 64.0\n      z: 0.0\n";
        Files.writeString(configs.resolve("poi.yml"), "poi:\n  points:\n" + spawn
                + "    mine:\n      display_name: Deep Mine\n      world: world\n      x: 200.0\n      y: 40.0\n      z: -30.0\n");
        server = GpsServer.startPlain(folder);
        try {
            String places = Files.readString(configs.resolve("poi.yml"));
            // The spawn entry gains "spawn: true" and loses its y coordinate, while the mine entry
            // is kept.
            assertTrue(places.contains("spawn:\n      display_name: '&aSpawn'\n      spawn: true") && places.contains("Deep Mine"), places);
            assertFalse(places.contains("y: 64.0"), places);
            String out = TestServer.run(server, "join Alice op", "gpsapi start Alice poi spawn");
            // The start message shows the name as Spawn, without the &a prefix.
            assertTrue(out.contains("GPS started: Spawn"), out);
        } finally {
            server.stop();
        }
    }
}
