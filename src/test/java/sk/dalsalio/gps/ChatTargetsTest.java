/*
 * Drives the GPS target prompts through chat. Each ask reopens the GPS menu, clicks Destinations
 * (slot 38), clicks the slots that pick a target type, then sends the answer as Alice and runs a
 * tick, returning everything printed. The single test starts the server with Citizens and places
 * Bob, two zombies and an NPC. For each type it pairs a rejected answer with an accepted one and
 * checks both messages in the joined output.
 */
package sk.dalsalio.gps;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.gps.GpsServer.click;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J39: targets typed in chat after picking a destination type — player, mob, location, NPC, block — and cancel. */
class ChatTargetsTest {
    @TempDir
    Path folder;

    /**
     * Assigned at the start of the test and read by ask, so ask must not run before
     * GpsServer.start.
     */
    CraftServer server;

    /** Opens /enohud gps > Destinations, clicks the slots of the type and types the answer in chat. */
    String ask(String answer, int... slots) {
        // The menu is reopened on every call, so an ask never depends on the window the previous
        // answer left open.
        server.console("Alice: /enohud gps");
        click(server, "Alice", 38);
        // The click output is kept as well, so messages printed by the prompt are part of the
        // result.
        String out = click(server, "Alice", slots);
        // The tick after the chat line lets the server act on the answer within this call.
        return out + TestServer.run(server, "Alice: " + answer, "tick");
    }

    @Test
    void eachTypeTypedInChatStartsNavigationOrExplains() throws Exception {
        server = GpsServer.start(folder, "Citizens");
        try {
            TestServer.run(server, "join Alice op", "join Bob", "tp Bob 30 65 30", "spawn zombie 20 65 -20",
                    "spawn zombie -40 65 10 name=\"Grim\"", "npc create Blacksmith 60 65 10");
            // Slots 11 then 42 reach the player prompt; the misspelt name comes first, so both the
            // failure and the success line end up in out.
            String out = ask("Bobby", 11, 42) + ask("Bob", 11, 42);
            assertTrue(out.contains("Player not found: Bobby") && out.contains("GPS started: Bob"), out);
            out = ask("zombie", 15) + ask("Grim", 15);
            assertTrue(out.contains("GPS started: ZOMBIE") && out.contains("GPS started: Grim"), out);
            // "1 2" has too few coordinates, the second answer names a world that does not exist,
            // and the third names the loaded world.
            out = ask("1 2", 38) + ask("10 65 10 atlantis", 38) + ask("100 70 -50 world", 38);
            assertTrue(out.contains("Invalid location format.") && out.contains("Unknown world: atlantis")
                    && out.contains("GPS started: Location 100 70 -50"), out);
            // Only one NPC was created, so the id form citizens:7 is unavailable while the name
            // Blacksmith matches.
            out = ask("citizens:7", 42) + ask("Blacksmith", 42);
            assertTrue(out.contains("Target unavailable.") && out.contains("GPS started: Blacksmith"), out);
            out = ask("unobtainium", 60) + ask("grass_block", 60);
            assertTrue(out.contains("That block was not found near the player: unobtainium")
                    && out.contains("GPS started: grass_block"), out);
            // After cancel, Alice's next chat line is printed as ordinary chat, which shows the
            // prompt no longer captures her input.
            out = ask("cancel", 15) + TestServer.run(server, "Alice: hello", "tick");
            assertTrue(out.contains("Navigation input cancelled.") && out.contains("<Alice> hello"), out);
            assertTrue(server.client("Alice").windowTitle().contains("DESTINATIONS"), out);
        } finally {
            // In finally, so a failed assertion still shuts the server down.
            server.stop();
        }
    }
}
