/*
 * Reads a player's skin URL from the base64 textures property of their profile, and fills skull
 * metadata from either a live or an offline player.
 */
package sk.dalsalio.hud.compat;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.SkullMeta;

import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

/** Skin lookups based on player profiles. */
public final class LegacySkins {
    private LegacySkins() {
    }

    public static URL url(Player player) {
        for (ProfileProperty p : player.getPlayerProfile().getProperties()) {
            // Only the textures property is decoded; it holds base64 JSON with a textures.SKIN.url
            // field.
            if (!p.getName().equals("textures")) continue;
            try {
                JsonObject root = JsonParser.parseString(new String(
                        Base64.getDecoder().decode(p.getValue()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject textures = root.getAsJsonObject("textures");
                // A textures property without a SKIN entry moves the search on to any later
                // property.
                if (textures == null || !textures.has("SKIN")) continue;
                return new URL(textures.getAsJsonObject("SKIN").get("url").getAsString());
            } catch (RuntimeException | MalformedURLException ignored) {
                // Bad base64, malformed JSON or a bad URL ends the search with null instead of
                // trying further properties.
                return null;
            }
        }
        // Also reached when the profile has no usable textures property.
        return null;
    }

    /**
     * Uses the live profile of an online player, otherwise the offline player for the UUID.
     */
    public static void skull(SkullMeta meta, UUID uuid, Player online) {
        // A null online player selects the offline lookup by UUID.
        if (online != null) {
            meta.setPlayerProfile(online.getPlayerProfile());
        } else meta.setOwningPlayer(Bukkit.getOfflinePlayer(uuid));
    }
}
