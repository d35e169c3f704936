/*
 * Classifies MythicMobs entities for the radar, returning null when the entity is not an active
 * Mythic mob or no rule decides. Rules run in order: configured aggressive, neutral and friendly
 * ID lists, matched case-insensitively; the mob's Options.MinimapCategory; its AI target
 * selectors; and finally Options.NoAI.
 */
package sk.dalsalio.minimap.radar;

import io.lumine.mythic.api.mobs.MythicMob;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.ActiveMob;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.LivingEntity;

import sk.dalsalio.minimap.config.Config;

final class MythicRadarBridge {
    static RadarCategory classify(LivingEntity entity) {
        ActiveMob active = MythicBukkit.inst().getMobManager().getActiveMob(entity.getUniqueId()).orElse(null);
        if (active == null) return null;
        MythicMob type = active.getType();
        String id = type.getInternalName();
        var radar = Config.instance().radar;
        if (contains(radar.aggressiveMythicMobs, id)) return RadarCategory.AGGRESSIVE;
        if (contains(radar.neutralMythicMobs, id)) return RadarCategory.NEUTRAL;
        if (contains(radar.friendlyMythicMobs, id)) return RadarCategory.FRIENDLY;
        // For example "neutral" becomes NEUTRAL; the empty default skips straight to the
        // selectors.
        String category = type.getConfig().getString("Options.MinimapCategory", "").toUpperCase(Locale.ROOT);
        try { if (!category.isEmpty()) return RadarCategory.valueOf(category); }
        catch (IllegalArgumentException ignored) {}
        // An unknown Options.MinimapCategory value is ignored.

        // Target selectors decide aggression. They may carry a
        // `<priority> ` prefix, which is stripped before matching.
        List<String> targets = type.getAITargetSelectors();
        if (targets != null) {
            boolean neutral = false;
            for (String target : targets) {
                String value = target.toLowerCase(Locale.ROOT).replaceFirst("^\\s*\\d+\\s+", "").trim();
                // For example "1 players" strips to "players" and "player{...}" also matches, but
                // "playerstrack" does not; any player selector wins even if "clear" appears.
                if (value.matches("players?(?:\\s|\\{|$).*") || value.startsWith("nearestattackabletarget{type=player")) return RadarCategory.AGGRESSIVE;
                neutral |= value.equals("clear");
            }
            if (neutral) return RadarCategory.NEUTRAL;
        }
        // Reached only when no selector made the mob aggressive or neutral.
        if (type.getConfig().getBoolean("Options.NoAI", false)) return RadarCategory.NEUTRAL;

        return null;
    }

    private static boolean contains(List<String> values, String id) {
        // A null list counts as empty.
        return values != null && values.stream().anyMatch(id::equalsIgnoreCase);
    }
}
