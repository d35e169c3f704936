/*
 * Reports whether a Citizens NPC's Sentinel trait would target a player: the NPC must have the
 * trait, its ignore list must not match the player, and its target list must match.
 */
package sk.dalsalio.minimap.radar;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.mcmonkey.sentinel.SentinelTrait;

final class SentinelRadarBridge {
    static boolean targets(NPC npc, Player player) {
        SentinelTrait trait = npc.getTraitNullable(SentinelTrait.class);
        return trait != null && !trait.allIgnores.isTarget(player, trait)
                && trait.allTargets.isTarget(player, trait);
    }
}
