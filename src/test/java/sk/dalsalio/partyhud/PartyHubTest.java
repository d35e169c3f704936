/*
 * Exercises the party screens that /menu opens, driven by slot clicks, plus the pack request and
 * HUD refresh commands. Each test starts through PackReady so the players have loaded the pack.
 * Each gathers client state (window title, action bar, boss bars, packets) or server-side player
 * state, then stops the server before asserting, so the messages carry the collected output.
 * hotbarGlyphs counts the themed hotbar's glyphs in Alice's boss bar text, and sent counts the
 * resource pack packets her client has received.
 */
package sk.dalsalio.partyhud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

class PartyHubTest {
    @TempDir
    Path folder;

    @Test
    void menuMyPartyTracksAMemberInTheActionBarAndCompass() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob", "Carol");
        // Bob stands at x 10.5, so the compass target's x can be compared exactly and the tracking
        // bar is expected to end in "Bob 10m".
        String out = TestServer.run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob",
                "Bob: /enohud party accept", "move Bob 10.5 65 0.5", "Alice: /menu", "tick 2");
        String main = server.client("Alice").windowTitle();
        // Slot 25 opens My Party, show prints the screen with Bob's head in slot 20, and a right
        // click on it starts tracking; the bar and compass are read after 40 ticks.
        out += TestServer.run(server, "click Alice 25", "tick 3", "show Alice", "click Alice 20 right", "tick 40");
        String tracking = server.client("Alice").actionBar();
        Location compass = server.player("Alice").getCompassTarget();
        out += TestServer.run(server, "click Alice 49", "tick 3", "click Alice 15", "tick 3", "give Alice stone",
                "click Alice 81 shift", "click Alice 0", "tick 2");
        ItemStack kept = server.player("Alice").getInventory().getItem(0);
        server.stop();
        assertEquals("Party", main);
        assertTrue(out.contains("20: PLAYER_HEAD x1 \"Bob\""), out);
        // Only the ends are checked, so any text between "Tracking: " and " Bob 10m" passes.
        assertTrue(tracking.startsWith("Tracking: ") && tracking.endsWith(" Bob 10m"), tracking);
        assertEquals(10.5, compass.getX(), 1e-9);
        assertTrue(out.contains("(to Carol) [Party] You have been invited by Alice"), out); // My Party > Invite > Online
        assertTrue(kept != null && out.contains("Alice shift_left-clicked slot 81 (cancelled)"), out); // not moved into the menu
    }

    @Test
    void menuInvitesAcceptsAFriendRequestAndLeavesThePlayersOwnItems() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob");
        // Bob's pending request lets slot 28 accept it from the friends screen; slot 10 is then
        // clicked where a menu slot and Alice's own slot share the number.
        String out = TestServer.run(server, "Bob: /enohud party friend add Alice", "give Alice stone 704", "Alice: /menu",
                "tick 2", "click Alice 15", "tick 3", "click Alice 28", "click Alice 10", "tick 2");
        ItemStack own = server.player("Alice").getInventory().getItem(10);
        server.stop();
        assertTrue(out.contains("(to Bob) Alice accepted your friend request."), out);
        assertEquals(Material.STONE, own == null ? null : own.getType()); // her slot 10 beside the request in the menu's slot 10
    }

    @Test
    void friendsScreenShowsAnOnlineFriendsDalsalioSpellsClassAndLevels() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[] {"DalsalioSpells"}, "Alice", "Bob", "Carol");
        // with another Dalsalio plug-in enabled, /menu opens the hub of plug-ins instead of the party screens
        Plugin spells = server.getPluginManager().getPlugin("DalsalioSpells");
        // The plug-in is disabled before /menu and slot 27 so the friends screen opens.
        server.getPluginManager().disablePlugin(spells);
        TestServer.run(server, "Alice: /enohud party friend add Bob", "Alice: /enohud party friend add Carol",
                "Bob: /enohud party friend accept Alice", "Carol: /enohud party friend accept Alice", "Alice: /menu", "tick 2",
                "click Alice 27", "tick 2");
        // It is enabled again before Bob's class is set, so the refresh by slot 45 shows Mage,
        // player level 12 and spell level 4.
        server.getPluginManager().enablePlugin(spells);
        String out = TestServer.run(server, "spells class Bob Mage 12 4", "click Alice 45", "tick 2", "show Alice");
        server.stop();
        assertTrue(out.contains("\"Bob\" lore=[Left-click: Invite to party, Right-click: Remove friend,  , Class: Mage, "
                + "Player Lv: 12, Spell Lv: 4]"), out);
        assertTrue(out.contains("\"Carol\" lore=[Left-click: Invite to party, Right-click: Remove friend]"), out); // no class set
    }

    @Test
    void resourcePackRequestAndHudRefresh() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice");
        String out = TestServer.run(server, "Alice: /enohud party rp", "wait 3");
        long current = sent(server); // the client already has the current pack: the request sends nothing new
        out += TestServer.run(server, "pack Alice declined", "Alice: /enohud party rp", "wait 3");
        // Declining makes the next rp command send a pack, raising the count from 1 to 2.
        long declined = sent(server);
        // an item in the off hand shows in the themed hotbar once the HUD is drawn again: ticks alone keep the old HUD
        TestServer.run(server, "pack Alice successfully_loaded", "tick 3");
        server.player("Alice").getInventory().setItem(40, new ItemStack(Material.BREAD)); // the off hand
        TestServer.run(server, "tick 3");
        // Taken after plain ticks, this counts the old HUD without the off-hand tile.
        long before = hotbarGlyphs(server);
        out += TestServer.run(server, "Alice: /enohud party hud");
        long after = hotbarGlyphs(server);
        server.stop();
        assertTrue(out.contains("(to Alice) [Party] HUD refreshed."), out);
        assertEquals(1, current, out);
        assertEquals(2, declined, out);
        assertEquals(before + 1, after, out); // the off-hand tile joins the bar tiles and the cursor
    }

    /** The themed hotbar's glyphs (U+EFD0, one a tile) in Alice's boss bars. */
    private static long hotbarGlyphs(CraftServer server) {
        // The regex matches a backslash followed by uEFD0, so the glyph is expected as six escaped
        // characters in the bar text, not as the character itself; split with -1 minus one counts
        // them per bar.
        return server.client("Alice").bossBars().stream().mapToLong(bar -> bar.split("\\\\uEFD0", -1).length - 1).sum();
    }

    private static long sent(CraftServer server) {
        // Matching on the simple class name counts any packet class of that name, whatever its
        // package.
        return server.client("Alice").packets().stream()
                .filter(packet -> packet.getClass().getSimpleName().equals("PacketPlayOutResourcePackSend")).count();
    }

    @Test
    void menuVoteKickThatKicksSendsNoBallotAndARefusedInviteIsNotReportedSent() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob", "Carol");
        // Carol already leads her own party, so the menu invite to her must not report as sent.
        // With only Alice and Bob in the party, Alice's vote kick on Bob passes at once with no
        // ballot.
        String out = TestServer.run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob",
                "Bob: /enohud party accept", "Carol: /enohud party create", "Alice: /menu", "tick 2", "click Alice 25", "tick 3",
                "click Alice 49", "tick 3", "click Alice 15", "tick 3", "click Alice 0", // My Party > Invite > Online: Carol
                "Alice: /menu", "tick 2", "click Alice 25", "tick 3", "click Alice 0", "tick 3", "click Alice 10"); // Vote kick: Bob
        server.stop();
        assertTrue(out.contains("(to Alice) [Party] Vote passed. Target was kicked."), out);
        assertFalse(out.contains("invite sent to Carol") || out.contains("Vote to kick Bob"), out);
    }
}
