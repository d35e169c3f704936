// Stand-in for the PlaceholderAPI (me.clip.placeholderapi), written from DalsalioHUD's calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderExpansion {
    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        return onPlaceholderRequest(player != null && player.isOnline() ? player.getPlayer() : null, params);
    }

    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        return null;
    }
}
