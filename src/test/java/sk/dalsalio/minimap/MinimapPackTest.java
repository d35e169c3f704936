/*
 * Writes a minimap config that turns on a required resource pack with one URL per version key,
 * then starts a server with PlaceholderAPI and ViaVersion and an opped Alice. It checks, in order,
 * that the built pack contains the minimap shader folder, that the placeholders resolve, and that
 * clients on three protocols each get their matching URL. It also checks that declining the
 * required pack removes the player. The server is stopped in finally, so a failed assertion still
 * shuts it down.
 */
package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J37: pack build with the minimap, the versioned pack dispatch and the minimap placeholders. */
class MinimapPackTest {
    @TempDir
    Path folder;

    @Test
    void packBuildVersionedDispatchAndPlaceholders() throws Exception {
        Files.createDirectories(folder.resolve("plugins/DalsalioHUD/minimap"));
        // The URLs are only compared as text in the show output below; no key is given for 1.17.
        Files.writeString(folder.resolve("plugins/DalsalioHUD/minimap/config.yml"), "resource-pack:\n  enabled: true\n"
                + "  required: true\n  kick-message: '&cMinimap pack required.'\n  url:\n    v1_19: http://127.0.0.1:1/map-1_19.zip\n"
                + "    v1_20: http://127.0.0.1:1/map-1_20.zip\n    v1_21: http://127.0.0.1:1/map-1_21.zip\n");
        CraftServer server = MapServer.start(folder, new String[]{"PlaceholderAPI", "ViaVersion"}, "Alice op");
        try {
            assertTrue(Files.isDirectory(folder.resolve("plugins/DalsalioHUD/built-pack/assets/minecraft/shaders/include/guiminimap")));
            // The eight tokens map in order: size LARGE, shape CIRCLE, xyz "X:0 Y:65 Z:0", x 0,
            // then coord-x/y/z 0 65 0; the unknown %enomap_nothing% is left as written, and trim
            // drops surrounding whitespace.
            assertEquals("LARGE CIRCLE X:0 Y:65 Z:0 0 0 65 0 %enomap_nothing%", server.console(
                    "papi parse Alice %enomap_size% %enomap_shape% %enomap_xyz% %enomap_x% %coord-x% %coord-y% %coord-z% %enomap_nothing%").trim());
            assertTrue(server.console("Alice: /enohud map resourcepack build").contains("HUD resource pack build queued"));

            // The assertion messages below label protocols 756, 763 and 767 as 1.17, 1.20 and 1.21
            // clients.
            TestServer.run(server, "join Carol protocol=756", "join Dave protocol=763", "join Erin protocol=767", "tick 12");
            assertTrue(server.console("show Carol").contains("resource pack: http://127.0.0.1:1/map-1_19.zip"), "1.17 falls back to 1.19");
            assertTrue(server.console("show Dave").contains("resource pack: http://127.0.0.1:1/map-1_20.zip"), "1.20 client");
            assertTrue(server.console("show Erin").contains("resource pack: http://127.0.0.1:1/map-1_21.zip"), "1.21 client");
            // Both outputs are joined so the failure message also shows the decline reply; three
            // players are still online with Carol gone.
            String kick = server.console("pack Carol declined") + server.console("list");
            assertTrue(kick.contains("3 players online: Alice, Dave, Erin"), "kicked as the pack is required: " + kick);
        } finally {
            server.stop();
        }
    }
}
