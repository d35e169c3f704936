/*
 * Reads a player's minimap by reflection on the DalsalioHUD plugin object and checks which nearby
 * entities are drawn as radar dots and with what category. It then checks how the dots change when
 * a category is switched off, first by menu clicks and then by a permission set to false. A second
 * test checks the minimap's zoom target before and after mob damage. server and folder come from
 * MenuFixture. radar builds a name-sorted TreeMap from the minimap's secondaryLayers, so comparing
 * its toString output is stable.
 */
package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;
import sk.dalsalio.menu.MenuFixture;

/** J35: the entity radar's mobs and Citizens NPC, each category switched off by the menu or a permission; J36: combat zoom. */
class RadarTest extends MenuFixture {
    @Test
    void radarShowsMobsAndNpcsByCategoryUntilSwitchedOff() throws Exception {
        server = MapServer.start(folder, new String[] {"Citizens"}, "Alice");
        Player alice = server.player("Alice");
        // The zombie at 200,64,200 lies outside the 32-block box that radar() queries, so it can
        // never show up in the map, whatever the minimap draws.
        String out = TestServer.run(server, "spawn zombie 5 64 5", "spawn wolf 6 64 4", "spawn villager 4 64 6",
                "spawn zombie 200 64 200", "npc create Guard 3 64 3", "tick 4");
        assertTrue(out.contains("Created NPC #0 Guard"), out);
        // The expected categories are FRIENDLY for the NPC and the villager, NEUTRAL for the wolf
        // and AGGRESSIVE for the zombie.
        assertEquals("{Guard=FRIENDLY, Villager=FRIENDLY, Wolf=NEUTRAL, Zombie=AGGRESSIVE}", radar(alice).toString());
        // the menu's mob tracking page: Hostile off
        out = TestServer.run(server, "Alice: /enohud", "tick 2", "click Alice 72", "tick 2", "click Alice 37", "tick 2",
                "click Alice 41", "tick 2", "click Alice 32", "tick 4");
        // After the clicks, only the Zombie entry is gone.
        assertEquals("{Guard=FRIENDLY, Villager=FRIENDLY, Wolf=NEUTRAL}", radar(alice).toString());
        Plugin hud = server.getPluginManager().getPlugin("DalsalioHUD");
        // A false attachment on the friendly permission removes Guard and Villager within four
        // ticks; the zombie stays hidden by the earlier menu choice.
        alice.addAttachment(hud, "dalsalio.minimap.radar.friendly", false);
        server.console("tick 4");
        assertEquals("{Wolf=NEUTRAL}", radar(alice).toString());
    }

    @Test
    void damageByAMobZoomsTheMinimap() throws Exception {
        server = MapServer.start(folder, new String[0], "Alice");
        Object minimap = minimap(server.player("Alice"));
        // renderZoomTarget is compared to boxed floats, so a result boxed as Double would not
        // equal 1F.
        assertEquals(1F, minimap.getClass().getMethod("renderZoomTarget").invoke(minimap));
        String out = TestServer.run(server, "spawn zombie 5 64 5 name=Grunt", "damage Alice 2 Grunt", "tick 2");
        // 18.0/20.0 shows the 2 damage really landed before the zoom is checked against 2F.
        assertTrue(out.contains("Alice has 18.0/20.0 health"), out);
        assertEquals(2F, minimap.getClass().getMethod("renderZoomTarget").invoke(minimap));
    }

    Object minimap(Player viewer) throws Exception {
        Object hud = server.getPluginManager().getPlugin("DalsalioHUD");
        // The method is looked up by name and Player parameter at run time, so a signature change
        // fails only when the test runs.
        return hud.getClass().getMethod("getPlayerMinimap", Player.class).invoke(hud, viewer);
    }

    /** Names of the entities drawn as radar dots on the viewer's minimap, with their category. */
    Map<String, String> radar(Player viewer) throws Exception {
        Object minimap = minimap(viewer);
        Map<?, ?> layers = (Map<?, ?>) minimap.getClass().getMethod("secondaryLayers").invoke(minimap);
        Map<String, String> radar = new TreeMap<>();
        for (Entity entity : viewer.getNearbyEntities(32, 32, 32)) {
            // Radar layers are keyed "__radar::" plus the entity UUID; layers under other keys are
            // never looked at.
            Object layer = layers.get("__radar::" + entity.getUniqueId());
            // Entities without a radar layer are skipped; two entities sharing a name keep only
            // the last category put.
            if (layer != null) radar.put(entity.getName(), String.valueOf(layer.getClass().getMethod("category").invoke(layer)));
        }
        return radar;
    }
}
