/*
 * Finds the nearest living MythicMobs mob of one internal type through reflection, so the class
 * loads without MythicMobs present. It scans every active mob the mob manager returns. Each mob is
 * kept only if its type name matches without case, it has a Bukkit entity in the player's world,
 * and it lies within maxRange. Any reflective exception aborts the scan and gives null.
 */
package sk.dalsalio.gps.nav.target;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class MythicMobTarget implements TargetLocator {

    private final String mythicType;
    private final double maxRange;

    public MythicMobTarget(String mythicType, double maxRange) {
        this.mythicType = mythicType;
        this.maxRange = maxRange;
    }

    @Override
    public String id() {
        // Lowercased with the default locale.
        return "mythic:" + this.mythicType.toLowerCase();
    }

    @Override
    public String displayName() {
        return this.mythicType;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        try {
            Class<?> mythicClass = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            Object mythic = mythicClass.getMethod("inst").invoke(null);
            Object mobManager = mythicClass.getMethod("getMobManager").invoke(mythic);
            Iterable<?> activeMobs = (Iterable<?>) mobManager.getClass().getMethod("getActiveMobs").invoke(mobManager);
            Location nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (Object activeMob : activeMobs) {
                Object mobType = activeMob.getClass().getMethod("getType").invoke(activeMob);
                String internalName = this.resolveInternalName(mobType);
                if (!internalName.equalsIgnoreCase(this.mythicType)) {
                    continue;
                }
                Object abstractEntity = activeMob.getClass().getMethod("getEntity").invoke(activeMob);
                Object bukkitEntity = abstractEntity.getClass().getMethod("getBukkitEntity").invoke(abstractEntity);
                if (!(bukkitEntity instanceof Entity entity)) {
                    continue;
                }
                // Bukkit's distanceSquared throws for locations in different worlds. Without this
                // check, that exception would reach the catch and end the whole search with null.
                if (!entity.getWorld().equals(player.getWorld())) {
                    continue;
                }
                double distance = entity.getLocation().distanceSquared(player.getLocation());
                // Compares squared values; for example, maxRange 20 admits squared distances up to
                // 400.
                if (!(distance <= this.maxRange * this.maxRange) || !(distance < nearestDistance)) {
                    continue;
                }
                nearestDistance = distance;
                nearest = entity.getLocation();
            }
            return nearest;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefers getInternalName, falls back to the type's string form, and gives an empty name for a
     * null type.
     */
    private String resolveInternalName(Object mobType) {
        if (mobType == null) {
            return "";
        }
        try {
            Object internalName = mobType.getClass().getMethod("getInternalName").invoke(mobType);
            if (internalName != null) {
                return String.valueOf(internalName);
            }
        } catch (Exception e) {
            // ignore
        }
        return String.valueOf(mobType);
    }
}
