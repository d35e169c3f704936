/*
 * Boots a test server in a temporary folder with its log captured as UTF-8 text, then stops it. It
 * checks the log for each module's enable message, the version banner and the party module's
 * disable message, and fails on any text containing "Exception". It also expects the default
 * config.yml to have been written.
 */
package sk.dalsalio.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

class StartTest {
    @TempDir
    Path folder;

    @Test
    void enablesTheModulesAndDisablesCleanly() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        CraftServer server = TestServer.start(folder, new PrintStream(log, true, StandardCharsets.UTF_8));
        // Stopping before the log is read puts the disable messages in the captured text.
        server.stop();
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Party module enabled."), text);
        assertTrue(text.contains("Minimap module enabled."), text);
        assertTrue(text.contains("GPS module enabled."), text);
        assertTrue(text.contains("Dalsalio HUD 1.0.0"), text);
        assertTrue(text.contains("Party module disabled."), text);
        assertFalse(text.contains("Exception"), text);
        assertTrue(Files.isRegularFile(folder.resolve("plugins/DalsalioHUD/config.yml")));
    }
}
