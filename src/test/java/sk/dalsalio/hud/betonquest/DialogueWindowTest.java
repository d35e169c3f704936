package sk.dalsalio.hud.betonquest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J45: conversations through the dalsalio IO and a wrapped IO in the HUD dialogue window (legacy movement input, hotbar scrolling, clicks). */
class DialogueWindowTest {
    @TempDir
    Path folder;

    @Test
    void dialogueWindowShowsPagesSelectsConfirmsAndExits() throws Exception {
        CraftServer server = BqServer.start(folder, true, "Alice");
        try {
            server.console("bq conversation Alice demo>guard");
            String hud = BqServer.hud(server, "Alice");
            assertTrue(hud.contains("GUARD") && hud.contains("Halt, traveller.") && hud.contains("1. I seek work.")
                    && hud.contains("2. Nothing, farewell."), hud);
            // walking back selects the second answer ("farewell"), a jump confirms it and the dialogue ends
            String out = TestServer.run(server, "wait 0.3", "move Alice 0.5 65 0.3", "wait 0.3", "move Alice 0.5 65.5 0.5",
                    "tick 2", "bq tag Alice list", "bq journal Alice list");
            // The moves are undone, so the reported position stays at the start point.
            assertTrue(out.contains("Alice is at world 0.50 65.00 0.50"), "held in place: " + out);
            // The farewell path sets demo.talked but adds no journal entry.
            assertTrue(out.contains("demo.talked") && out.contains("Journal of Alice: []"), out);
            assertFalse(BqServer.hud(server, "Alice").contains("GUARD"), "closed");
            // the first answer leads to a last NPC line that stays until confirmed
            out = TestServer.run(server, "bq conversation Alice demo>guard", "wait 0.3", "move Alice 0.5 66 0.5", "tick 2");
            assertTrue(BqServer.hud(server, "Alice").contains("Then find my ring."), BqServer.hud(server, "Alice"));
            // The last NPC line stays open until another jump confirms it. Only then does the
            // journal get demo>ring.
            out = TestServer.run(server, "wait 0.6", "move Alice 0.5 67 0.5", "tick 2", "bq journal Alice list");
            assertTrue(out.contains("Journal of Alice: [demo>ring]"), out);
            assertFalse(BqServer.hud(server, "Alice").contains("GUARD"), "closed after the last line");

            server.console("bq conversation Alice demo>farmer");
            assertTrue(BqServer.hud(server, "Alice").contains("FARMER"), "the wrapped simple IO opens the window");
            // Sneaking closes the farmer dialogue. Otherwise the new guard conversation would be
            // refused as "already in a conversation".
            out = TestServer.run(server, "sneak Alice", "tick 2", "bq conversation Alice demo>guard");
            assertFalse(out.contains("already in a conversation"), "sneaking left the dialogue: " + out);
            // scrolling the hotbar selects the second answer (the slot stays), a right click chooses it and the dialogue ends
            out = TestServer.run(server, "wait 0.3", "held Alice 1", "interact Alice right", "tick 2");
            // The slot change is cancelled, so the hotbar stays on slot 0 while the selection
            // still moves to answer 2.
            assertTrue(out.contains("Alice holds hotbar slot 0 (cancelled)"), out);
            assertFalse(BqServer.hud(server, "Alice").contains("GUARD"), "farewell chosen: " + BqServer.hud(server, "Alice"));
        } finally {
            server.stop();
        }
    }
}
