/*
 * Picks a viewer-relative radar category for an entity, or null to hide it. Checks run in order
 * and the first answer wins: Citizens NPCs, then real players are dropped, then MythicMobs, mobs
 * targeting the viewer, tamed animals, a fixed neutral type list, and server-side monsters.
 * Anything left is FRIENDLY if it is an Animals or Mob, and NEUTRAL otherwise.
 */
package sk.dalsalio.minimap.radar;

import java.util.Set;

import net.minecraft.world.entity.monster.IMonster;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

public final class RadarClassifier {
    // Entity types shown as neutral unless something more specific applies.
    private static final Set<String> NEUTRAL = Set.of("BEE", "ENDERMAN", "ZOMBIFIED_PIGLIN", "PIGLIN", "WOLF",
            "POLAR_BEAR", "LLAMA", "TRADER_LLAMA", "IRON_GOLEM", "GOAT", "PANDA", "DOLPHIN", "PUFFERFISH");

    public RadarCategory classify(Player viewer, Entity entity) {
        // Hides non-living entities, armor stands, invalid or dead entities, and the viewer.
        if (!(entity instanceof LivingEntity living) || living instanceof ArmorStand
                || !living.isValid() || living.isDead() || entity.getUniqueId().equals(viewer.getUniqueId())) return null;

        // Runs before the player exclusion, so NPCs that are Player entities are still shown.
        if (Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
            RadarCategory npc = CitizensRadarBridge.classify(viewer, living);
            if (npc != null) return npc;
        }
        // Real players are not shown on the radar.
        if (living instanceof Player) return null;

        if (Bukkit.getPluginManager().isPluginEnabled("MythicMobs")) {
            RadarCategory mythic = MythicRadarBridge.classify(living);
            if (mythic != null) return mythic;
        }
        // Comes before the tamed and neutral checks, so a wolf targeting the viewer shows as
        // AGGRESSIVE.
        if (living instanceof Mob mob && mob.getTarget() != null && mob.getTarget().getUniqueId().equals(viewer.getUniqueId()))
            return RadarCategory.AGGRESSIVE;

        if (living instanceof Tameable tameable && tameable.isTamed()) return RadarCategory.FRIENDLY;
        if (NEUTRAL.contains(living.getType().name())) return RadarCategory.NEUTRAL;

        // Casts to this server version's CraftBukkit class to test the handle against the monster
        // interface.
        if (((CraftLivingEntity) living).getHandle() instanceof IMonster) return RadarCategory.AGGRESSIVE;
        return living instanceof Animals || living instanceof Mob ? RadarCategory.FRIENDLY : RadarCategory.NEUTRAL;
    }
}
