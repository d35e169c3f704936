/*
 * Refreshes each player's radar markers: it collects nearby living entities, keeps the nearest
 * ones that are classified and allowed, up to a cap inside a horizontal circle, and mirrors them
 * as "__radar::"-keyed secondary layers on the minimap. Layers are pooled per player: removed
 * markers go back to an available queue and are reused before new ones are created, with at most
 * 96 created per player. tick drops pools of players who are no longer online, then refreshes
 * every minimap, and refresh despawns stale layers before spawning or updating current ones.
 */
package sk.dalsalio.minimap.radar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;

public final class EntityRadar {
    private final DalsalioMinimap plugin;
    private final RadarClassifier classifier = new RadarClassifier();
    /**
     * Keyed by player UUID so pools outlive minimap replacement; tick drops them once the player
     * is no longer found.
     */
    private final Map<UUID, Pool> pools = new HashMap<>();

    public EntityRadar(DalsalioMinimap plugin) { this.plugin = plugin; }

    public RadarClassifier classifier() { return classifier; }

    public void tick() {
        pools.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
        // Iterates a copy rather than the listener's live map.
        for (Minimap minimap : List.copyOf(plugin.minimapListener().getPlayerMinimaps().values())) refresh(minimap);
    }

    public void refresh(Minimap minimap) {
        Player viewer = minimap.holder();
        Set<String> keys = new HashSet<>();
        List<Candidate> candidates = new ArrayList<>();
        Pool pool = pools.computeIfAbsent(viewer.getUniqueId(), id -> new Pool());
        if (pool.owner != minimap) {
            // A new minimap for this player: every allocated layer is free again.
            pool.available.clear();
            pool.available.addAll(pool.allocated);
            pool.owner = minimap;
        }
        var config = Config.instance().radar;
        // If any gate fails, keys stays empty, so the cleanup loop below removes every radar layer
        // for this viewer.
        if (viewer.isOnline() && config.enabled
                && HudAccess.map(viewer) && HudAccess.anyRadar(viewer)
                && minimap.radarMasterEnabled() && minimap.anyRadarEnabled()) {
            Location center = viewer.getLocation();
            // Clamped ranges: a radius of 100 becomes 64 and 0 becomes 1; vertical range is 1 to
            // 128, and the cap is 1 to 96.
            double horizontal = Math.max(1, Math.min(64, config.radiusBlocks));
            double vertical = Math.max(1, Math.min(128, config.verticalRangeBlocks));
            int cap = Math.max(1, Math.min(96, config.maxEntities));
            List<Nearby> nearby = new ArrayList<>();
            for (Entity entity : viewer.getNearbyEntities(horizontal, vertical, horizontal)) {
                if (!(entity instanceof LivingEntity)) continue;
                Location location = entity.getLocation();
                nearby.add(new Nearby(entity, location, location.distanceSquared(center)));
            }
            // Sorting by 3D distance lets the cap keep the nearest entities.
            nearby.sort(Comparator.comparingDouble(Nearby::distanceSquared));
            long now = viewer.getWorld().getGameTime();
            for (Nearby candidate : nearby) {
                // The cap counts only accepted entities, not those skipped below.
                if (keys.size() >= cap) break;
                Entity entity = candidate.entity();
                Location location = candidate.location();
                double dx = location.getX() - center.getX();
                double dz = location.getZ() - center.getZ();
                // getNearbyEntities searches a box; with radius 64, an entity at dx=50, dz=50
                // gives 5000 > 4096 and is dropped.
                if (dx * dx + dz * dz > horizontal * horizontal) continue;
                RadarCategory category = classifier.classify(viewer, entity);
                if (category == null || !HudAccess.has(viewer, HudAccess.radar(category))
                        || !minimap.radarEnabled(category)) continue;
                // The prefix marks radar layers so the cleanup below never touches other secondary
                // layers.
                String key = "__radar::" + entity.getUniqueId();
                keys.add(key);
                candidates.add(new Candidate(key, location, category, now));
            }
        }
        // Iterates a copy of the keys because matching entries are removed inside the loop.
        for (String key : List.copyOf(minimap.secondaryLayers().keySet())) {
            if (key.startsWith("__radar::") && !keys.contains(key)) {
                SecondaryMinimapLayer old = minimap.secondaryLayers().remove(key);
                plugin.packetSender().despawnLayer(viewer, old.getBaseLayer());
                // Only RadarLayer instances return to the pool; any other layer under a radar key
                // is just despawned.
                if (old instanceof RadarLayer layer) pool.available.addLast(layer);
            }
        }
        for (Candidate candidate : candidates) {
            RadarLayer layer;
            if (minimap.secondaryLayers().get(candidate.key()) instanceof RadarLayer reused) {
                layer = reused;
                // A layer that moved worlds is despawned, reset and spawned again; in the same
                // world it only takes a new sample.
                if (!candidate.location().getWorld().equals(layer.getWorld())) {
                    plugin.packetSender().despawnLayer(viewer, layer.getBaseLayer());
                    layer.reuse(candidate.location(), candidate.category(), candidate.tick());
                    plugin.packetSender().spawnLayer(viewer, layer.getBaseLayer());
                } else layer.sample(candidate.location(), candidate.category(), candidate.tick());
            } else {
                // Reuse takes from the front, while freed layers are appended at the back.
                layer = pool.available.pollFirst();
                if (layer == null) {
                    // Once 96 layers exist for this player and none is free, the candidate gets no
                    // marker this pass.
                    if (pool.allocated.size() >= 96) continue;
                    MinimapLayer base = plugin.clientsideMinimapFactory().createMinimapLayer(viewer.getWorld(), null);
                    layer = new RadarLayer(base, candidate.location(), candidate.category(), candidate.tick());
                    pool.allocated.add(layer);
                } else layer.reuse(candidate.location(), candidate.category(), candidate.tick());
                minimap.secondaryLayers().put(candidate.key(), layer);
                plugin.packetSender().spawnLayer(viewer, layer.getBaseLayer());
            }
            // Runs for new and reused layers alike, after any spawn.
            minimap.updateSecondaryLayer(plugin, candidate.key());
        }
    }

    /**
     * Counts every layer ever created for the player, idle ones included; 0 when there is no pool.
     */
    public int allocatedLayers(Player viewer) {
        Pool pool = pools.get(viewer.getUniqueId());
        return pool == null ? 0 : pool.allocated.size();
    }

    /**
     * owner is the minimap the layers were last placed on; allocated holds all created layers, and
     * available holds those not currently on it.
     */
    private static final class Pool {
        Minimap owner;
        final List<RadarLayer> allocated = new ArrayList<>();
        final ArrayDeque<RadarLayer> available = new ArrayDeque<>();
    }

    private record Candidate(String key, Location location, RadarCategory category, long tick) {}
    private record Nearby(Entity entity, Location location, double distanceSquared) {}
}
