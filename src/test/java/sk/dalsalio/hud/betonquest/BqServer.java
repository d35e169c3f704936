package sk.dalsalio.hud.betonquest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

import sk.dalsalio.TestServer;

/** Starts the server with BetonQuest and Citizens, the test quest package "demo" and the NPC #0 "Guard" at 5 65 5. */
final class BqServer {
    private BqServer() {
    }

    /** With {@code pack}, the players load the generated resource pack (served on a free port) before the test acts. */
    static CraftServer start(Path folder, boolean pack, String... players) throws IOException {
        return start(folder, pack, List.of(), players);
    }

    /** As {@link #start(Path, boolean, String...)}, with more plug-ins (stand-in names) beside BetonQuest and Citizens. */
    static CraftServer start(Path folder, boolean pack, List<String> plugins, String... players) throws IOException {
        // Files.copy refuses an existing target, so start runs once per folder. A missing resource
        // makes the stream null and the copy fail.
        copy("quests/demo/package.yml", folder.resolve("plugins/BetonQuest/QuestPackages/demo/package.yml"));
        copy("quests/gps/betonquest.yml", folder.resolve("plugins/DalsalioHUD/gps/configs/betonquest.yml"));
        copy("quests/gps/quest-markers.yml", folder.resolve("plugins/DalsalioHUD/gps/configs/quest-markers.yml"));
        CraftServer server = TestServer.startWithPackHost(folder, "", Stream.concat(Stream.of("BetonQuest", "Citizens"), plugins.stream())
                .toArray(String[]::new));
        // Created after start, because the npc command needs Citizens enabled.
        server.console("npc create Guard 5 65 5");
        for (String player : players) server.console("join " + player + " op");
        for (String player : pack ? players : new String[0]) TestServer.loadPack(server, player);
        // Three ticks let joins, pack loading and the NPC settle before the caller acts.
        server.console("tick 3");
        return server;
    }

    /** The printable text of the player's boss bars (the HUD, dialogue window and quest log); two patterns, as one with an alternation overflows the stack on long bars. */
    static String hud(CraftServer server, String player) {
        return String.join("\n", server.client(player).bossBars()).replaceAll("\\\\u[0-9A-F]{4}", " ").replaceAll("\\s+", " ");
    }

    private static void copy(String resource, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream in = BqServer.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, target);
        }
    }
}
