/*
 * Tests DalsalioHUD parties as the party system that MythicDungeons uses, dungeon starts through a
 * BetonQuest action, and party heads on the minimap. start() writes the dungeon and quest config
 * files before the server boots, then forms an open party with Alice as leader and Bob as member;
 * each test calls it first. MythicDungeons is reached through its own API, while the minimap
 * layers are read by reflection. The shared server field is stopped after each test.
 */
package sk.dalsalio.hud.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.playavalon.mythicdungeons.MythicDungeons;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;
import sk.dalsalio.hud.api.Addon;

/** J51: DalsalioHUD parties as the MythicDungeons party provider, `enohud dungeon start`, party heads on the minimap. */
class DungeonPartyTest {
    @TempDir
    Path folder;
    /**
     * Set by start(); stays null if start() fails before the server exists.
     */
    CraftServer server;

    /**
     * Writes a crypt map folder, sets PartyPlugin to DalsalioHUD, and adds a town package with two
     * actions. One action starts crypt; the other uses a name with a parent-directory step, which
     * the test expects to be rejected. The plugins named in others are loaded with the server.
     * Cara joins but stays out of the party.
     */
    void start(String... others) throws Exception {
        Files.createDirectories(folder.resolve("plugins/MythicDungeons/maps/crypt"));
        Files.writeString(folder.resolve("plugins/MythicDungeons/config.yml"), "General:\n  PartyPlugin: DalsalioHUD\n");
        Path town = Files.createDirectories(folder.resolve("plugins/BetonQuest/QuestPackages/town"));
        Files.writeString(town.resolve("package.yml"), "actions:\n  crypt: enohud dungeon start crypt\n  bad: enohud dungeon start ../crypt\n");
        server = Addon.start(folder, others);
        TestServer.run(server, "join Alice op", "join Bob", "join Cara", "Alice: /enohud party create open", "Bob: /enohud party join Alice", "tick 2");
    }

    @AfterEach
    void stop() {
        // Skips the stop when start() failed before the server was made.
        if (server != null) server.stop();
    }

    @Test
    void theLeaderStartsADungeonWithTheDalsalioParty() throws Exception {
        start("MythicDungeons", "BetonQuest");
        // Bob's action runs first, so it fails because he is not the leader. The bad name fails
        // next. Only Alice's valid start goes through, and it takes both party members along.
        String out = TestServer.run(server, "bq action Bob town>crypt", "bq action Alice town>bad", "bq action Alice town>crypt");
        assertTrue(out.contains("Error running action town>crypt for Bob: Dalsalio HUD: Only the Dalsalio party leader can start a dungeon"), out);
        assertTrue(out.contains("Error running action town>bad for Alice: Dalsalio HUD: Invalid dungeon name"), out);
        assertTrue(out.contains("Alice started the dungeon crypt with [Alice, Bob]"), out);
        assertEquals("Entering the dungeon crypt", last(server.client("Bob").chat()));
        // Switching PartyPlugin while the server is running makes the start ask for the setting
        // and a restart.
        MythicDungeons.inst().getConfig().set("General.PartyPlugin", "Default");
        out = TestServer.run(server, "bq action Alice town>crypt");
        assertTrue(out.contains("Set MythicDungeons General.PartyPlugin to DalsalioHUD and restart the server"), out);
    }

    @Test
    void mythicDungeonsSeesAndChangesTheDalsalioParty() throws Exception {
        start("MythicDungeons");
        Player alice = server.player("Alice"), bob = server.player("Bob"), cara = server.player("Cara");
        // The party is reached through Bob, a member, yet it lists Alice first and reports her as
        // leader.
        var party = MythicDungeons.inst().getMythicPlayer(bob).getDungeonParty();
        assertEquals(List.of(alice, bob), party.getPlayers());
        assertEquals(alice.getUniqueId(), party.getLeader().getUniqueId());
        party.addPlayer(cara); // an open party takes the player in
        assertEquals(List.of(alice, bob, cara), MythicDungeons.inst().getMythicPlayer(cara).getDungeonParty().getPlayers());
        // The removal takes a tick to show in MythicDungeons, so Bob's party is checked only after
        // "tick 1".
        party.removePlayer(bob);
        server.console("tick 1");
        assertNull(MythicDungeons.inst().getMythicPlayer(bob).getDungeonParty());
        // Bob's create has no argument, which gives a party that does not take players in through
        // addPlayer.
        TestServer.run(server, "Cara: /enohud party leave", "Bob: /enohud party create", "tick 1");
        MythicDungeons.inst().getMythicPlayer(bob).getDungeonParty().addPlayer(cara); // a private party does not
        assertEquals(List.of(bob), MythicDungeons.inst().getMythicPlayer(bob).getDungeonParty().getPlayers());
    }

    @Test
    void partyMembersInTheSameWorldAreOnTheMinimap() throws Exception {
        start();
        Player alice = server.player("Alice"), bob = server.player("Bob");
        // Each viewer has a layer for the other member but none for themselves.
        assertEquals(Set.of("__party::" + bob.getUniqueId()), partyLayers(alice));
        assertEquals(Set.of("__party::" + alice.getUniqueId()), partyLayers(bob));
        // A member in another world has no layer. After returning to the same world and leaving
        // the party, Bob still has none.
        TestServer.run(server, "tp Bob 0 65 0 world_nether", "tick 2");
        assertEquals(Set.of(), partyLayers(alice));
        TestServer.run(server, "tp Bob 0 65 0 world", "tick 2", "Bob: /enohud party leave", "tick 2");
        assertEquals(Set.of(), partyLayers(alice));
    }

    /** Keys of the party layers on the viewer's minimap (DalsalioHUD's own classes, read by reflection). */
    Set<String> partyLayers(Player viewer) throws Exception {
        Object hud = server.getPluginManager().getPlugin("DalsalioHUD");
        Object minimap = hud.getClass().getMethod("getPlayerMinimap", Player.class).invoke(hud, viewer);
        Map<?, ?> layers = (Map<?, ?>) minimap.getClass().getMethod("secondaryLayers").invoke(minimap);
        return Set.copyOf(layers.keySet().stream().map(String::valueOf).filter(key -> key.startsWith("__party::")).toList());
    }

    /**
     * Returns the last chat line; the list must not be empty.
     */
    static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
