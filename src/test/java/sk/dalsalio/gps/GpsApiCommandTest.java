/*
 * Exercises the /gpsapi command in one server run with Citizens and no resource pack, in four
 * batches: start for each target type, then stop, mode and perf, then quest route buttons, then
 * waystone and tab completion. Each batch runs its commands together and checks the combined
 * output with has. The setup in the first batch (Bob's position, the zombie, the Guard NPC, the
 * harbor place) is reused by the later batches.
 */
package sk.dalsalio.gps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J41: /gpsapi start for each type that runs here, stop, mode, perf, route buttons, waystone and tab completion. */
class GpsApiCommandTest {
    @TempDir
    Path folder;

    static void has(String out, String... lines) {
        // Each expected text must end a line of out; the failure message names the missing text
        // and shows the whole output.
        for (String line : lines) assertTrue(out.contains(line + "\n"), line + " in\n" + out);
    }

    @Test
    void startsEachTypeStopsSetsModesKeepsRoutesAndCompletes() throws Exception {
        // Plain start, as no menus are clicked here.
        CraftServer server = GpsServer.startPlain(folder, "Citizens");
        try {
            String out = TestServer.run(server, "join Alice op", "join Bob", "tp Bob 30 65 30", "spawn zombie 20 65 20",
                    "npc create Guard 60 65 -20", "enohud gps place add harbor world 120 64 80 Old Harbor",
                    "gpsapi start Alice player Bob", "gpsapi start Alice player Nobody", "gpsapi start Alice mob zombie",
                    "gpsapi start Alice npc citizens:Guard", "gpsapi start Alice poi harbor", "gpsapi start Alice poi nowhere",
                    "gpsapi start Alice loc 10 65 10", "gpsapi start Alice loc 10 65", "gpsapi start Alice block grass_block",
                    "gpsapi start Alice block unobtainium", "gpsapi start Ghost loc 1 2 3");
            // Messages marked "(to Alice)" are the ones Alice receives; unknown players, POIs and
            // blocks each produce their own error text.
            has(out, "(to Alice) [GPS] GPS started: Bob", "Target player not found.", "(to Alice) [GPS] GPS started: ZOMBIE",
                    "(to Alice) [GPS] GPS started: Guard", "(to Alice) [GPS] GPS started: Old Harbor", "POI not available: nowhere",
                    "(to Alice) [GPS] GPS started: Location 10 65 10", "(to Alice) [GPS] GPS started: grass_block",
                    "Block target was not found near the player: unobtainium", "Player not found: Ghost");
            // A loc with only two coordinates prints the usage line rather than an error.
            assertTrue(out.contains("Navigation started.\n") && out.contains("Usage: /gpsapi start <player> loc <x> <y> <z> [world]"), out);

            out = TestServer.run(server, "gpsapi mode Alice compass", "gpsapi mode Alice actionbar", "gpsapi stop Alice",
                    "gpsapi stop Alice", "gpsapi perf", "gpsapi perf reset", "Bob: /gpsapi perf");
            has(out, "Mode set to Compass for Alice", "Mode set to HUD for Alice", "Stopped navigation for Alice",
                    "No active navigation for Alice", "GPS profiling: enabled=false, no samples yet.", "GPS profiling stats reset.");
            // Everything after the reset confirmation is searched, which covers only Bob's perf
            // command.
            assertTrue(!out.substring(out.indexOf("stats reset.")).contains("GPS profiling"), out); // Bob lacks dalsalio.gps.api

            // Without an explicit id the button id is built from type and target (harbor gives
            // q_poi_harbor), and zzz matches nothing, so its type cannot be inferred.
            out = TestServer.run(server, "gpsapi route add Alice harbor", "gpsapi route add Alice MOB compass zombie",
                    "gpsapi route add Alice q1 Boss_Fight LOCATION compass 5 65 5", "gpsapi route add Alice zzz",
                    "gpsapi route list Alice", "gpsapi route remove Alice q1", "gpsapi route remove Alice q1",
                    "gpsapi route clear Alice", "gpsapi route list Alice",
                    "gpsapi route add Alice demo.q2 Gate LOCATION compass 6 65 6", "gpsapi route list Alice");
            // The list is sorted rather than kept in insertion order ('1' sorts before '_'), and
            // the clear counts 2 because q1 was already removed.
            has(out, "Added quest route button 'q_poi_harbor' for Alice.", "Added quest route button 'q_mob_zombie' for Alice.",
                    "Added quest route button 'q1' for Alice.", "Could not infer route type. Use explicit type: PLAYER|MOB|NPC|POI|LOCATION.",
                    "Dynamic quest routes for Alice: q1, q_mob_zombie, q_poi_harbor", "Route not found: q1",
                    "Cleared 2 dynamic quest route(s) for Alice.", "No dynamic quest routes for Alice.",
                    "Dynamic quest routes for Alice: demo_q2"); // a package-qualified id is kept, not split into sections

            // The tick after the waystone lets the teleport take effect before Alice's position is
            // checked below.
            out = TestServer.run(server, "gpsapi waystone Alice harbor", "tick", "gpsapi waystone Alice nowhere",
                    "complete Alice /gpsapi ", "complete console gpsapi start Alice p", "complete console gpsapi start Alice poi h");
            // Completions list the subcommands, every target type, and the place ids matching the
            // typed prefix "h".
            has(out, "Sent Alice to Old Harbor.", "Unknown or unavailable waystone: nowhere", "completions: [start, stop, mode, perf, route]",
                    "completions: [player, mob, npc, poi, loc, warp, region, town, hologram, block]", "completions: [harbor]");
            // Alice standing within one block of the harbor coordinates 120 64 80 confirms the
            // waystone moved her.
            assertTrue(server.player("Alice").getLocation().distance(new org.bukkit.Location(server.getWorld("world"), 120, 64, 80)) < 1);
        } finally {
            server.stop();
        }
    }
}
