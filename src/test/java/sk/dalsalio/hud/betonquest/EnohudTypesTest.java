/*
 * Runs the enohud actions, conditions and objective from the test package demo on a server started
 * by BqServer, reading results from the console output TestServer.run collects. The first test
 * interleaves actions and conditions so each condition's answer can be compared before and after
 * an action. It also checks the messages for bad arguments and for an action that needs
 * DalsalioSpells when it is absent. The second test adds DalsalioSpells and checks resource and
 * stat actions in its data and in the HUD bars. The third follows an objective that starts the GPS
 * and completes on arrival.
 */
package sk.dalsalio.hud.betonquest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J44: the enohud action and condition and the enohud_marker objective, as quest packages use them. */
class EnohudTypesTest {
    @TempDir
    Path folder;

    @Test
    void actionsChangeWhatConditionsReadAndMistakesAreReported() throws Exception {
        // false: no resource pack is loaded, since these checks read only console output.
        CraftServer server = BqServer.start(folder, false, "Alice");
        try {
            // Commands run in order, so log_hidden is read before and after hide_log, and has_camp
            // after mark_camp and again after unmark_camp.
            String out = TestServer.run(server, "bq condition Alice demo>log_hidden", "bq action Alice demo>hide_log",
                    "bq condition Alice demo>log_hidden", "bq action Alice demo>menu_bad", "bq action Alice demo>gps_here",
                    "bq action Alice demo>gps_stop", "bq condition Alice demo>gps_on", "bq action Alice demo>mark_camp",
                    "bq condition Alice demo>has_camp", "bq action Alice demo>mark_bad", "bq action Alice demo>unmark_camp",
                    "bq condition Alice demo>has_camp", "bq condition Alice demo>near_spawn", "bq action Alice demo>party_bad",
                    "bq action Alice demo>party_make", "bq condition Alice demo>in_party", "bq condition Alice demo>party2",
                    "bq action Alice demo>mana");
            // Matching the three lines as one block shows the condition changed because of the
            // action between them.
            assertTrue(out.contains("log_hidden for Alice: false\nRan action demo>hide_log for Alice\n"
                    + "Condition demo>log_hidden for Alice: true"), out);
            assertTrue(out.contains("Unknown HUD menu: nosuch") && out.contains("Unknown marker icon: nosuchicon"), out);
            assertTrue(out.contains("GPS started: Location 40 64 0") && out.contains("gps_on for Alice: false"), out);
            assertTrue(out.contains("has_camp for Alice: true") && out.contains("has_camp for Alice: false"), out);
            assertTrue(out.contains("near_spawn for Alice: true") && out.contains("Party type: public or private"), out);
            assertTrue(out.contains("in_party for Alice: true") && out.contains("party2 for Alice: false"), out);
            // mana runs last here without DalsalioSpells, which only the next test loads.
            assertTrue(out.contains("This action needs DalsalioSpells"), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void resourceAndStatActionsChangeDalsalioSpellsWhoseManaAndRageTheHudShows() throws Exception {
        // The pack is loaded for both players because the test reads their boss bar text.
        CraftServer server = BqServer.start(folder, true, List.of("DalsalioSpells"), "Alice", "Bob");
        try {
            String out = TestServer.run(server, "bq action Alice demo>mana_set", "bq action Alice demo>mana",
                    "bq action Alice demo>strength", "bq action Alice demo>stat_bad", "spells show Alice",
                    "bq action Bob demo>rage", "tick 2");
            assertTrue(out.contains("Unknown Spells stat") && out.contains("Alice: resources {mana=35.0}, Stats[strength=7, "
                    + "agility=0, manaControl=0, stealth=0, nature=0]"), out);
            assertTrue(BqServer.hud(server, "Alice").contains("35/100"), BqServer.hud(server, "Alice"));
            assertTrue(BqServer.hud(server, "Bob").contains("40/100"), BqServer.hud(server, "Bob")); // rage, not Bob's 0 mana
        } finally {
            server.stop();
        }
    }

    @Test
    void markerObjectiveRoutesTheGpsAndCompletesOnArrival() throws Exception {
        CraftServer server = BqServer.start(folder, false, "Alice");
        try {
            // At 20 65 0 Alice is about 12 blocks from the target at 8 64 0, outside its range, so
            // the route must keep running.
            String out = TestServer.run(server, "bq objective Alice add demo>reach", "tick 12", "tp Alice 20 65 0", "tick 12");
            assertTrue(out.contains("GPS started: Location 8 64 0"), out);
            assertTrue(!out.contains("GPS stopped"), "still routed outside the range");
            // 8 65 1 is within about a block of the target, so the objective completes, leaves the
            // list, and demo.talked is among the tags.
            out = TestServer.run(server, "tp Alice 8 65 1", "tick 12", "bq objective Alice list", "bq tag Alice list");
            assertTrue(out.contains("Reached: Location 8 64 0") && out.contains("Objectives of Alice: []")
                    && out.contains("demo.talked"), out);
        } finally {
            server.stop();
        }
    }
}
