/*
 * Handles combat state and coordinate refreshes for players' minimaps, finding each minimap by
 * player UUID in the plugin's minimap listener. Damage events mark the victim, and some attackers,
 * as in combat at the current world game time. tick expires combat, settles combat zoom, and
 * redraws when either reports a change. For minimaps that show coordinates, tick refreshes the
 * "__coords__" layer only when the player's block position or world has changed. World changes
 * reset combat zoom and death ends combat; both world changes and quits drop the cached coordinate
 * sample.
 */
package sk.dalsalio.minimap.map;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.radar.RadarCategory;
import sk.dalsalio.minimap.radar.RadarClassifier;

/** Owns combat state and lightweight coordinate updates for all minimap views. */
public final class VisualSettingsManager implements Listener {
    private final DalsalioMinimap plugin;
    private final RadarClassifier classifier = new RadarClassifier();
    /**
     * Last block position sent for each player, used to skip redraws when it has not changed.
     */
    private final Map<UUID, CoordinateSample> coordinates = new HashMap<>();

    public VisualSettingsManager(DalsalioMinimap plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        // Hits that deal no damage do not count as combat.
        if (event.getFinalDamage() <= 0.0D) return;
        Entity attackerEntity = event.getDamager();
        // A projectile's damage is credited to its shooter when the shooter is an entity;
        // otherwise the projectile itself fails the living check below.
        if (attackerEntity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            attackerEntity = shooter;
        }
        // Ignores non-living attackers, armor stands and self-inflicted damage.
        if (!(attackerEntity instanceof LivingEntity attacker)
                || attacker instanceof ArmorStand
                || attacker.equals(event.getEntity())) return;
        if (event.getEntity() instanceof Player victim) {
            mark(victim);
        }
        // A player attacker is marked only when hitting another player or a target the classifier
        // rates AGGRESSIVE. Hitting a mob rated otherwise marks no one.
        if (attacker instanceof Player actor && (event.getEntity() instanceof Player
                || classifier.classify(actor, event.getEntity()) == RadarCategory.AGGRESSIVE)) {
            mark(actor);
        }
    }

    private void mark(Player player) {
        Minimap minimap = plugin.minimapListener().getPlayerMinimaps().get(player.getUniqueId());
        // Redraws only when markCombat returns true.
        if (minimap != null && minimap.markCombat(player.getWorld().getGameTime())) minimap.update(plugin);
    }

    public void tick() {
        Map<UUID, Minimap> active = plugin.minimapListener().getPlayerMinimaps();
        // Drops samples for players who no longer have a minimap.
        coordinates.keySet().retainAll(active.keySet());
        // Loops over a snapshot, so the loop is unaffected if the map changes while minimaps
        // update.
        for (Minimap minimap : List.copyOf(active.values())) {
            Player player = minimap.holder();
            if (!player.isOnline()) continue;
            long time = player.getWorld().getGameTime();
            // Uses the non-short-circuit |, so settleCombatZoom still runs when expireCombat
            // returns true; with || it would be skipped on that tick.
            if (minimap.expireCombat(time) | minimap.settleCombatZoom(time)) minimap.update(plugin);
            if (!minimap.coordinatesEnabled()) {
                // Clearing the sample makes the first tick after coordinates are turned back on
                // always redraw.
                coordinates.remove(player.getUniqueId());
                continue;
            }
            Location location = player.getLocation();
            CoordinateSample latest = new CoordinateSample(location.getWorld().getUID(),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // put returns the previous sample, and equals(null) is false, so a player's first
            // sample always refreshes the layer. Moving from x 10.2 to 10.9 stays in block 10 and
            // draws nothing.
            if (!latest.equals(coordinates.put(player.getUniqueId(), latest))) {
                minimap.updateSecondaryLayer(plugin, "__coords__");
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Minimap minimap = plugin.minimapListener().getPlayerMinimaps().get(event.getPlayer().getUniqueId());
        if (minimap != null) {
            // Uses the new world's game time, then redraws whether or not anything changed.
            minimap.resetCombatZoom(event.getPlayer().getWorld().getGameTime());
            minimap.update(plugin);
        }
        // Forces a coordinate refresh on the next tick in the new world.
        coordinates.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Minimap minimap = plugin.minimapListener().getPlayerMinimaps().get(event.getEntity().getUniqueId());
        // Redraws only when endCombat returns true.
        if (minimap != null && minimap.endCombat(event.getEntity().getWorld().getGameTime())) minimap.update(plugin);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        coordinates.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Equality compares the world UID and all three block coordinates.
     */
    private record CoordinateSample(UUID world, int x, int y, int z) {}
}
