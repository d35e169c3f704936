/*
 * Routes subcommands of one command to other plugin parts and menus and offers tab completion for
 * them. The trade, access, gps place and gpsapi subcommands are handed on first for any sender;
 * other console input goes to the HUD command, while players get the main menu with no arguments
 * or a named menu or action.
 */
package sk.dalsalio.hud.menu;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.command.PlacesCommand;
import sk.dalsalio.hud.DalsalioHUD;

public final class EnohudCommand implements CommandExecutor, TabCompleter {
    private final DalsalioHUD plugin;

    public EnohudCommand(DalsalioHUD plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // These four branches come before the Player check so non-player senders can use them, and
        // their return value is passed back unchanged.
        if (args.length > 0 && args[0].equalsIgnoreCase("trade")) {
            if (plugin.trades() == null) {
                sender.sendMessage("Trading is unavailable. Check the server log.");
                return true;
            }
            return plugin.trades().command(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("access")) {
            return plugin.access().command(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        // Checked before the switch so that "gps place" is not taken as the plain gps menu.
        if (args.length >= 2 && args[0].equalsIgnoreCase("gps") && args[1].equalsIgnoreCase("place")) {
            return PlacesCommand.execute(plugin.gps(), sender, Arrays.copyOfRange(args, 2, args.length));
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("gpsapi")) {
            return plugin.gps().apiCommand().onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
        }
        if (!(sender instanceof Player player)) {
            // A leading "hud" is stripped, so "hud x" and "x" reach the HUD command the same way.
            return plugin.hudCommand().onCommand(sender, command, label, args.length > 0 && args[0].equalsIgnoreCase("hud") ? Arrays.copyOfRange(args, 1, args.length) : args);
        }
        if (args.length == 0) {
            plugin.menu().open(player);
            return true;
        }

        // Joins the remaining arguments with spaces, and stays empty when only the subcommand was
        // given.
        String raw = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "party" -> {
                if (raw.isBlank()) plugin.menu().party(player);
                else plugin.partyCommand(player, raw);
            }
            case "map" -> plugin.mapCommand(player, raw);
            case "hud" -> {
                if (raw.isBlank()) plugin.menu().hud(player);
                else plugin.hudCommand().onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
            }
            case "markers" -> plugin.menu().markers(player);
            case "gps" -> {
                // Only the exact word "stop" (ignoring case) ends navigation, with reason
                // "manual"; anything else opens the GPS menu.
                if (raw.equalsIgnoreCase("stop")) plugin.gps().navigation().stopNavigation(player, "manual");
                else plugin.menu().gps(player);
            }
            case "friends" -> plugin.menu().friends(player);
            case "effects" -> plugin.menu().effects(player);
            // Unknown subcommands go to the HUD command with every argument, the subcommand
            // included.
            default -> plugin.hudCommand().onCommand(sender, command, label, args);
        }
        // Player branches always report success, so the command's usage text is never shown for
        // them.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Filters by prefix against the lower-cased first argument, so "Ma" suggests "map" and
            // "markers".
            return List.of("hud", "map", "party", "trade", "effects", "friends", "markers", "gps", "gpsapi").stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args[0].equalsIgnoreCase("trade") && plugin.trades() != null) {
            return plugin.trades().complete(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        if (args[0].equalsIgnoreCase("party")) {
            return plugin.party().command().onTabComplete(sender, command, "enohud party", Arrays.copyOfRange(args, 1, args.length));
        }
        if (args[0].equalsIgnoreCase("hud")) {
            return plugin.hudCommand().onTabComplete(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
        }
        return List.of();
    }
}
