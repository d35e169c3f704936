package sk.dalsalio.partyhud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

class PartyHubTest {
    @TempDir
    Path folder;

    @Test
    void menuMyPartyTracksAMemberInTheActionBarAndCompass() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob", "Carol");
        String out = TestServer.run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob",
                "Bob: /enohud party accept", "move Bob 10.5 65 0.5", "Alice: /menu", "tick 2");
        String main = server.client("Alice").windowTitle();
        out += TestServer.run(server, "click Alice 25", "tick 3", "show Alice", "click Alice 20 right", "tick 40");
        String tracking = server.client("Alice").actionBar();
        Location compass = server.player("Alice").getCompassTarget();
        out += TestServer.run(server, "click Alice 49", "tick 3", "click Alice 15", "tick 3", "click Alice 0",
                "tick 2");
        server.stop();
        assertEquals("Party", main);
        assertTrue(out.contains("20: PLAYER_HEAD x1 \"Bob\""), out);
        assertTrue(tracking.startsWith("Tracking: ") && tracking.endsWith(" Bob 10m"), tracking);
        assertEquals(10.5, compass.getX(), 1e-9);
        assertTrue(out.contains("(to Carol) [Party] You have been invited by Alice"), out); // My Party > Invite > Online
    }

    @Test
    void resourcePackRequestAndHudRefresh() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice");
        String out = TestServer.run(server, "Alice: /enohud party rp", "wait 3", "Alice: /enohud party hud");
        long sent = server.client("Alice").packets().stream()
                .filter(packet -> packet.getClass().getSimpleName().equals("PacketPlayOutResourcePackSend")).count();
        server.stop();
        assertTrue(out.contains("(to Alice) [Party] HUD refreshed."), out);
        assertEquals(1, sent, out); // the client already has the current pack: the request sends nothing new
    }

    @Test
    void menuVoteKickThatKicksSendsNoBallotAndARefusedInviteIsNotReportedSent() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob", "Carol");
        String out = TestServer.run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob",
                "Bob: /enohud party accept", "Carol: /enohud party create", "Alice: /menu", "tick 2", "click Alice 25", "tick 3",
                "click Alice 49", "tick 3", "click Alice 15", "tick 3", "click Alice 0", // My Party > Invite > Online: Carol
                "Alice: /menu", "tick 2", "click Alice 25", "tick 3", "click Alice 0", "tick 3", "click Alice 10"); // Vote kick: Bob
        server.stop();
        assertTrue(out.contains("(to Alice) [Party] Vote passed. Target was kicked."), out);
        assertFalse(out.contains("invite sent to Carol") || out.contains("Vote to kick Bob"), out);
    }
}
