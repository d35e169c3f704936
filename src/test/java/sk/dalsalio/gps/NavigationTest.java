/*
 * Checks navigation across several server runs that share one temp folder. It covers arrival
 * effects, saving the route in routes.yml across a quit and a full restart, compass targets in
 * compass mode, restrictions applied by reload, and the boss-bar panel once the resource pack has
 * loaded. gps resolves files under the plug-in's gps folder, which the tests read and rewrite
 * directly.
 */
package sk.dalsalio.gps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J40: navigation — arrival, the stored route resumed on join, compass waypoints, restrictions and the GPS panel. */
class NavigationTest {
    @TempDir
    Path folder;

    Path gps(String file) {
        return folder.resolve("plugins/DalsalioHUD/gps/" + file);
    }

    @Test
    void arrivesWithEffectsAndResumesTheStoredRouteOnJoin() throws Exception {
        CraftServer server = GpsServer.startPlain(folder);
        try {
            String out = TestServer.run(server, "join Alice op", "gpsapi start Alice loc 40 65 30", "tick 20",
                    "tp Alice 38 65 28", "tick 20");
            assertTrue(out.contains("Reached: Location 40 65 30") && out.contains("You reached Location 40 65 30."), out);
            assertTrue(server.client("Alice").sounds().contains("UI_TOAST_CHALLENGE_COMPLETE"), out);
            assertTrue(server.client("Alice").particles().stream().anyMatch(p -> p.startsWith("TOTEM x40")), out);
            TestServer.run(server, "gpsapi start Alice loc 100 65 100");
            // The new route is written to routes.yml with its world and coordinates separated by
            // semicolons.
            assertTrue(Files.readString(gps("routes.yml")).contains("world;100"), Files.readString(gps("routes.yml")));
            // Quitting and joining again restarts the stored route.
            out = TestServer.run(server, "quit Alice", "tick 20", "join Alice op");
            assertTrue(out.contains("GPS started: Location 100 65 100"), out);
        } finally {
            server.stop();
        }
        // A second server on the same folder reads the route still stored in routes.yml, so
        // Alice's join restarts it.
        server = GpsServer.startPlain(folder);
        try {
            String out = TestServer.run(server, "join Alice op", "Alice: /enohud gps stop", "Alice: /enohud gps stop");
            assertTrue(out.contains("GPS started: Location 100 65 100") && out.contains("GPS stopped.")
                    && out.contains("No active GPS route."), out);
            // Stopping the route removes it from the file.
            assertFalse(Files.readString(gps("routes.yml")).contains("world;100"));
        } finally {
            server.stop();
        }
    }

    @Test
    void compassModePointsAtWaypointsOfLongRoutesAndRestoresTheCompass() throws Exception {
        CraftServer server = GpsServer.startPlain(folder);
        try {
            String out = TestServer.run(server, "join Alice op", "gpsapi mode Alice compass");
            assertTrue(out.contains("Navigation mode set to Compass.") && out.contains("Mode set to Compass for Alice"), out);
            // Remembered so the test can check the compass returns to it after the stop.
            Location before = server.player("Alice").getCompassTarget();
            TestServer.run(server, "gpsapi start Alice loc 400 65 0", "tick 20");
            Location waypoint = server.player("Alice").getCompassTarget();
            // The delta of 0.5 accepts any X from 120.0 to 121.0.
            assertEquals(120.5, waypoint.getX(), 0.5, waypoint.toString()); // 120 blocks along the 400-block route
            TestServer.run(server, "gpsapi start Alice loc 100 65 0", "tick 20");
            // A 100-block route puts the compass on the target itself rather than on a waypoint.
            assertEquals(100, server.player("Alice").getCompassTarget().getX(), 0.01);
            TestServer.run(server, "gpsapi stop Alice");
            assertEquals(before, server.player("Alice").getCompassTarget());
        } finally {
            server.stop();
        }
    }

    @Test
    void restrictionsBlockTargetsAndStopRoutesInDeniedWorlds() throws Exception {
        CraftServer server = GpsServer.startPlain(folder);
        try {
            Path navigation = gps("configs/navigation.yml");
            // The vault cuboid spans x and z 90 to 110 and y 60 to 70, so 100 65 100 lies inside
            // it and 50 65 50 lies outside.
            String restrictions = "restrictions:\n  enabled: true\n  denied_worlds: []\n  blocked_cuboids:\n    vault:\n"
                    + "      world: world\n      min: 90,60,90\n      max: 110,70,110\n";
            // (?s) lets the pattern span lines, so everything from the restrictions key to the end
            // of the file is dropped and the appended block is the only one.
            String config = Files.readString(navigation).replaceAll("(?s)restrictions:.*", "");
            Files.writeString(navigation, config + restrictions);
            // The place reload makes the rewritten file take effect before the starts.
            String out = TestServer.run(server, "join Alice op", "enohud gps place reload", "gpsapi start Alice loc 100 65 100",
                    "gpsapi start Alice loc 50 65 50");
            assertTrue(out.contains("Target is blocked by navigation restrictions.") && out.contains("Navigation could not be started.")
                    && out.contains("GPS started: Location 50 65 50"), out);
            // With the world now denied, the active route to 50 65 50 is stopped on the following
            // ticks.
            Files.writeString(navigation, config + restrictions.replace("denied_worlds: []", "denied_worlds: [world]"));
            out = TestServer.run(server, "enohud gps place reload", "tick 20", "Alice: /enohud gps stop");
            assertTrue(out.contains("Navigation stopped in restricted world.") && out.contains("No active GPS route."), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void gpsPanelShowsTheTargetWithDistanceAndHeight() throws Exception {
        CraftServer server = GpsServer.start(folder);
        try {
            TestServer.run(server, "join Alice op", "join Bob", "tp Bob 30 70 40", "gpsapi start Alice player Bob");
            // Waits up to 90 rounds for the pack to be offered, since it is built while the server
            // runs.
            for (int i = 0; i < 90 && server.client("Alice").resourcePack() == null; i++) server.console("wait 1");
            assertNotNull(server.client("Alice").resourcePack());
            // The client accepts and loads the pack, and the ticks that follow let the panel
            // appear.
            TestServer.run(server, "pack Alice accepted", "pack Alice successfully_loaded", "tick 25");
            String bars = String.join("\n", server.client("Alice").bossBars());
            // The boss bars must show Bob's name, a 50m distance and UP for the height.
            assertTrue(bars.contains("Bob") && bars.contains("50m") && bars.contains("UP"), bars);
        } finally {
            server.stop();
        }
    }
}
