/*
 * Reads the BetonQuest markers from a player's minimap by reflection and checks the icon over the
 * guard NPC as its quest state changes. The state goes from offered, to available after a tag, to
 * incomplete after the quest starts, to complete after a found tag, and the marker is removed when
 * the player turns markers off. Each step waits 25 ticks before markers() reads the layers.
 */
package sk.dalsalio.hud.betonquest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J47: minimap quest markers over the guard NPC from dalsalio_markers (quest-markers.yml) and the quest log hints. */
class QuestMarkersTest {
    @TempDir
    Path folder;

    /** The BetonQuest layers of the player's minimap with their icons (the placeholder art leaves the map pixels blank). */
    private static Map<String, String> markers(CraftServer server) throws Exception {
        Object hud = Bukkit.getPluginManager().getPlugin("DalsalioHUD");
        Object map = hud.getClass().getMethod("getPlayerMinimap", Player.class).invoke(hud, server.player("Alice"));
        Map<String, String> icons = new TreeMap<>();
        for (Map.Entry<?, ?> layer : ((Map<?, ?>) call(map, "secondaryLayers")).entrySet()) {
            if (layer.getKey().toString().startsWith("__betonquest::"))
                icons.put(layer.getKey().toString(), call(call(call(layer.getValue(), "getRenderer"), "icon"), "key").toString());
        }
        return icons;
    }

    /**
     * Searches the class and then each superclass for a declared method with this name and no
     * parameters. setAccessible lets it call a private or package-private method too. The first
     * match found is invoked. If the search reaches the top of the hierarchy with no match, it
     * throws NoSuchMethodException with the name.
     */
    private static Object call(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method.invoke(target);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void guardMarkerFollowsTheMappedStateAndTheQuest() throws Exception {
        CraftServer server = BqServer.start(folder, true, "Alice");
        try {
            // Even before any tag, the guard already has a marker, mapped from item:quest_offer to
            // the daily icon.
            server.console("tick 25");
            assertEquals(Map.of("__betonquest::npc/0", "quest_daily"), markers(server), "item:quest_offer mapped to daily");
            TestServer.run(server, "bq tag Alice add demo.talked", "tick 25");
            assertEquals(Map.of("__betonquest::npc/0", "quest_available"), markers(server), "the guard offers the ring quest");
            TestServer.run(server, "bq action Alice demo>ring_start", "tick 25");
            assertEquals("quest_incomplete", markers(server).get("__betonquest::npc/0"));
            TestServer.run(server, "bq tag Alice add demo.found", "tick 25");
            assertEquals("quest_complete", markers(server).get("__betonquest::npc/0"), "the ring can be handed in");
            TestServer.run(server, "bq action Alice demo>hide_markers", "tick 25");
            // Hiding the markers removes the layer itself, so the map is empty rather than holding
            // a blank icon.
            assertEquals(Map.of(), markers(server), "the player turned quest markers off");
        } finally {
            server.stop();
        }
    }
}
