package sk.dalsalio.partyhud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

import sk.dalsalio.TestServer;

/** Starts the server with the pack hosted on 127.0.0.1; joined players load it, as the pack guard holds them until then. */
public final class PackReady {
    private PackReady() {
    }

    public static CraftServer start(Path folder, String partyConfig, String[] plugins, String... players) throws IOException {
        Path data = Files.createDirectories(folder.resolve("plugins/DalsalioHUD/party"));
        Files.writeString(data.resolveSibling("config.yml"),
                "resource-pack:\n  local:\n    enabled: true\n    base-url: http://127.0.0.1:25599\n"
                + "trading:\n  request-cooldown-seconds: 1\n");
        if (partyConfig != null) Files.writeString(data.resolve("config.yml"), partyConfig);
        CraftServer server = TestServer.start(folder, plugins);
        for (String player : players) server.console("join " + player);
        long end = System.currentTimeMillis() + 180_000;
        for (String player : players) {
            while (server.client(player).resourcePack() == null && System.currentTimeMillis() < end) {
                server.console("wait 0.5");
            }
            server.console("pack " + player + " successfully_loaded");
        }
        return server;
    }
}
