// Stand-in for the Paper server (its entry point), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

/**
 * Starts the stand-in server: {@code java -jar stand-in-server.jar [--dir <server folder>] <plug-in jar or dir>...},
 * where a plug-in may also be the bare name of a stand-in plug-in built into the server (BetonQuest, Citizens, …),
 * then reads console lines from standard input until "stop" or the end of input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path folder = Path.of("run");
        List<Path> plugins = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) {
                folder = Path.of(args[++i]);
            } else if (args[i].equals("--help") || args[i].equals("-h")) {
                System.out.println("usage: java -jar stand-in-server.jar [--dir <server folder>] <plug-in jar or dir>..."
                        + "\n  built-in stand-in plug-ins by name: BetonQuest PlaceholderAPI Citizens Sentinel Vault MythicMobs"
                        + " ModelEngine MythicDungeons");
                return;
            } else {
                plugins.add(Path.of(args[i]));
            }
        }
        CraftServer server = CraftServer.start(folder, plugins);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
