/*
 * Runs the GpsAddon plug-in beside DalsalioHUD and Citizens and drives the GPS service through it.
 * start launches the server and runs the setup lines before it registers the listeners, so setup
 * commands leave no events. type and mode turn names into the API's enum constants through the
 * addon. The tests check service return values, the ordered event log, the GPS error log file and
 * which inputs each target type accepts. The server is stopped after every test, including a
 * failed one.
 */
package sk.dalsalio.gps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J43: another plug-in uses the DalsalioGpsApi service and hears the GPS events; the GPS error log. */
class GpsApiServiceTest {
    @TempDir
    Path folder;
    /**
     * Stays null if a test fails before start assigns it, which stop checks for.
     */
    CraftServer server;
    GpsAddon addon;
    Player alice;

    /**
     * The setup lines run before listen, so events is empty when the test body begins.
     */
    void start(String... lines) throws Exception {
        server = GpsAddon.start(folder, "Citizens");
        TestServer.run(server, lines);
        addon = (GpsAddon) server.getPluginManager().getPlugin("GpsAddon");
        addon.listen();
        alice = server.player("Alice");
    }

    @AfterEach
    void stop() {
        // Skipped when start threw before the server existed.
        if (server != null) server.stop();
    }

    Object type(String name) throws Exception {
        return addon.constant("api.GpsTargetType", name);
    }

    Object mode(String name) throws Exception {
        return addon.constant("NavigationMode", name);
    }

    @Test
    void anotherPluginNavigatesSetsModesKeepsRouteButtonsAndHearsEvents() throws Throwable {
        start("join Alice op", "join Bob", "tp Bob 30 65 30");
        assertEquals("1", addon.call("apiVersion"));
        assertEquals(true, addon.call("isModeEnabled", mode("COMPASS")));
        addon.call("setPlayerMode", alice, mode("COMPASS"));
        assertEquals(mode("COMPASS"), addon.call("getPlayerMode", alice));
        // Without a source argument the start is reported as "external-api" in the event log.
        assertEquals(true, addon.call("startNavigation", alice, type("PLAYER"), "Bob"));
        // The listener cancels PreStart for source "veto", so the call returns false and no Start
        // event follows.
        assertEquals(false, addon.call("startNavigation", alice, type("LOCATION"), "5 65 5", mode("HUD"), "veto"));
        assertEquals(true, addon.call("startNavigation", alice, type("LOCATION"), "3 65 3", mode("HUD"), "quest"));
        // After these ticks a Reach event ends the route, so no navigation is active.
        server.console("tick 20"); // within the arrive distance
        assertEquals(false, addon.call("hasActiveNavigation", alice));
        // A null mode is accepted, and the start still succeeds.
        assertEquals(true, addon.call("startNavigation", alice, type("LOCATION"), "40 65 40", null, "quest"));
        assertEquals(true, addon.call("stopNavigation", alice, "done"));
        // Nothing is active after the first stop, so the second returns false and adds no Stop
        // event.
        assertEquals(false, addon.call("stopNavigation", alice, "done"));
        // Eleven entries in order: the mode change, the external start, the vetoed PreStart, the
        // reached quest route, then the quest route started and stopped with "done".
        assertEquals(List.of("PreModeChange COMPASS", "ModeChange COMPASS", "PreStart external-api", "Start external-api",
                "PreStart veto", "PreStart quest", "Start quest", "Reach quest", "PreStart quest", "Start quest", "Stop done"), addon.events);

        assertEquals(true, addon.call("addQuestRouteButton", alice, "well", "Old Well", type("LOCATION"), "20 65 20"));
        // Reusing the id "well" replaces the earlier button, leaving one key whose type is PLAYER.
        assertEquals(true, addon.call("addQuestRouteButton", alice, "well", "Old Well", type("PLAYER"), "Bob", mode("HUD"), "quest"));
        // An unknown POI is refused and is not stored as a button.
        assertEquals(false, addon.call("addQuestRouteButton", alice, "gate", "Gate", type("POI"), "nowhere"));
        Map<?, ?> buttons = (Map<?, ?>) addon.call("getQuestRouteButtons", alice);
        assertEquals(List.of("well"), List.copyOf(buttons.keySet()));
        assertEquals("Old Well", TestServer.read(buttons.get("well"), "displayName"));
        assertEquals("PLAYER", String.valueOf(TestServer.read(buttons.get("well"), "targetType")));
        assertEquals(true, addon.call("removeQuestRouteButton", alice, "well"));
        // Zero, because the only button was removed just before.
        assertEquals(0, addon.call("clearQuestRouteButtons", alice));
    }

    @Test
    void aFailingListenerIsWrittenToTheGpsErrorLog() throws Throwable {
        // A directory at the routes.yml path stops the file from being written.
        Files.createDirectories(folder.resolve("plugins/DalsalioHUD/gps/routes.yml")); // saving it warns, without a stack trace
        start("join Alice op");
        // The call still returns true although the PreStart listener threw, so the exception does
        // not cancel the start.
        assertEquals(true, addon.call("startNavigation", alice, type("LOCATION"), "9 65 9", mode("HUD"), "boom"));
        String log = Files.readString(folder.resolve("plugins/DalsalioHUD/gps/logs/errors.log"));
        // The log keeps the dispatch message, the exception text and a stack frame inside
        // NavigationManager.startNavigation.
        assertTrue(log.contains("Could not pass event GpsNavigationPreStartEvent") && log.contains("listener failed on boom")
                && log.contains("at sk.dalsalio.gps.nav.NavigationManager.startNavigation"), log);
        assertTrue(log.contains("Failed to save routes.yml"), log);
    }

    /** IntegrationManager's reading of each target type's input, as the API, /gpsapi and the chat prompts use it. */
    @Test
    void inputsOfEachTargetTypeResolveByTheirRules() throws Throwable {
        start("join Alice op", "join Bob", "tp Bob 30 65 30", "spawn zombie 20 65 20", "spawn zombie -30 65 10 name=\"Grim\" tag=boss",
                "npc create Guard 60 65 -20", "enohud gps place add harbor world 120 64 80 Old Harbor");
        // LinkedHashMap keeps the list order, so a failing assertEquals shows the cases as
        // written.
        Map<String, Boolean> cases = new LinkedHashMap<>();
        // Accepted location forms: world;x;y;z, three numbers, a world followed by three numbers,
        // and comma-separated numbers.
        for (String ok : List.of("LOCATION world;10;65;10", "LOCATION 10 65 10", "LOCATION world 10 65 10", "LOCATION 10,65,10",
                "MOB zombie", "MOB minecraft:zombie", "MOB Grim", "MOB tag:boss", "NPC 0", "NPC citizens:Guard",
                "PLAYER Bob", "PLAYER " + server.player("Bob").getUniqueId(), "POI harbor", "POI HARBOR")) cases.put(ok, true);
        for (String no : List.of("LOCATION 10 65", "LOCATION 10 65 10 atlantis", "LOCATION warp:spawn", "MOB Nobody",
                "MOB mythic:Boss", "MOB elite:King", "NPC citizens:7", "NPC fancy:guard", "PLAYER Nobody", "POI nowhere")) cases.put(no, false);
        Map<String, Boolean> seen = new LinkedHashMap<>();
        for (String input : cases.keySet()) {
            // The split is at the first space only, so "LOCATION world 10 65 10" gives the type
            // and "world 10 65 10".
            String[] parts = input.split(" ", 2);
            // Each case starts a new navigation for Alice, and only its boolean result is
            // recorded.
            seen.put(input, (Boolean) addon.call("startNavigation", alice, type(parts[0]), parts[1]));
        }
        assertEquals(cases, seen);
    }
}
