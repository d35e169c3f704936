/*
 * Publishes a PlaceholderAPI expansion for a single coordinate axis that is fixed at construction.
 * Any request returns that axis of the online player's block position, and the params string is
 * not read. A null or offline player gets an empty string.
 */
package sk.dalsalio.minimap.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.minimap.DalsalioMinimap;

public final class CoordDashExpansion extends PlaceholderExpansion {

    private final DalsalioMinimap plugin;
    private final Axis axis;
    private final String identifier;

    public CoordDashExpansion(DalsalioMinimap plugin, Axis axis) {
        this.plugin = plugin;
        this.axis = axis;
        // Axis.Y gives the identifier "coord-y", so each axis answers under its own expansion
        // name.
        this.identifier = "coord-" + axis.name().toLowerCase();
    }

    @Override
    public @NotNull String getIdentifier() {
        return identifier;
    }

    @Override
    public @NotNull String getAuthor() {
        return "Dalsalio";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering the expansion when PlaceholderAPI
        // reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        if (offlinePlayer == null) return "";
        Player player = offlinePlayer.getPlayer();
        if (player == null) return "";
        Location location = player.getLocation();
        // The switch lists every Axis constant, so it needs no default branch. Block coordinates
        // are floored, so x = -0.5 gives "-1".
        return switch (axis) {
            case X -> Integer.toString(location.getBlockX());
            case Y -> Integer.toString(location.getBlockY());
            case Z -> Integer.toString(location.getBlockZ());
        };
    }

    public enum Axis {

        X,

        Y,

        Z

    }
}
