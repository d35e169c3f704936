package sk.dalsalio.gps;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.gps.GpsServer.click;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J38: the GPS menus of /enohud gps — destinations, players and party members (J40: the route ends when Bob leaves the
 * party), places with search and favourites, options and mode. */
class GpsMenusTest {
    @TempDir
    Path folder;

    @Test
    void menusReachEveryDestinationOptionAndMode() throws Exception {
        CraftServer server = GpsServer.start(folder);
        try {
            TestServer.run(server, "join Alice op", "join Bob", "tp Bob 40 65 0", "enohud gps place add harbor world 120 64 80 Old Harbor",
                    "enohud gps place add mine world 200 40 -30 Deep Mine", "Alice: /enohud gps");
            // Slot 38 of the GPS menu opens Destinations.
            String out = click(server, "Alice", 38);
            assertTrue(server.client("Alice").windowTitle().contains("DESTINATIONS"), out);
            out = click(server, "Alice", 11, 38, 20); // Players > Online players > Bob
            assertTrue(out.contains("GPS started: Bob"), out);

            TestServer.run(server, "Alice: /enohud gps");
            // "min" matches only the place "mine", so slot 11 is that hit.
            out = click(server, "Alice", 38, 56, 42); // Destinations > Places > Search
            out += TestServer.run(server, "Alice: min", "tick");
            out += click(server, "Alice", 11, 42); // the only hit, "mine" > Toggle favorite
            assertTrue(out.contains("Type POI search text") && out.contains("Added to favorites: mine"), out);
            TestServer.run(server, "Alice: /enohud gps");
            // The favourite appears under Favorites after the menu is opened again.
            out = click(server, "Alice", 42, 20, 38); // Favorites > mine > Navigate
            assertTrue(out.contains("GPS started: Deep Mine"), out);

            TestServer.run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob", "Bob: /enohud party accept",
                    "Alice: /enohud party", "tick");
            out = click(server, "Alice", 58, 40); // Find party > Bob
            // tick 20 gives the route time to notice Bob left; the stop then finds no route, so it
            // ended on its own.
            out += TestServer.run(server, "Bob: /enohud party leave", "tick 20", "Alice: /enohud gps stop");
            assertTrue(out.contains("GPS started: Bob") && out.contains("No active GPS route."), out); // ended with the party

            TestServer.run(server, "Alice: /enohud", "tick");
            out = click(server, "Alice", 73, 42, 38); // Customization > Navigation > HUD options
            assertTrue(server.client("Alice").windowTitle().contains("DISPLAY"), out);
            // Each option is clicked once and must end in the state listed below; the last two
            // clicks pick the navigation mode.
            out = click(server, "Alice", 11, 15, 38, 42, 58, 82, 42, 42); // each option, Back, Navigation mode > HUD + compass
            for (String line : new String[] {"Distance display: OFF", "Vertical indicator: OFF", "Target name in HUD: OFF",
                    "Compact HUD: ON", "Target beacon: OFF", "Navigation mode set to Compass."}) {
                assertTrue(out.contains(line), line + " in\n" + out);
            }
        } finally {
            server.stop();
        }
    }
}
