/*
 * Handles the waystone subcommand. It finds the named online player and matches the place argument
 * against the GPS integration's known keys, ignoring case. It resolves that place for the player
 * and teleports them there asynchronously, reporting each outcome to the sender. Every path
 * returns true.
 */
package sk.dalsalio.hud.travel;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.hud.DalsalioHUD;

/** Takes a player to one of the GPS places, as a waystone would: {@code /gpsapi waystone <player> <place>}. */
public class WaystoneTravel {
    private final DalsalioHUD plugin;

    public WaystoneTravel(DalsalioHUD plugin) {
        this.plugin = plugin;
    }

    public boolean command(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("Usage: /gpsapi waystone <player> <place>");
            return true;
        }
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage("Player not found: " + args[1]);
            return true;
        }
        IntegrationManager places = plugin.gps().navigation().integrations();
        // An argument that matches no known key is kept as typed, so resolvePoi still gets a
        // chance and the unknown-place message follows only if it finds nothing.
        String key = places.getAvailablePoiKeys().stream().filter(args[2]::equalsIgnoreCase).findFirst().orElse(args[2]);
        Location location = places.resolvePoi(player, key).map(place -> place.resolve(player)).orElse(null);
        if (location == null) {
            sender.sendMessage("Unknown or unavailable waystone: " + args[2]);
            return true;
        }
        // The clone leaves the resolved place untouched while the player's own yaw and pitch are
        // copied in, so travel changes position but not facing.
        Location destination = location.clone();
        destination.setYaw(player.getLocation().getYaw());
        destination.setPitch(player.getLocation().getPitch());
        String name = places.getPoiDisplayName(key);
        // The reply is sent once the teleport future completes; false means the teleport did not
        // happen.
        player.teleportAsync(destination).thenAccept(travelled -> sender.sendMessage(travelled
                ? "Sent " + player.getName() + " to " + name + "."
                : "Travel to " + name + " was refused for " + player.getName() + "."));
        return true;
    }
}
