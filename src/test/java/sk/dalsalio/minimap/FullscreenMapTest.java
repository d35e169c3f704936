/*
 * Opens the fullscreen map for Alice and checks, through the answers to move commands, that she
 * stays put while it is open and moves freely once it closes. Sneaking, running the command again
 * and losing operator status each close it. Bob is not an operator, so he cannot aim it at another
 * player.
 */
package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J34: the fullscreen map holds the player in place until sneaking, a second command or lost access closes it. */
class FullscreenMapTest {
    @TempDir
    Path folder;

    @Test
    void fullscreenClosesBySneakCommandAndLostAccess() throws Exception {
        CraftServer server = MapServer.start(folder, new String[0], "Alice op", "Bob");
        try {
            server.console("Alice: /enohud map fullscreen");
            // While the map is open, the move is answered with Alice's old position.
            assertTrue(server.console("move Alice 5 65 5").contains("0.50 65.00 0.50"), "locked while open");
            assertTrue(server.console("sneak Alice").contains("(cancelled)"));
            assertTrue(server.console("move Alice 5 65 5").contains("5.00 65.00 5.00"), "closed by sneaking");

            // The marker form locks her too, and the plain command then closes it.
            server.console("Alice: /enohud map marker fullscreen");
            assertTrue(server.console("move Alice 6 65 6").contains("5.00 65.00 5.00"));
            server.console("Alice: /enohud map fullscreen");
            assertTrue(server.console("move Alice 6 65 6").contains("6.00 65.00 6.00"), "closed by the command");

            assertTrue(server.console("Bob: /enohud map fullscreen Alice").contains("Incorrect argument"), "targets need admin");
            server.console("Alice: /enohud map fullscreen");
            server.console("deop Alice");
            // 25 ticks pass between the deop and the move, so the map closes with no action from
            // the player.
            server.console("tick 25");
            assertTrue(server.console("move Alice 7 65 7").contains("7.00 65.00 7.00"), "closed on lost access");
        } finally {
            server.stop();
        }
    }
}
