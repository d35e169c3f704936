package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutMap;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J31: the live minimap of a player who loaded the pack (1.17 clients take the map-item path). */
class LiveMinimapTest {
    @TempDir
    Path folder;

    private static long count(CraftServer server, Class<?> type) {
        return server.client("Alice").packets().stream().filter(type::isInstance).count();
    }

    @Test
    void loadedPackShowsTerrainMapsArrowAndCoordinatesOverlayUntilDisabled() throws Exception {
        CraftServer server = MapServer.start(folder, new String[0], "Alice");
        try {
            assertTrue(count(server, PacketPlayOutMap.class) > 0, "terrain tiles as map data");
            assertTrue(count(server, PacketPlayOutSpawnEntity.class) > 0, "item frames holding the maps");
            String hud = server.client("Alice").bossBars().get(0);

            long maps = count(server, PacketPlayOutMap.class);
            server.console("move Alice 40 65 -30");
            server.console("tick 3");
            assertTrue(count(server, PacketPlayOutMap.class) > maps, "terrain follows the player");
            assertNotEquals(hud, server.client("Alice").bossBars().get(0), "arrow and coordinates move in the overlay");

            server.console("Alice: /enohud map disable");
            server.console("tick 3");
            assertTrue(count(server, PacketPlayOutEntityDestroy.class) > 0, "map frames removed");
            maps = count(server, PacketPlayOutMap.class);
            server.console("move Alice 0 65 0");
            server.console("tick 3");
            assertEquals(maps, count(server, PacketPlayOutMap.class), "no terrain while disabled");
        } finally {
            server.stop();
        }
    }
}
