/*
 * Runs a whole party life cycle by chat commands with four players and checks both the replies and
 * the order of the party events fired. record registers a MONITOR listener for each of the four
 * event classes and returns the list they append to. It must be called before the commands run, or
 * earlier events are not recorded.
 */
package sk.dalsalio.partyhud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

class PartyCommandsTest {
    @TempDir
    Path folder;

    /** Records the party events other code listens to, by their simple names. */
    private static List<String> record(CraftServer server) throws ClassNotFoundException {
        List<String> events = new ArrayList<>();
        Plugin plugin = server.getPluginManager().getPlugin("DalsalioHUD");
        for (String name : List.of("Create", "Join", "Leave", "Disband")) {
            // The class is resolved by name through the plugin's class loader; asSubclass throws
            // ClassCastException if it is not an Event.
            Class<? extends Event> type = Class.forName("sk.dalsalio.partyhud.event.Party" + name + "Event", true,
                    plugin.getClass().getClassLoader()).asSubclass(Event.class);
            // The empty Listener only fills registerEvent's owner argument; the lambda executor
            // records each event's simple class name.
            server.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.MONITOR,
                    (listener, event) -> events.add(event.getClass().getSimpleName()), plugin);
        }
        return events;
    }

    @Test
    void partyLifecycleByCommands() throws Exception {
        CraftServer server = TestServer.start(folder);
        List<String> events = record(server);
        // Dave tries to join Bob, who leads nothing, and is refused. Carol accepts and Dave
        // declines. Once Bob is promoted, Alice's kick of Carol is refused and Bob's succeeds.
        // Bob's votekick removes Alice, then Bob leaves.
        String out = TestServer.run(server, "join Alice", "join Bob", "join Carol", "join Dave",
                "Alice: /enohud party create open", "Bob: /enohud party join Alice", "Dave: /enohud party join Bob",
                "Alice: /enohud party invite Nobody", "Alice: /enohud party invite Carol", "Carol: /enohud party accept",
                "Alice: /enohud party invite Dave", "Dave: /enohud party decline",
                "Alice: /enohud party promote Bob", "Alice: /enohud party kick Carol", "Bob: /enohud party kick Carol",
                "Bob: /enohud party votekick Alice", "Bob: /enohud party leave");
        server.stop();
        for (String line : List.of("(to Carol) [Party] Vytvorená Public Party od Alice — [PUBLIC PARTIES]",
                "(to Bob) [Party] Joined Public Party.", "(to Dave) [Party] No public party found for that leader.",
                "(to Alice) Player not found.", "(to Carol) [Party] Carol joined the party.",
                "(to Alice) [Party] Dave declined your invite.", "(to Alice) [Party] New leader: Bob",
                "(to Alice) [Party] You cannot kick that player.", "(to Carol) [Party] You were kicked.",
                "(to Bob) [Party] Vote passed. Alice was kicked.")) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
        // split with limit -1 keeps trailing pieces, so pieces minus one is the exact count of the
        // join message to Alice, expected once.
        assertEquals(1, out.split("\\(to Alice\\) \\[Party\\] Carol joined the party\\.", -1).length - 1, out);
        assertFalse(out.contains("Vote to kick Alice"), out); // two members: the first vote kicks, no ballot follows
        // One create, joins by Bob and Carol, then three leaves for Carol's kick, Alice's vote
        // kick and Bob's leave, then the disband.
        assertEquals(List.of("PartyCreateEvent", "PartyJoinEvent", "PartyJoinEvent", "PartyLeaveEvent",
                "PartyLeaveEvent", "PartyLeaveEvent", "PartyDisbandEvent"), events);
    }
}
