/*
 * Classifies Citizens NPCs for the radar, returning null for non-NPCs, AGGRESSIVE when Sentinel is
 * enabled and targets the viewer, and FRIENDLY otherwise.
 */
package sk.dalsalio.minimap.radar;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

final class CitizensRadarBridge {
    static RadarCategory classify(Player viewer, LivingEntity entity) {
        NPC npc = CitizensAPI.getNPCRegistry().getNPC(entity);
        if (npc == null) return null;
        // NPCs are friendly unless Sentinel has them targeting the viewer.
        if (Bukkit.getPluginManager().isPluginEnabled("Sentinel")
                && SentinelRadarBridge.targets(npc, viewer)) return RadarCategory.AGGRESSIVE;
        return RadarCategory.FRIENDLY;
    }
}
