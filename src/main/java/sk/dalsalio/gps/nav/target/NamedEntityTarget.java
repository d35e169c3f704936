/*
 * Finds the nearest entity whose custom name, after Color.strip, equals the query ignoring case,
 * within maxRange of the player. Entities without a custom name are ignored.
 */
package sk.dalsalio.gps.nav.target;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.gps.util.Color;

public final class NamedEntityTarget implements TargetLocator {

    private final String query;
    private final double maxRange;

    public NamedEntityTarget(String query, double maxRange) {
        this.query = query;
        this.maxRange = maxRange;
    }

    @Override
    public String id() {
        // Lowercased with the default locale, so queries differing only in case share an id.
        return "mob-name:" + this.query.toLowerCase();
    }

    @Override
    public String displayName() {
        return this.query;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        Iterator<Entity> iterator = player.getNearbyEntities(this.maxRange, this.maxRange, this.maxRange).iterator();
        while (iterator.hasNext()) {
            Entity entity = iterator.next();
            if (entity.customName() == null) {
                continue;
            }
            String name = Color.strip(entity.customName());
            // Whole-name equality, not a substring match.
            if (!name.equalsIgnoreCase(this.query)) {
                continue;
            }
            double distance = entity.getLocation().distanceSquared(player.getLocation());
            // Narrows the cube returned by getNearbyEntities to a sphere of radius maxRange; the
            // first of two equally near entities is kept.
            if (!(distance < nearestDistance) || !(distance <= this.maxRange * this.maxRange)) {
                continue;
            }
            nearestDistance = distance;
            nearest = entity;
        }
        return nearest == null ? null : nearest.getLocation();
    }
}
