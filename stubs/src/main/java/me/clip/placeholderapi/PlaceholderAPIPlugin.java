// Stand-in for the PlaceholderAPI plug-in (me.clip.placeholderapi), written from DalsalioHUD's calls.
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: keeps the expansion registry of {@link PlaceholderAPI}; {@code papi list|parse <player> <text>}. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getCommand("placeholderapi").setExecutor((sender, command, label, args) -> {
            if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
                sender.sendMessage("Expansions: " + String.join(", ", PlaceholderAPI.identifiers()));
                return true;
            }
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
            // The player is found only by exact online name, unlike PlaceholderAPI, whose parse
            // command also accepts me for the sender.
            Player player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                sender.sendMessage("Player " + args[1] + " is not online");
                return true;
            }
            sender.sendMessage(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
            return true;
        });
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.clear();
    }
}
