/*
 * Changes minimap settings by command for Alice, with PlaceholderAPI present. The settings are
 * read back through the enomap placeholders and, after the server stops, straight from the SQLite
 * database. Two more starts on the same folder check that the settings and the disabled state come
 * back.
 */
package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J32: the map commands change the minimap, and the SQLite database keeps them across a restart. */
class MapSettingsTest {
    @TempDir
    Path folder;

    private static final String[] PAPI = {"PlaceholderAPI"};
    /**
     * The last column, preset_2 is not null, gives 1 when preset 2 was saved and 0 when it was
     * not.
     */
    private static final String COLUMNS = "select enabled, position, size, shape, danger_ring_enabled, fog_styling_enabled, preset_2 is not null from player";

    @Test
    void settingsAndPresetsAreSavedAndRestoredAfterARestart() throws Exception {
        CraftServer server = MapServer.start(folder, PAPI, "Alice");
        try {
            // Three commands fail: preset 4 is above the maximum of 3, huge is not a size, and
            // preset 3 was never saved, so its load reports an empty preset; the size stays small.
            String out = TestServer.run(server, "Alice: /enohud map position left", "Alice: /enohud map size medium",
                    "Alice: /enohud map shape square", "Alice: /enohud map danger on", "Alice: /enohud map fog toggle",
                    "Alice: /enohud map preset 2 save", "Alice: /enohud map size small",
                    "Alice: /enohud map preset 4 save", "Alice: /enohud map size huge", "Alice: /enohud map preset 3 load");
            assertTrue(out.contains("Integer must not be more than 3, found 4"), out);
            assertTrue(out.contains("Incorrect argument for command"), out);
            assertTrue(out.contains("Preset is empty"), out);
            assertEquals("SMALL SQUARE", server.console("papi parse Alice %enomap_size% %enomap_shape%").trim());
            server.console("Alice: /enohud map disable");
            // While the map is disabled the size placeholder is empty, so only the brackets
            // remain.
            assertEquals("[]", server.console("papi parse Alice [%enomap_size%]").trim());
            server.console("Alice: /enohud map enable");
            // Loading preset 2 brings back the MEDIUM size saved with it before the size was
            // changed.
            server.console("Alice: /enohud map preset 2 load");
        } finally {
            server.stop();
        }
        // The row reads: enabled, left, medium, square, danger ring on, fog styling 0 after the
        // toggle, and preset 2 stored.
        assertEquals(List.of("1|LEFT|MEDIUM|SQUARE|1|0|1"), MapServer.query(folder, COLUMNS));

        server = MapServer.start(folder, PAPI, "Alice");
        try {
            assertEquals("MEDIUM SQUARE", server.console("papi parse Alice %enomap_size% %enomap_shape%").trim());
            server.console("Alice: /enohud map disable");
        } finally {
            server.stop();
        }
        server = MapServer.start(folder, PAPI, "Alice");
        try {
            // The disabled state survives a restart.
            assertEquals("[]", server.console("papi parse Alice [%enomap_size%]").trim(), "stays disabled");
        } finally {
            server.stop();
        }
    }
}
