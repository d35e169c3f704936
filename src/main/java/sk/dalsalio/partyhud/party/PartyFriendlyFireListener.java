/*
 * Cancels damage to a player when the attacker is another player, hitting directly or with a
 * projectile they shot, and both are in the same party. It runs at HIGHEST priority and skips
 * events that are already cancelled. Self-damage, and any hit where either side has no party,
 * passes through unchanged.
 */
package sk.dalsalio.partyhud.party;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class PartyFriendlyFireListener implements Listener {
    private final PartyService partyService;

    public PartyFriendlyFireListener(PartyService partyService) {
        this.partyService = partyService;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (partyService == null) return;
        if (!(e.getEntity() instanceof Player victim)) return;

        // Other damagers, such as mobs, tamed animals or explosions, give null, so their damage is
        // never blocked here.
        Player attacker = resolveAttacker(e.getDamager());
        if (attacker == null) return;
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;

        var ap = partyService.getPartyOf(attacker.getUniqueId());
        if (ap.isEmpty()) return;

        var vp = partyService.getPartyOf(victim.getUniqueId());
        if (vp.isEmpty()) return;

        UUID aId = ap.get().getId();
        UUID vId = vp.get().getId();
        // Party ids are compared, not Party objects; two different parties never share a random
        // id.
        if (aId == null || !aId.equals(vId)) return;

        // Friendly fire block
        e.setCancelled(true);
    }

    private static Player resolveAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        // Only projectiles whose shooter is a player count; a dispenser or mob shooter gives null.
        if (damager instanceof Projectile proj) {
            ProjectileSource src = proj.getShooter();
            if (src instanceof Player p) return p;
        }
        return null;
    }
}
