/*
 * Manages saved places by editing configs/poi.yml under the plugin's data folder. Each call checks
 * the admin permission through HudAccess, loads the file fresh, and dispatches on the first
 * argument, with list as the default. Add and remove change only the poi.points section, then save
 * the file and call reloadPlaces; reload calls reloadPlaces without saving. Validation failures
 * are thrown as IllegalArgumentException and, like any other exception in the block, sent back to
 * the sender after a "Places: " prefix.
 */
package sk.dalsalio.gps.command;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.hud.access.HudAccess;

/**
 * Static helper with a private constructor, so it is never instantiated.
 */
public final class PlacesCommand {
    private PlacesCommand() {
    }

    public static boolean execute(DalsalioGpsPlugin plugin, CommandSender sender, String[] args) {
        if (!HudAccess.has(sender, "dalsalio.gps.admin")) {
            sender.sendMessage("You do not have permission to manage Places.");
            return true;
        }
        try {
            File file = new File(plugin.getDataFolder(), "configs/poi.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            String action = args.length == 0 ? "list" : args[0].toLowerCase(java.util.Locale.ROOT);
            if (action.equals("reload")) {
                plugin.reloadPlaces();
                sender.sendMessage("Places reloaded.");
                return true;
            }
            if (action.equals("list")) {
                ConfigurationSection points = config.getConfigurationSection("poi.points");
                // Only top-level place IDs are listed; a missing section prints "none", but an
                // empty one prints nothing after the prefix.
                sender.sendMessage("Places: " + (points == null ? "none" : String.join(", ", points.getKeys(false))));
                return true;
            }
            // Any action other than reload or list needs a valid ID first, so an unknown action
            // without an ID gets the ID message, not the usage message.
            if (args.length < 2 || !args[1].matches("[A-Za-z0-9_-]{1,64}")) {
                throw new IllegalArgumentException("Use a place ID with 1-64 letters, digits, _ or -.");
            }
            // IDs are lower-cased, so "Spawn" and "spawn" share one path.
            String id = args[1].toLowerCase(java.util.Locale.ROOT);
            String path = "poi.points." + id;
            if (action.equals("remove")) {
                if (!config.isConfigurationSection(path)) {
                    throw new IllegalArgumentException("Place not found.");
                }
                config.set(path, null);
            } else if (action.equals("add")) {
                // contains is true for any value at the path, while remove accepts only a
                // configuration section.
                if (config.contains(path)) {
                    throw new IllegalArgumentException("That place ID already exists. Remove it first or use another ID.");
                }
                Location location;
                int nameStart = 2;
                // Coordinates are used only when there are at least six arguments and args[2]
                // names a loaded world. Example: "add spawn world 0 64 0" stores those
                // coordinates, while a player's "add spawn Town Hall" stores the player's own
                // position with the display name "Town Hall". Bad numbers throw
                // NumberFormatException, which the catch reports.
                if (args.length >= 6 && Bukkit.getWorld(args[2]) != null) {
                    location = new Location(Bukkit.getWorld(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]), Double.parseDouble(args[5]));
                    nameStart = 6;
                } else if (sender instanceof Player player) {
                    location = player.getLocation();
                } else {
                    throw new IllegalArgumentException("Console: /enohud gps place add <id> <world> <x> <y> <z> [display name]");
                }
                // Rejects NaN and infinite values, which parseDouble accepts. X and Z must have an
                // absolute value below 30,000,000, and Y must lie from the world's minimum height
                // up to, but not including, its maximum.
                if (!Double.isFinite(location.getX()) || !Double.isFinite(location.getY()) || !Double.isFinite(location.getZ())
                        || Math.abs(location.getX()) >= 30_000_000 || Math.abs(location.getZ()) >= 30_000_000
                        || location.getY() < location.getWorld().getMinHeight() || location.getY() >= location.getWorld().getMaxHeight()) {
                    throw new IllegalArgumentException("Location is outside world bounds.");
                }
                // Remaining arguments are joined with spaces; with none, the ID is used as the
                // display name.
                String display = args.length > nameStart ? String.join(" ", java.util.Arrays.copyOfRange(args, nameStart, args.length)) : id;
                if (display.length() > 64) {
                    throw new IllegalArgumentException("Display name must be at most 64 characters.");
                }
                config.set(path + ".display_name", display);
                config.set(path + ".world", location.getWorld().getName());
                config.set(path + ".x", location.getX());
                config.set(path + ".y", location.getY());
                config.set(path + ".z", location.getZ());
            } else {
                throw new IllegalArgumentException("Use /enohud gps place <add|remove|list|reload>.");
            }
            // Only add and remove reach this point; a failed save is reported through the catch.
            config.save(file);
            plugin.reloadPlaces();
            sender.sendMessage("Place " + id + (action.equals("add") ? " added for all players." : " removed."));
        } catch (Exception e) {
            sender.sendMessage("Places: " + e.getMessage());
        }
        return true;
    }
}
