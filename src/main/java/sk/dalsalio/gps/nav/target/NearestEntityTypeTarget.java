/*
 * Finds the nearest entity of one Bukkit EntityType around the player, within maxRange as a
 * straight-line distance, and returns its location or null.
 */
package sk.dalsalio.gps.nav.target;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class NearestEntityTypeTarget implements TargetLocator {

    private final EntityType type;
    private final double maxRange;

    public NearestEntityTypeTarget(EntityType type, double maxRange) {
        this.type = type;
        this.maxRange = maxRange;
    }

    @Override
    public String id() {
        // For example, EntityType.ZOMBIE gives "mob-type:zombie".
        return "mob-type:" + this.type.name().toLowerCase();
    }

    @Override
    public String displayName() {
        return this.type.name();
    }

    @Override
    public @Nullable Location resolve(Player player) {
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Read once and reused for every distance comparison in the loop.
        Location origin = player.getLocation();
        Iterator<Entity> iterator = player.getNearbyEntities(this.maxRange, this.maxRange, this.maxRange).iterator();
        while (iterator.hasNext()) {
            Entity entity = iterator.next();
            if (entity.getType() != this.type) {
                continue;
            }
            double distance = entity.getLocation().distanceSquared(origin);
            // Narrows the cube to a sphere: with maxRange 10, squared distances above 100 are
            // skipped.
            if (!(distance < nearestDistance) || !(distance <= this.maxRange * this.maxRange)) {
                continue;
            }
            nearestDistance = distance;
            nearest = entity;
        }
        return nearest == null ? null : nearest.getLocation();
    }
}
