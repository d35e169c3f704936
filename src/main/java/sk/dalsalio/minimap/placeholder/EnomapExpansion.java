/*
 * Serves "enomap" placeholders for an online player. These are the size and shape names of the
 * player's minimap, taken from the plugin's per-player minimap lookup, plus block coordinates as
 * single axes or as an "X:.. Y:.. Z:.." string. A null or offline player gets an empty string, and
 * an unknown key gets null.
 */
package sk.dalsalio.minimap.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.map.Minimap;

public final class EnomapExpansion extends PlaceholderExpansion {

    private final DalsalioMinimap plugin;

    public EnomapExpansion(DalsalioMinimap plugin) {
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
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String rawPlaceholder) {
        if (offlinePlayer == null) return "";
        Player player = offlinePlayer.getPlayer();
        if (player == null) return "";
        // The minimap can be null when the player has none. Size and shape then return empty
        // strings, while the coordinate keys still work.
        Minimap minimap = plugin.getPlayerMinimap(player);
        // The key is lowercased once, so "Size" and "SIZE" both match "size".
        String placeholder = rawPlaceholder.toLowerCase();
        if ("size".equals(placeholder)) return minimap != null ? minimap.size().name() : "";
        if ("shape".equals(placeholder)) return minimap != null ? minimap.shape().name() : "";
        if ("x".equals(placeholder)) return Integer.toString(player.getLocation().getBlockX());
        if ("y".equals(placeholder)) return Integer.toString(player.getLocation().getBlockY());
        if ("z".equals(placeholder)) return Integer.toString(player.getLocation().getBlockZ());
        if ("xyz".equals(placeholder)) {
            return "X:" + player.getLocation().getBlockX()
                    + " Y:" + player.getLocation().getBlockY()
                    + " Z:" + player.getLocation().getBlockZ();
        }
        // Returning null tells PlaceholderAPI the placeholder is unknown, which differs from the
        // empty strings returned above.
        return null;
    }
}
