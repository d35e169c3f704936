/*
 * Walks an op through the admin GUI by clicking slots and typing chat input. The steps cover
 * finding Bob, viewing his inventory read only, HUD controls, permission checks and grants,
 * teleporting, default permissions and reload. It checks window titles and then the saved
 * access.yml and data.yml. folder, server and assertTitle come from MenuFixture, and each click
 * depends on the screen the one before it left open.
 */
package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;
import static sk.dalsalio.menu.Menus.title;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J22: the admin GUI (find players, permissions, inventory snapshot, teleport, HUD controls, defaults, reload). */
class AdminMenuTest extends MenuFixture {
    @Test
    void adminFindsAPlayerAndManagesAccessInventoryPositionAndHud() throws Exception {
        server = TestServer.start(folder);
        // Bob gets bread and is moved to x 100 so the inventory view and the teleport have
        // something to check.
        run(server, "join Alice op", "join Bob", "give Bob bread 5", "tp Bob 100 65 100", "Alice: /enohud",
                "click Alice 77", "click Alice 28");
        assertTitle("ADMIN PLAYERS Find player Alice Bob");
        run(server, "click Alice 28");
        // A name that fails the check and a name that never joined are both refused before "Bob"
        // opens his page.
        assertTrue(run(server, "Alice: bad name!").contains("Enter a player name (1-16 letters"));
        assertTrue(run(server, "Alice: Carol").contains("This player has not joined this server."));
        run(server, "Alice: Bob");
        assertTitle("BOB Permiss.. View inventory Teleport to Bring here Stop GPS HUD controls");

        // The snapshot shows bread in slot 0, while Bob still holds it, so viewing does not move
        // anything.
        run(server, "click Alice 14", "click Alice 0");
        assertEquals("Bob — inventory (read only)", title(server, "Alice"));
        assertFalse(server.client("Alice").windowItems().get(0).isEmpty());
        assertFalse(server.client("Bob").inventoryItems().get(36).isEmpty());
        // Clicking slot 28 in the HUD controls turns Bob's player display off, which is the "hud:
        // false" checked in data.yml at the end.
        run(server, "close Alice", "tick 2", "click Alice 59", "click Alice 28");
        assertTitle("PLAYER HUD CONTROLS Player.. OFF Party HUD ON");

        // An unknown permission is refused. minimap.use is granted, so Bob is allowed. Clicking 32
        // before trade.use leaves Bob denied.
        run(server, "click Alice 82", "click Alice 10", "click Alice 28");
        assertTrue(run(server, "Alice: dalsalio.nonsense").contains("Unknown Dalsalio HUD permission."));
        assertTrue(run(server, "Alice: dalsalio.minimap.use").contains("Effective access for Bob: allowed."));
        assertTrue(run(server, "click Alice 32", "Alice: dalsalio.trade.use").contains("Effective access for Bob: denied."));
        run(server, "click Alice 59", "click Alice 85");
        assertTitle("HUD PERMISSIONS 2/7");
        // Slot 37 teleports Alice to Bob, so her block x becomes 100.
        run(server, "click Alice 82", "click Alice 82", "click Alice 37");
        assertEquals(100, server.player("Alice").getLocation().getBlockX());

        // This adds markers.public to the server-wide default grants rather than to Bob.
        run(server, "Alice: /enohud", "click Alice 77", "click Alice 32", "click Alice 37", "Alice: dalsalio.minimap.markers.public");
        assertTitle("DEFAULT PERMISSIONS");
        // Reload rereads access.yml. The file then holds Bob's single grant and the new default.
        assertTrue(run(server, "click Alice 82", "click Alice 57").contains("DalsalioHUD: access.yml reloaded."));
        var access = YamlConfiguration.loadConfiguration(folder.resolve("plugins/DalsalioHUD/access.yml").toFile());
        String bob = server.player("Bob").getUniqueId().toString();
        assertEquals("[dalsalio.minimap.use]", access.getStringList("players." + bob + ".grant").toString());
        assertTrue(access.getStringList("defaults.grant").contains("dalsalio.minimap.markers.public"));
        assertTrue(Files.readString(folder.resolve("plugins/DalsalioHUD/data.yml")).contains("hud: false"));
    }

    @Test
    void hudControlsShowTheConfiguredDialogueDefault() throws Exception {
        // With default-visible false in config.yml and BetonQuest loaded, the NPC row in the HUD
        // controls starts OFF.
        Files.writeString(Files.createDirectories(folder.resolve("plugins/DalsalioHUD")).resolve("config.yml"),
                "conversations:\n  default-visible: false\n");
        server = TestServer.start(folder, "BetonQuest");
        run(server, "join Alice op", "join Bob", "Alice: /enohud", "click Alice 77", "click Alice 28", "click Alice 28", "Alice: Bob",
                "click Alice 59");
        assertTitle("PLAYER HUD CONTROLS Player.. ON Party HUD ON Effect.. ON Quest log ON NPC.. OFF");
    }
}
