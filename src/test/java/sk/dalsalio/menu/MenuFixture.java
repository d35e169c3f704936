package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.title;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** What the menu tests share: a server in a temporary folder, stopped after each test, and the title assertion. */
public abstract class MenuFixture {
    @TempDir
    protected Path folder;
    protected CraftServer server;

    @AfterEach
    protected void stop() {
        if (server != null) server.stop();
    }

    /** Alice's open window title starts with {@code start}. */
    protected void assertTitle(String start) {
        assertTitle("Alice", start);
    }

    protected void assertTitle(String player, String start) {
        assertTrue(title(server, player).startsWith(start), title(server, player));
    }
}
