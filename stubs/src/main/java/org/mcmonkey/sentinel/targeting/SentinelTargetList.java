// Stand-in for the Sentinel API (org.mcmonkey.sentinel), written from DalsalioHUD's calls.
package org.mcmonkey.sentinel.targeting;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.mcmonkey.sentinel.SentinelTrait;

/** Targets as Sentinel writes them: players, npcs, player:<name>, npc:<name>, entity:<type> (or a bare type). */
public class SentinelTargetList {
    public final Set<String> targets = new TreeSet<>();

    public boolean isTarget(LivingEntity entity, SentinelTrait sentinel) {
        boolean npc = entity.hasMetadata("NPC");
        String type = entity.getType().name().toLowerCase(Locale.ROOT);
        for (String target : targets) {
            boolean match = switch (target) {
                case "players", "player" -> entity instanceof Player && !npc;
                case "npcs", "npc" -> npc;
                default -> target.equals("entity:" + type) || target.equals(type)
                        || target.equalsIgnoreCase((entity instanceof Player && !npc ? "player:" : "npc:") + entity.getName());
            };
            if (match) return true;
        }
        return false;
    }
}
