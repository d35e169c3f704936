/*
 * Finds the nearest entity around the player that passes two filters: a hint filter (metadata
 * keys, scoreboard tags or persistent data entries) and a free-text query. Candidates come from
 * the player's nearby-entities box and must also lie within maxRange as a straight-line distance.
 * Distances are compared as squares, so no square root is taken.
 */
package sk.dalsalio.gps.nav.target;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.gps.util.Color;

public final class HintedEntityTarget implements TargetLocator {

    private final String id;
    private final String displayName;
    private final String query;
    private final double maxRange;
    private final List<String> metadataKeys;
    private final List<String> scoreboardTags;
    private final List<String> pdcKeys;
    private final Plugin plugin;

    public HintedEntityTarget(String id, String displayName, String query, double maxRange, List<String> metadataKeys, List<String> scoreboardTags, List<String> pdcKeys, Plugin plugin) {
        this.id = id;
        this.displayName = displayName;
        // Null becomes empty, and surrounding spaces are removed before matching.
        this.query = query == null ? "" : query.trim();
        this.maxRange = maxRange;
        this.metadataKeys = metadataKeys;
        this.scoreboardTags = scoreboardTags;
        this.pdcKeys = pdcKeys;
        this.plugin = plugin;
    }

    @Override
    public String id() {
        return this.id;
    }

    @Override
    public String displayName() {
        return this.displayName;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        Location origin = player.getLocation();
        // This search covers a cube extending maxRange in each direction; the distance check below
        // trims it to a sphere.
        Iterator<Entity> iterator = player.getNearbyEntities(this.maxRange, this.maxRange, this.maxRange).iterator();
        while (iterator.hasNext()) {
            Entity entity = iterator.next();
            if (!this.matchesHint(entity) || !this.matchesQuery(entity)) {
                continue;
            }
            double distance = entity.getLocation().distanceSquared(origin);
            // For example, with maxRange 10, an entity offset by (9, 9, 0) lies inside the cube
            // but has squared distance 162, which exceeds 100, so it is skipped. Because the
            // comparison is strict, the first of two equally near entities is kept.
            if (!(distance < nearestDistance) || !(distance <= this.maxRange * this.maxRange)) {
                continue;
            }
            nearestDistance = distance;
            nearest = entity;
        }
        return nearest == null ? null : nearest.getLocation();
    }

    // Without any configured hints every entity matches; pdc entries are "key" or "key=value"
    private boolean matchesHint(Entity entity) {
        // Hint kinds are alternatives: one matching metadata key, tag or data entry is enough.
        if (this.metadataKeys.isEmpty() && this.scoreboardTags.isEmpty() && this.pdcKeys.isEmpty()) {
            return true;
        }
        Iterator<String> metadataIterator = this.metadataKeys.iterator();
        while (metadataIterator.hasNext()) {
            String metadataKey = metadataIterator.next();
            // The key must be present and carry at least one value.
            if (!entity.hasMetadata(metadataKey) || entity.getMetadata(metadataKey).isEmpty()) {
                continue;
            }
            return true;
        }
        Iterator<String> tagIterator = this.scoreboardTags.iterator();
        while (tagIterator.hasNext()) {
            String tag = tagIterator.next();
            if (!entity.getScoreboardTags().contains(tag)) {
                continue;
            }
            return true;
        }
        Iterator<String> pdcIterator = this.pdcKeys.iterator();
        while (pdcIterator.hasNext()) {
            String pdcEntry = pdcIterator.next();
            // The limit of 2 keeps any further "=" in the value, so "rank=a=b" compares against
            // "a=b".
            String[] parts = pdcEntry.split("=", 2);
            // A key without a namespace takes this plugin's namespace; an unparsable key gives
            // null and is skipped.
            NamespacedKey key = NamespacedKey.fromString(parts[0], this.plugin);
            if (key == null) {
                continue;
            }
            String stored = entity.getPersistentDataContainer().has(key, PersistentDataType.STRING) ? entity.getPersistentDataContainer().get(key, PersistentDataType.STRING) : null;
            if (stored == null) {
                // A key stored as an integer, double or long matches whether or not a value part
                // was given; the value is not compared.
                if (entity.getPersistentDataContainer().has(key, PersistentDataType.INTEGER) || entity.getPersistentDataContainer().has(key, PersistentDataType.DOUBLE) || entity.getPersistentDataContainer().has(key, PersistentDataType.LONG)) {
                    return true;
                }
                continue;
            }
            // An entry with no value part only needs the string to be present; otherwise the
            // comparison ignores case.
            if (parts.length == 1 || stored.equalsIgnoreCase(parts[1])) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesQuery(Entity entity) {
        // A blank query or "*" matches every entity.
        if (this.query.isBlank() || "*".equals(this.query)) {
            return true;
        }
        String needle = this.query.toLowerCase(Locale.ROOT);
        // Substring match, so the query "zomb" matches both ZOMBIE and ZOMBIE_VILLAGER.
        if (entity.getType().name().toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        if (entity.customName() != null && Color.strip(entity.customName()).toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        // iterate scoreboard tags
        Iterator<String> tagIterator = entity.getScoreboardTags().iterator();
        while (tagIterator.hasNext()) {
            String tag = tagIterator.next();
            if (!tag.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            return true;
        }
        // Searches only the values under the configured metadata keys, each turned into text and
        // lowercased.
        Iterator<String> metadataIterator = this.metadataKeys.iterator();
        while (metadataIterator.hasNext()) {
            String metadataKey = metadataIterator.next();
            if (!entity.hasMetadata(metadataKey)) {
                continue;
            }
            Iterator<MetadataValue> valueIterator = entity.getMetadata(metadataKey).iterator();
            while (valueIterator.hasNext()) {
                MetadataValue value = valueIterator.next();
                if (!String.valueOf(value.value()).toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
}
