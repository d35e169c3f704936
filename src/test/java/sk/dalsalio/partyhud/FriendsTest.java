/*
 * Drives the friend commands through the test server and checks the messages sent and the stored
 * friend lists, first in the default YAML file and then in SQLite. The first test loads
 * friends.yml after the accepts and a rejoin. It then removes Bob and loads the file again after
 * stop to see that the removal was kept. The second test writes a party config choosing SQLITE and
 * queries friends.db directly once the server has stopped.
 */
package sk.dalsalio.partyhud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

class FriendsTest {
    @TempDir
    Path folder;

    @Test
    void requestsPresenceAndRemovalStoredInYaml() throws Exception {
        CraftServer server = TestServer.start(folder);
        // Zed never joins, so that request gets the online-only reply. Carol denies and then tries
        // to accept, which finds no request left. Bob quits and rejoins so Alice gets both
        // presence notices.
        String out = TestServer.run(server, "join Alice", "join Bob", "join Carol",
                "Alice: /enohud party friend add Bob", "Alice: /enohud party friend add Carol",
                "Alice: /enohud party friend add Zed", "Bob: /enohud party friend accept Alice",
                "Carol: /enohud party friend deny Alice", "Carol: /enohud party friend accept Alice",
                "quit Bob", "join Bob", "wait 2.5");
        String bob = server.offlineId("Bob").toString(), alice = server.offlineId("Alice").toString();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                folder.resolve("plugins/DalsalioHUD/party/friends.yml").toFile());
        // Nobody is no friend, giving "Friend not found."; Bob's new request to Alice gives
        // "Friend request sent to Alice."
        out += TestServer.run(server, "Alice: /enohud party friend remove Bob", "Alice: /enohud party friend removeconfirm Bob",
                "Bob: /enohud party friend add Alice", "Alice: /enohud party friend removeconfirm Nobody");
        server.stop();
        for (String line : List.of("(to Bob) [Party] Friend request from Alice [ACCEPT] [DENY]",
                "(to Alice) Player must be online for this quick command.", "(to Alice) Bob accepted your friend request.",
                "(to Alice) Carol declined your friend request.", "(to Carol) No valid friend request.",
                "(to Alice) [FRIENDS] Bob left the server.", "(to Alice) [FRIENDS] Bob joined the server.",
                "(to Alice) Friend removed.", "(to Alice) Friend not found.", "(to Bob) Friend request sent to Alice.")) {
            // Each line is checked separately, and a failure prints the whole output.
            assertTrue(out.contains(line), line + "\n" + out);
        }
        // Both directions are stored: each UUID string keys a list that holds the other's. Carol
        // is absent because her accept came after her deny.
        assertEquals(List.of(bob), saved.getStringList(alice));
        assertEquals(List.of(alice), saved.getStringList(bob));
        // An empty list also results if Alice's key is gone, since getStringList gives an empty
        // list for a missing path.
        assertTrue(YamlConfiguration.loadConfiguration(folder.resolve("plugins/DalsalioHUD/party/friends.yml").toFile())
                .getStringList(alice).isEmpty());
    }

    @Test
    void sqliteStorageKeepsFriendsInFriendsDb() throws Exception {
        Files.createDirectories(folder.resolve("plugins/DalsalioHUD/party"));
        Files.writeString(folder.resolve("plugins/DalsalioHUD/party/config.yml"), "friends:\n  storage: SQLITE\n");
        CraftServer server = TestServer.start(folder);
        TestServer.run(server, "join Alice", "join Bob", "Alice: /enohud party friend add Bob",
                "Bob: /enohud party friend accept Alice");
        server.stop();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/DalsalioHUD/party/friends.db"));
             ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*) FROM friends WHERE user_uuid = '"
                     + server.offlineId("Alice") + "' AND friend_uuid = '" + server.offlineId("Bob") + "'")) {
            assertEquals(1, rows.getInt(1));
        }
        // With SQLITE chosen, no YAML friends file is written.
        assertTrue(Files.notExists(folder.resolve("plugins/DalsalioHUD/party/friends.yml")));
    }
}
