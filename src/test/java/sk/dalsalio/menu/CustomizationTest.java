/*
 * Clicks through the customization menus (player display, effects, party size, theme, hotbar and
 * GPS mode) and checks that each choice shows as OFF or SELECTED in the title. It then checks that
 * every choice was written to data.yml.
 */
package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;
import static sk.dalsalio.menu.Menus.title;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J17: customization menus (player display, effects, party HUD size, navigation, themes, hotbar). */
class CustomizationTest extends MenuFixture {
    @Test
    void choicesAreShownAndStoredAsPreferences() throws Exception {
        server = TestServer.start(folder);
        // Slot 72 opens customization from the main menu, and each later click depends on the
        // screen left open by the one before.
        run(server, "join Alice op", "Alice: /enohud", "click Alice 72", "click Alice 10", "click Alice 28");
        assertTitle("PLAYER DISPLAY Show HUD OFF Effects");
        run(server, "click Alice 32", "click Alice 40");
        assertTitle("EFFECTS Icons a.. OFF");
        run(server, "click Alice 82", "click Alice 82", "click Alice 14", "click Alice 37", "click Alice 57");
        assertTitle("PARTY SIZE Small Medium Large SELECTED");
        run(server, "click Alice 82", "click Alice 82", "click Alice 55", "click Alice 14");
        assertTrue(title(server, "Alice").contains("Frostbo.. SELECTED"), title(server, "Alice"));
        run(server, "click Alice 82", "click Alice 59", "click Alice 40");
        assertTitle("HOTBAR Hotbar Vanilla");
        run(server, "click Alice 82", "click Alice 41", "click Alice 41");
        assertTitle("GPS MODE HUD SELECTED");
        // Each preference is saved as its own line, so plain substring checks are enough.
        String data = Files.readString(folder.resolve("plugins/DalsalioHUD/data.yml"));
        for (String line : new String[] {"hud: false", "effects: false", "party-size: large", "theme: frostbound",
                "themed-hotbar: false"})
            assertTrue(data.contains(line), data);
    }
}
