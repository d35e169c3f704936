/*
 * Reports whether an entity is a Citizens NPC listed in identifiers, by its UUID string or its
 * numeric id (for example "12" for NPC 12).
 */
package sk.dalsalio.hud.party;

import java.util.Set;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;

/** Checks whether a Citizens NPC is listed as hidden by UUID or numeric id. */
public final class TargetNpcNames {
    private TargetNpcNames() {}

    public static boolean hidden(LivingEntity entity, Set<String> identifiers) {
        // An empty set or a disabled Citizens plugin returns false before the nested class is
        // used. A linkage or runtime error also gives false.
        if (identifiers.isEmpty() || !Bukkit.getPluginManager().isPluginEnabled("Citizens")) return false;
        try {
            return Citizens.hidden(entity, identifiers);
        } catch (LinkageError | RuntimeException ignored) { return false; }
    }

    private static final class Citizens {
        static boolean hidden(LivingEntity entity, Set<String> identifiers) {
            NPC npc = CitizensAPI.getNPCRegistry().getNPC(entity);
            return npc != null && (identifiers.contains(npc.getUniqueId().toString())
                    || identifiers.contains(Integer.toString(npc.getId())));
        }
    }
}
