/*
 * Tests the DalsalioHudApi service from another plug-in's side, calling it reflectively through
 * Addon. Each test starts a server with Alice as an operator and Bob, and stop runs after every
 * test. The tests cover a full round of settings, menu, markers, zoom, navigation, parties, stats
 * and popups, with the change events these fire. They also cover rejected arguments, threads and
 * access, cleanup when an owner stops its session or is disabled, a player-type NPC in a party,
 * and the conversation helpers when BetonQuest is present.
 */
package sk.dalsalio.hud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J50: another plug-in uses the DalsalioHudApi service and hears HudChangeEvent. */
class HudApiTest {
    @TempDir
    Path folder;
    /**
     * Set by start; server stays null if a test fails before starting, which stop checks.
     */
    CraftServer server;
    Addon addon;
    Player alice;
    Player bob;

    /**
     * Names in others are passed on to Addon.start as extra plug-ins, as the conversation test
     * does with BetonQuest.
     */
    void start(String... others) throws Exception {
        server = Addon.start(folder, others);
        server.console("join Alice op");
        server.console("join Bob");
        addon = (Addon) server.getPluginManager().getPlugin("Addon");
        alice = server.player("Alice");
        bob = server.player("Bob");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void anotherPluginUsesTheApi() throws Throwable {
        start();
        // Taken before any call so the list sees every change made below, in order.
        List<String> events = addon.events();
        Location camp = alice.getLocation().add(40, 0, 10);
        addon.call("setSetting", alice, "party.size", "large");
        assertEquals("large", addon.call("getSetting", alice, "party.size"));
        addon.call("openMenu", alice, "party");
        assertTrue(server.client("Alice").windowTitle().contains("PARTY"));
        // The third argument is the marker id listed back below. The fifth must be a recognised
        // value, as the rejections in the next test show.
        addon.call("putMarker", addon, alice, "camp", camp, "camp", "Camp");
        assertEquals(List.of("camp"), ((List<?>) addon.call("markers", addon, alice)).stream().map(m -> TestServer.read(m, "id")).toList());
        addon.call("setZoom", alice, addon.constant("Zoom", "FAR"));
        assertEquals("FAR", addon.call("zoom", alice).toString());
        assertEquals(true, addon.call("go", addon, alice, "Camp", camp, addon.constant("NavigationMode", "HUD")));
        assertEquals("Camp", TestServer.read(((Optional<?>) addon.call("navigation", alice)).orElseThrow(), "title"));
        Object party = addon.call("createParty", alice, true);
        assertEquals(true, addon.call("joinOpenParty", bob, TestServer.read(party, "id")));
        assertEquals(2, ((List<?>) TestServer.read(((Optional<?>) addon.call("party", bob.getUniqueId())).orElseThrow(), "members")).size());
        addon.call("registerStats", addon, addon.provider(30, 50), ServicePriority.High);
        // The provider answers any key, so the key mana yields the 30/50 value registered just
        // above.
        assertEquals("HudValue[current=30.0, maximum=50.0]", addon.call("stat", alice, "mana").toString());
        assertEquals(true, addon.call("showPopup", alice, "notice", List.of("Welcome"), 100L));
        // Only setting, marker, navigation and party changes appear here; the menu, stats and
        // popup calls add none. setZoom is reported as the setting key map.zoom.
        assertEquals(List.of("SETTING party.size", "MARKER_PUT camp", "SETTING map.zoom", "NAVIGATION_STARTED hud-api:addon",
                "PARTY_CREATED " + TestServer.read(party, "id"), "PARTY_JOINED " + TestServer.read(party, "id")), events);
    }

    @Test
    void rejectsBadInputWrongThreadAndMissingAccess() throws Throwable {
        start();
        Location camp = alice.getLocation().add(5, 0, 5);
        // These calls reject, in order: an unknown setting key, an unknown menu name, an
        // unrecognised fifth putMarker argument, a marker id with a space, an unknown stat key,
        // and a popup with no lines and zero duration.
        assertThrows(IllegalArgumentException.class, () -> addon.call("setSetting", alice, "hud.foo", "on"));
        assertThrows(IllegalArgumentException.class, () -> addon.call("openMenu", alice, "shop"));
        assertThrows(IllegalArgumentException.class, () -> addon.call("putMarker", addon, alice, "camp", camp, "nope", "Camp"));
        assertThrows(IllegalArgumentException.class, () -> addon.call("putMarker", addon, alice, "two words", camp, "camp", "Camp"));
        assertThrows(IllegalArgumentException.class, () -> addon.call("stat", alice, "luck"));
        assertThrows(IllegalArgumentException.class, () -> addon.call("showPopup", alice, "notice", List.of(), 0L));
        // An unknown popup name returns false instead of throwing, unlike the malformed popup call
        // above.
        assertEquals(false, addon.call("showPopup", alice, "missing", List.of(), 20L));
        // Runs the call on a common-pool thread. The throwable is returned rather than thrown, so
        // the future completes normally and its result can be checked as IllegalStateException.
        CompletableFuture<Throwable> offThread = CompletableFuture.supplyAsync(() -> {
            try { addon.call("getSetting", alice, "hud.theme"); return null; } catch (Throwable t) { return t; }
        });
        assertInstanceOf(IllegalStateException.class, offThread.get());
        addon.call("createParty", bob, false);
        assertThrows(IllegalArgumentException.class, () -> addon.call("partyLimit", addon, bob, 3)); // not an admin
        Object party = addon.call("createParty", alice, false);
        // For Alice's party, 9 is refused and 2 accepted, and closing the limit brings capacity
        // back to 4.
        assertThrows(IllegalArgumentException.class, () -> addon.call("partyLimit", addon, alice, 9));
        AutoCloseable limit = (AutoCloseable) addon.call("partyLimit", addon, alice, 2);
        // A second limit while one is held fails with IllegalStateException instead of replacing
        // the first.
        assertThrows(IllegalStateException.class, () -> addon.call("partyLimit", addon, alice, 3));
        assertEquals(2, capacity(alice));
        limit.close();
        assertEquals(4, capacity(alice));
    }

    /**
     * orElseThrow fails the test if the player has no party.
     */
    int capacity(Player leader) throws Throwable {
        return (int) TestServer.read(((Optional<?>) addon.call("party", leader.getUniqueId())).orElseThrow(), "capacity");
    }

    @Test
    void ownerStopsOnlyItsSessionAndDisablingItReleasesWhatItAdded() throws Throwable {
        start();
        Location well = alice.getLocation().add(30, 0, -20);
        Object hud = server.getPluginManager().getPlugin("DalsalioHUD");
        // The returned route id is what questRoutes lists and what track takes.
        String route = (String) addon.call("putQuestRoute", addon, alice, "well", "Find the well", well, addon.constant("NavigationMode", "HUD"));
        assertEquals(List.of(route), ((List<?>) addon.call("questRoutes", alice)).stream().map(r -> TestServer.read(r, "id")).toList());
        assertEquals(true, addon.call("track", alice, route));
        assertEquals(false, addon.call("stop", hud, alice)); // another owner's session stays
        assertEquals(true, addon.call("stop", addon, alice));
        // Tracking again starts a new session, so the removal below can be shown to end it.
        addon.call("track", alice, route);
        assertEquals(true, addon.call("removeQuestRoute", addon, alice, "well"));
        assertEquals(Optional.empty(), addon.call("navigation", alice)); // the removed route's session ends with it
        // Before disabling, the addon owns a player navigation, a marker and a 7/10 stat provider.
        // Disabling must drop each one, so health falls back to 20/20.
        addon.call("go", addon, alice, addon.constant("TargetType", "PLAYER"), "Bob", addon.constant("NavigationMode", "HUD"));
        addon.call("putMarker", addon, alice, "well", well, "quest_active", "Well");
        addon.call("registerStats", addon, addon.provider(7, 10), ServicePriority.Normal);
        // Later calls still work, because the service instance is loaded from the HUD plug-in,
        // which stays enabled.
        server.getPluginManager().disablePlugin(addon);
        assertEquals(Optional.empty(), addon.call("navigation", alice));
        assertEquals(List.of(), addon.call("questRoutes", alice));
        assertEquals(false, addon.call("hasMarker", addon, alice, "well"));
        assertEquals("HudValue[current=20.0, maximum=20.0]", addon.call("stat", alice, "health").toString());
    }

    @Test
    void playerTypeNpcJoinsTheLeadersParty() throws Throwable {
        start();
        CraftPlayer guard = new CraftPlayer(server, "Guard", UUID.randomUUID(), alice.getLocation()); // as Citizens spawns one
        guard.getCraftWorld().addEntity(guard);
        // Guard is added to the world and tagged with NPC metadata before registration. The same
        // call with Bob, a connected player, is refused.
        guard.setMetadata("NPC", new FixedMetadataValue(addon, true));
        assertThrows(IllegalArgumentException.class, () -> addon.call("registerNpc", addon, bob)); // a connected player
        AutoCloseable registration = (AutoCloseable) addon.call("registerNpc", addon, guard);
        addon.call("createParty", alice, false);
        // The NPC joins after the leader, in the member order checked below.
        assertEquals(true, addon.call("joinNpc", addon, alice, guard.getUniqueId()));
        assertEquals(List.of(alice.getUniqueId(), guard.getUniqueId()),
                TestServer.read(((Optional<?>) addon.call("party", alice.getUniqueId())).orElseThrow(), "members"));
        Object member = addon.call("member", guard.getUniqueId());
        assertEquals(List.of("Guard", true, true), List.of(TestServer.read(member, "name"), TestServer.read(member, "online"), TestServer.read(member, "npc")));
        // An NPC member cannot be promoted.
        assertEquals(false, addon.call("promote", alice, guard.getUniqueId()));
        // Closing the registration takes the NPC out of the party, leaving only Alice.
        registration.close();
        assertEquals(List.of(alice.getUniqueId()), TestServer.read(((Optional<?>) addon.call("party", alice.getUniqueId())).orElseThrow(), "members"));
    }

    @Test
    void betonQuestHelpersStartAndCancelAConversation() throws Throwable {
        // A minimal package with one conversation, whose NPC line points to one player answer, is
        // written before the server starts so BetonQuest loads it as town>guide.
        Path town = Files.createDirectories(folder.resolve("plugins/BetonQuest/QuestPackages/town"));
        Files.writeString(town.resolve("package.yml"), "conversations:\n  guide:\n    quester: Guide\n    first: greet\n"
                + "    NPC_options:\n      greet:\n        text: Welcome to town\n        pointers: bye\n"
                + "    player_options:\n      bye:\n        text: Goodbye\n");
        start("BetonQuest");
        assertTrue(((Set<?>) addon.call("capabilities")).contains("betonquest"));
        // An unknown conversation id throws, while starting a second one for a player already
        // talking returns false.
        assertThrows(IllegalArgumentException.class, () -> addon.call("startConversation", alice, "town>nobody", alice.getLocation()));
        assertEquals(true, addon.call("startConversation", alice, "town>guide", alice.getLocation()));
        assertEquals(false, addon.call("startConversation", alice, "town>guide", alice.getLocation())); // one is running
        assertEquals(true, addon.call("cancelConversation", alice));
        assertEquals(false, addon.call("cancelConversation", alice));
        assertEquals(List.of(), addon.call("quests", alice));
    }
}
