/*
 * Checks the quest log overlay and GPS tracking for one player on a server with BetonQuest.
 * Starting two quests fills the HUD and writes a per-player history file. Clicking a quest card
 * starts the GPS, and the distance in the HUD shows which target it follows: a location objective,
 * then the guard NPC, then a compass. A second test checks that the scoreboard sidebar is hidden
 * while the log shows and comes back when it is hidden.
 */
package sk.dalsalio.hud.betonquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J46: the quest log overlay and tracking a quest with the GPS to an objective's location, an NPC and a compass. */
class QuestLogTest {
    @TempDir
    Path folder;

    /** Opens "Accepted quests" and clicks the card of the quest (two cards: slots 37 and 41). */
    private static String track(CraftServer server, String title, String other) {
        server.console("bq action Alice demo>menu_quests");
        String menu = server.client("Alice").windowTitle();
        return TestServer.run(server, "click Alice " + (menu.indexOf(title) < menu.indexOf(other) ? 37 : 41), "tick 25");
    }

    @Test
    void questLogListsAcceptedQuestsAndTheGpsFollowsTheTrackedOne() throws Exception {
        CraftServer server = BqServer.start(folder, true, "Alice");
        try {
            // The 120 ticks let both quest starts reach the HUD and the history file before either
            // is read.
            TestServer.run(server, "bq action Alice demo>ring_start", "bq action Alice demo>tower_start", "tick 120");
            String hud = BqServer.hud(server, "Alice");
            assertTrue(hud.contains("Lost Ring") && hud.contains("Find the ring by the") && hud.contains("Reach Old Tower"), hud);
            // History is kept in one YAML file per player UUID, with one top-level key for each
            // accepted quest, so two starts give two keys.
            YamlConfiguration history = YamlConfiguration.loadConfiguration(folder.resolve("plugins/DalsalioHUD/quest-log-history/"
                    + server.player("Alice").getUniqueId() + ".yml").toFile());
            assertEquals(2, history.getKeys(false).size(), "accepted times saved");

            assertTrue(track(server, "Lost", "Old").contains("GPS started: Lost Ring"));
            assertTrue(BqServer.hud(server, "Alice").contains("42m"), "to the location objective");
            // Moving Alice to 30 65 30 changes the GPS target from the location objective to the
            // guard, and the HUD then shows 35m.
            TestServer.run(server, "tp Alice 30 65 30", "tick 30");
            assertTrue(BqServer.hud(server, "Alice").contains("Lost Ring 35m"), "then to the guard who takes the ring");
            // Tracking the other quest replaces the Lost Ring route with the Old Tower one.
            assertTrue(track(server, "Old", "Lost").contains("GPS started: Old Tower"));
            assertTrue(BqServer.hud(server, "Alice").contains("Old Tower 51m"), "to the compass");
        } finally {
            server.stop();
        }
    }

    /** J12: the scoreboard sidebar is hidden while the quest log shows and comes back when the log is hidden. */
    @Test
    void sidebarHiddenWhileTheQuestLogShows() throws Exception {
        CraftServer server = BqServer.start(folder, true, "Alice");
        try {
            // The sidebar is set after the quest starts, so the test checks that the quest log
            // hides even a sidebar set later.
            TestServer.run(server, "bq action Alice demo>ring_start", "sidebar Alice Server Stats", "tick 25");
            assertNull(server.client("Alice").sidebar(), "hidden under the quest log");
            TestServer.run(server, "bq action Alice demo>hide_log", "tick 25");
            assertEquals("Server Stats", server.client("Alice").sidebar());
            TestServer.run(server, "bq action Alice demo>show_log", "tick 25");
            assertNull(server.client("Alice").sidebar());
        } finally {
            server.stop();
        }
    }
}
