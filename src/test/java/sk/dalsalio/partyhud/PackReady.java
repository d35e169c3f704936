package sk.dalsalio.partyhud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

import sk.dalsalio.TestServer;

/** Starts the server with the pack hosted on a free port of 127.0.0.1; joined players load it, as the pack guard holds them until then. */
public final class PackReady {
    private PackReady() {
    }

    /**
     * A null partyConfig leaves config.yml unwritten. All players join before any of them loads
     * the pack, so the pack guard holds each one until that player's own load.
     */
    public static CraftServer start(Path folder, String partyConfig, String[] plugins, String... players) throws IOException {
        Path data = Files.createDirectories(folder.resolve("plugins/DalsalioHUD/party"));
        if (partyConfig != null) Files.writeString(data.resolve("config.yml"), partyConfig);
        CraftServer server = TestServer.startWithPackHost(folder, "trading:\n  request-cooldown-seconds: 1\n", plugins);
        for (String player : players) server.console("join " + player);
        for (String player : players) TestServer.loadPack(server, player);
        return server;
    }
}
