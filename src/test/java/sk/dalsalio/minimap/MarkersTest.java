/*
 * Writes a minimap config with a limit of 3 custom markers, then runs marker commands for Alice
 * and Bob and checks all the replies at once. The replies include the failures for a duplicate
 * name, a bad icon, a taken name and the limit. After a stop the test reads the marker table and
 * the death locations from the SQLite database. It then restarts, edits the stored marker, removes
 * the death marker and checks the database again.
 */
package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J33: marker commands, the limits, the death marker and the stored markers after a restart. */
class MarkersTest {
    @TempDir
    Path folder;

    @Test
    void markerCommandsLimitsDeathMarkerAndRestart() throws Exception {
        // The config must exist before the server starts, so the limit of 3 is in force.
        Files.createDirectories(folder.resolve("plugins/DalsalioHUD/minimap"));
        Files.writeString(folder.resolve("plugins/DalsalioHUD/minimap/config.yml"), "markers:\n  custom-markers:\n    limit: 3\n");
        CraftServer server = MapServer.start(folder, new String[0], "Alice op", "Bob");
        try {
            // After home, far and the market POI are added, Alice holds three markers, so adding
            // fourth hits the limit; the damage of 100 then kills her and records a death
            // location.
            String out = TestServer.run(server, "Alice: /enohud map marker add home home",
                    "Alice: /enohud map marker add home village", "Alice: /enohud map marker add base nosuchicon",
                    "Alice: /enohud map marker add player home", "Alice: /enohud map marker set home icon chest",
                    "Alice: /enohud map marker set home cave", "Alice: /enohud map marker set home range 300",
                    "Alice: /enohud map marker set home category warps", "Alice: /enohud map marker set home name house",
                    "Alice: /enohud map marker rename house casa", "Alice: /enohud map marker at far shop 100 64 -200",
                    "Alice: /enohud map poi add market shop 30", "Alice: /enohud map marker add fourth home",
                    "Alice: /enohud map marker remove far", "Alice: /enohud map marker remove nothere",
                    "Bob: /enohud map marker add b1 home", "damage Alice 100");
            for (String expected : List.of("Marker 'home' added with icon 'home'", "Marker with this name already exists",
                    "Invalid icon.", "This marker name is unavailable", "Alice: Updated icon for 'home'",
                    "range set to 300 blocks", "category set to WARPS", "Marker 'home' renamed to 'house'",
                    "Marker 'house' renamed to 'casa'", "Marker created at the specified coordinates",
                    "Timed POI 'market' added for 30 minute(s)", "You cannot place more than 3 markers.",
                    "Marker 'far' removed", "There is no such marker", "You can have at most 5 unlimited-distance markers"))
                assertTrue(out.contains(expected), expected + " in " + out);
            // A split with limit -1 keeps trailing empty parts, so the part count minus one is the
            // number of hits. Two confirmations give three parts: one comes from set icon chest,
            // one from the form without the icon keyword.
            assertEquals(2, out.split("Updated icon for 'home'", -1).length - 1, "icon set by both forms");
        } finally {
            server.stop();
        }
        // far was removed and Bob's b1 is not listed. casa remains with icon cave, range 300,
        // category WARPS and no expiry. The timed market has no range, category GENERAL and an
        // expiry time.
        assertEquals(List.of("casa|cave|300|WARPS|0", "market|shop|null|GENERAL|1"), MapServer.query(folder,
                "select name, icon, max_visible_distance, category, expires_at is not null from marker order by name"));
        assertEquals(List.of("1"), MapServer.query(folder, "select count(*) from player where deathLocation is not null"));

        server = MapServer.start(folder, new String[0], "Alice op");
        try {
            // After the restart the stored casa marker can still be edited, and death_point names
            // the death marker.
            String out = TestServer.run(server, "Alice: /enohud map marker set casa range 50",
                    "Alice: /enohud map marker remove death_point");
            assertTrue(out.contains("Marker 'casa' range set to 50 blocks"), out);
        } finally {
            server.stop();
        }
        // Removing death_point cleared the stored death location.
        assertEquals(List.of("0"), MapServer.query(folder, "select count(*) from player where deathLocation is not null"));
    }
}
