package sk.dalsalio.gps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

import sk.dalsalio.TestServer;

/** Starts DalsalioHUD for the GPS tests, its pack host on a free port (other servers may run beside this one). */
final class GpsServer {
    /**
     * Only static helpers live here.
     */
    private GpsServer() {
    }

    /** With the pack hosted here, as the graphical menus need it (the pack build then runs until the stop). */
    static CraftServer start(Path folder, String... others) throws IOException {
        // The config is written before start-up, since DalsalioHUD reads it on enable.
        Files.writeString(Files.createDirectories(folder.resolve("plugins/DalsalioHUD")).resolve("config.yml"),
                TestServer.localPackHost());
        return TestServer.start(folder, others);
    }

    /** Without menus: no pack is generated, one would come from a fixed URL. */
    static CraftServer startPlain(Path folder, String... others) throws IOException {
        // Pack generation is off, so no build runs while the server is up.
        Files.writeString(Files.createDirectories(folder.resolve("plugins/DalsalioHUD")).resolve("config.yml"),
                "generated-resource-packs:\n  enabled: false\nresource-pack:\n  url: http://127.0.0.1:9/pack.zip\n");
        return TestServer.start(folder, others);
    }

    /** Clicks the menu slots one after another (each click acts on the next tick); returns what was printed. */
    static String click(CraftServer server, String player, int... slots) {
        StringBuilder out = new StringBuilder();
        // Each click is followed by a tick, and both commands' output is kept.
        for (int slot : slots) out.append(server.console("click " + player + " " + slot)).append(server.console("tick"));
        return out.toString();
    }
}
