/*
 * Starts a server with ViaVersion where Alice joins with protocol 756 and Bob with the default,
 * and both load the pack. The test then compares what each client received. Bob's minimap arrives
 * as boss bar text in the GUI font. Alice gets map data packets and item frames, and her boss bar
 * carries the overlay without that font. Moving both players must send new map packets and change
 * both boss bars, and disabling the map must remove the frames and stop further map packets.
 */
package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutMap;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J31: the live minimap of players who loaded the pack (GUI font in the HUD on 26.2; 1.17.1 clients get map items). */
class LiveMinimapTest {
    @TempDir
    Path folder;

    /**
     * Counts for Alice, the client that gets map items.
     */
    private static long count(CraftServer server, Class<?> type) {
        return count(server, "Alice", type);
    }

    /**
     * Counts the packets the named client has received so far that are instances of the given
     * class; the total only grows, so the checks compare it against saved values.
     */
    private static long count(CraftServer server, String player, Class<?> type) {
        return server.client(player).packets().stream().filter(type::isInstance).count();
    }

    /** The terrain drawn in the HUD with the minimap's GUI font. */
    private static boolean guiTerrain(Component text) {
        // True when this component or any nested child uses a font whose key starts with
        // dalsalio_gui:pose_raster/; it recurses because the font can sit on a child and not on
        // the root text.
        return text.font() != null && text.font().asString().startsWith("dalsalio_gui:pose_raster/")
                || text.children().stream().anyMatch(LiveMinimapTest::guiTerrain);
    }

    @Test
    void loadedPackShowsTerrainMapsArrowAndCoordinatesOverlayUntilDisabled() throws Exception {
        CraftServer server = MapServer.start(folder, new String[]{"ViaVersion"}, "Alice protocol=756", "Bob");
        try {
            // Bob's 26.2 client draws the terrain in the HUD's GUI font; Alice's 1.17.1 client gets map items.
            assertEquals(0, count(server, "Bob", PacketPlayOutMap.class), "no map items for a 26.2 client");
            assertTrue(server.client("Bob").bossBarNames().stream().anyMatch(LiveMinimapTest::guiTerrain));
            assertTrue(server.client("Alice").bossBarNames().stream().noneMatch(LiveMinimapTest::guiTerrain));
            // Saves the first boss bar texts so they can be compared after the move.
            String bob = server.client("Bob").bossBars().get(0);
            assertTrue(count(server, PacketPlayOutMap.class) > 0, "terrain tiles as map data");
            assertTrue(count(server, PacketPlayOutSpawnEntity.class) > 0, "item frames holding the maps");
            String hud = server.client("Alice").bossBars().get(0);

            // Sets a baseline, so only map packets sent after the move count.
            long maps = count(server, PacketPlayOutMap.class);
            TestServer.run(server, "move Alice 40 65 -30", "move Bob 40 65 -30", "tick 3");
            assertTrue(count(server, PacketPlayOutMap.class) > maps, "terrain follows the player");
            assertNotEquals(hud, server.client("Alice").bossBars().get(0), "arrow and coordinates move in the overlay");
            assertNotEquals(bob, server.client("Bob").bossBars().get(0), "the GUI-font minimap follows the player");

            server.console("Alice: /enohud map disable");
            server.console("tick 3");
            assertTrue(count(server, PacketPlayOutEntityDestroy.class) > 0, "map frames removed");
            // Sets a new baseline after disabling, so any later map packet would make the counts
            // differ.
            maps = count(server, PacketPlayOutMap.class);
            server.console("move Alice 0 65 0");
            server.console("tick 3");
            assertEquals(maps, count(server, PacketPlayOutMap.class), "no terrain while disabled");
        } finally {
            server.stop();
        }
    }
}
