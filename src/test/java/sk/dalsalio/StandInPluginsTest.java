package sk.dalsalio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DalsalioHUD with the stand-in plug-ins named on the start: BetonQuest, PlaceholderAPI, Vault. */
class StandInPluginsTest {
    @TempDir
    Path folder;

    @Test
    void placeholdersMoneyAndBetonQuestActionsReachTheHud() throws Exception {
        Path pack = folder.resolve("plugins/BetonQuest/QuestPackages/demo/package.yml");
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, """
                actions:
                  hide_log: enohud set hud.quest-log false
                conditions:
                  log_hidden: enohud setting hud.quest-log false
                """);
        CraftServer server = TestServer.start(folder, "BetonQuest", "PlaceholderAPI", "Vault");
        try {
            String out = TestServer.run(server, "join Alice", "papi parse Alice %dalsalio_party_size%",
                    "eco give Alice 100", "eco show Alice", "bq condition Alice demo>log_hidden",
                    "bq action Alice demo>hide_log", "bq condition Alice demo>log_hidden");
            assertTrue(out.matches("(?s).*\\n\\d+\\n.*"), out);
            assertTrue(out.contains("Alice has 100.00\nAlice has 100.00"), out);
            assertTrue(out.contains("Condition demo>log_hidden for Alice: false\nRan action demo>hide_log for Alice\n"
                    + "Condition demo>log_hidden for Alice: true"), out);
        } finally {
            server.stop();
        }
    }
}
