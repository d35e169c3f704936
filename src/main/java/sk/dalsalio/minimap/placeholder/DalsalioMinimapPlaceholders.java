/*
 * Answers "enomap" placeholders with the online player's block coordinates, either one axis or all
 * three, read fresh on each request. A null or offline player gets an empty string. An
 * unrecognised parameter gets null, which PlaceholderAPI treats as an unknown placeholder.
 */
package sk.dalsalio.minimap.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.minimap.DalsalioMinimap;

public final class DalsalioMinimapPlaceholders extends PlaceholderExpansion {

    private final DalsalioMinimap plugin;

    public DalsalioMinimapPlaceholders(DalsalioMinimap plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "enomap";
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
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        if (offlinePlayer == null) return "";

        Player player = offlinePlayer.getPlayer();
        if (player == null) return "";

        // Block coordinates are floored, so a position of 12.7, 64.0, -2.3 yields 12, 64, -3.
        int x = player.getLocation().getBlockX();
        int y = player.getLocation().getBlockY();
        int z = player.getLocation().getBlockZ();

        // Matching ignores case, so "XYZ" and "xyz" both produce "X:12 Y:64 Z:-3" for the position
        // above.
        return switch (params.toLowerCase()) {
            case "x" -> Integer.toString(x);
            case "y" -> Integer.toString(y);
            case "z" -> Integer.toString(z);
            case "xyz" -> "X:" + x + " Y:" + y + " Z:" + z;
            default -> null;
        };
    }
}
