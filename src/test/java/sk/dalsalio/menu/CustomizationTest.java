package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;
import static sk.dalsalio.menu.Menus.title;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J17: customization menus (player display, effects, party HUD size, navigation, themes, hotbar). */
class CustomizationTest {
    @TempDir
    Path folder;
    CraftServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void choicesAreShownAndStoredAsPreferences() throws Exception {
        server = TestServer.start(folder);
        run(server, "join Alice op", "Alice: /enohud", "click Alice 72", "click Alice 10", "click Alice 28");
        assertTrue(title(server, "Alice").startsWith("PLAYER DISPLAY Show HUD OFF Effects"), title(server, "Alice"));
        run(server, "click Alice 32", "click Alice 40");
        assertTrue(title(server, "Alice").startsWith("EFFECTS Icons a.. OFF"), title(server, "Alice"));
        run(server, "click Alice 82", "click Alice 82", "click Alice 14", "click Alice 37", "click Alice 57");
        assertTrue(title(server, "Alice").startsWith("PARTY SIZE Small Medium Large SELECTED"), title(server, "Alice"));
        run(server, "click Alice 82", "click Alice 82", "click Alice 55", "click Alice 14");
        assertTrue(title(server, "Alice").contains("Frostbo.. SELECTED"), title(server, "Alice"));
        run(server, "click Alice 82", "click Alice 59", "click Alice 40");
        assertTrue(title(server, "Alice").startsWith("HOTBAR Hotbar Vanilla"), title(server, "Alice"));
        run(server, "click Alice 82", "click Alice 41", "click Alice 41");
        assertTrue(title(server, "Alice").startsWith("GPS MODE HUD SELECTED"), title(server, "Alice"));
        String data = Files.readString(folder.resolve("plugins/DalsalioHUD/data.yml"));
        for (String line : new String[] {"hud: false", "effects: false", "party-size: large", "theme: frostbound",
                "themed-hotbar: false"})
            assertTrue(data.contains(line), data);
    }
}
