/*
 * Checks that the GPS hooks in gps/configs/betonquest.yml run BetonQuest conditions, objectives,
 * tags and actions at start, on a mode change, on arrival and at stop. It also checks that a
 * tracked quest's auto route waits for its route condition. Both tests drive the server with
 * console commands and read the collected output.
 */
package sk.dalsalio.hud.betonquest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J48: the GPS hooks of gps/configs/betonquest.yml and an auto route behind a BetonQuest route condition. */
class GpsHooksTest {
    @TempDir
    Path folder;

    @Test
    void startReachModeAndStopRunTheConfiguredActionsAndCommands() throws Exception {
        CraftServer server = BqServer.start(folder, false, "Alice");
        try {
            // Compass mode fires the objective hook. The teleport onto the target at 40 64 0,
            // followed by 40 ticks, lets arrival register before the route is started again and
            // stopped.
            String out = TestServer.run(server, "bq action Alice demo>gps_here", "gpsapi mode Alice compass", "tp Alice 40 65 0",
                    "tick 40", "bq action Alice demo>gps_here", "bq action Alice demo>gps_stop", "bq tag Alice list");
            assertTrue(out.contains("Condition demo>gps_on for Alice: true"), "condition hook on start: " + out);
            assertTrue(out.contains("Objectives of Alice: [demo>lead]"), "objective hook on a mode change");
            assertTrue(out.contains("Reached: Location 40 64 0"), out);
            assertTrue(out.contains("Tags of Alice: [demo.gps_started, demo.reached, demo.gps_ended]"), "start and stop "
                    + "actions, tag hook on reach: " + out);
        } finally {
            server.stop();
        }
    }

    @Test
    void autoRouteGuidesATrackedQuestOnceItsConditionHolds() throws Exception {
        CraftServer server = BqServer.start(folder, true, "Alice");
        try {
            TestServer.run(server, "bq tag Alice add demo.on_well", "tick 25", "bq action Alice demo>menu_quests");
            // Clicks slot 40 in the quest menu opened by menu_quests. Without demo.well_open the
            // route condition is false, so no destination is given.
            String out = TestServer.run(server, "click Alice 40", "tick 25");
            assertTrue(out.contains("This stage has no fixed destination"), "route condition false: " + out);
            // Once the tag makes the condition hold, the GPS starts toward Old Well within 25
            // ticks without another click.
            out = TestServer.run(server, "bq tag Alice add demo.well_open", "tick 25");
            assertTrue(out.contains("GPS started: Old Well"), out);
            assertTrue(BqServer.hud(server, "Alice").contains("Old Well 71m"), BqServer.hud(server, "Alice"));
        } finally {
            server.stop();
        }
    }
}
