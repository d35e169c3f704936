/*
 * Runs the server with BetonQuest, which adds a Quests card at slot 59 of the root menu. Alice
 * changes her quest preferences there, and the test reads them back from data.yml. A GPS target
 * started by console command makes the Quests page offer Stop tracking. Bob, once made operator,
 * opens the admin player HUD controls, and the test ends on Alice's player page.
 */
package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;
import static sk.dalsalio.menu.Menus.title;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J21: the quests menu (with BetonQuest), its preferences as the admin view reads them, stop tracking, player page. */
class QuestsMenuTest extends MenuFixture {
    @Test
    void questSettingsAreStoredAndTrackingStops() throws Exception {
        server = TestServer.start(folder, "BetonQuest");
        run(server, "join Alice", "join Bob", "Alice: /enohud");
        // Alice is not an operator, and the root title lists QUESTS between TRADING and
        // CUSTOMIZATION.
        assertTrue(title(server, "Alice").contains("TRADING QUESTS CUSTOMIZATION"), title(server, "Alice"));
        run(server, "click Alice 59");
        assertTitle("Alice", "QUESTS Accepted quests Quest log ON Quest l.. 100% NPC.. ON Quest.. ON Back");
        run(server, "click Alice 14", "click Alice 37", "click Alice 59");
        assertTitle("Alice", "QUEST LOG SIZE 50% 75% 100% 125% SELECTED");
        run(server, "click Alice 82", "click Alice 41", "click Alice 57");
        assertTitle("Alice", "QUESTS Accepted quests Quest log OFF Quest l.. 125% NPC.. OFF Quest.. OFF Back");
        String data = Files.readString(folder.resolve("plugins/DalsalioHUD/data.yml"));
        // Each preference set in the menu must appear as its own line in the stored data.
        for (String line : new String[] {"quest-log: false", "quest-log-size: 125", "conversations: false",
                "betonquest-markers: false"})
            assertTrue(data.contains(line), data);
        run(server, "click Alice 10");
        assertTitle("Alice", "ACCEPTED QUESTS");

        run(server, "enohud gpsapi start Alice loc 100 65 100", "Alice: /enohud", "click Alice 59");
        // While a GPS target runs, the last card of the Quests page is Stop tracking in place of
        // Back.
        assertTitle("Alice", "QUESTS Accepted quests Quest log OFF Quest l.. 125% NPC.. OFF Quest.. OFF Stop tracking");
        assertTrue(run(server, "click Alice 59").contains("GPS stopped."));
        assertFalse(title(server, "Alice").contains("Stop tracking"), title(server, "Alice"));

        run(server, "op Bob", "Bob: /enohud", "click Bob 77", "click Bob 28", "click Bob 32", "click Bob 59");
        assertTitle("Bob", "PLAYER HUD CONTROLS Player.. ON Party HUD ON Effect.. ON Quest log OFF");
        // A second path through the admin pages reaches the same view, now showing Quest log ON,
        // so the two paths read different stored values.
        run(server, "click Bob 82", "click Bob 82", "click Bob 57", "click Bob 59");
        assertTitle("Bob", "PLAYER HUD CONTROLS Player.. ON Party HUD ON Effect.. ON Quest log ON");

        run(server, "Alice: /enohud", "click Alice 27");
        assertTitle("Alice", "PLAYER Alice HP 20/20 Back");
        // The player page holds an item at slot 40.
        assertFalse(server.client("Alice").windowItems().get(40).isEmpty());
    }
}
