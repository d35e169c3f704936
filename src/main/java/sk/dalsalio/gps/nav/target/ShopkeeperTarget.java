/*
 * Finds the nearest shopkeeper that matches a text query, for use as a navigation target. It first
 * uses reflection to load the Shopkeepers API registry, reads its shopkeeper collection, filters
 * entries by name or id, and keeps the closest one in the player's world. If that path yields
 * nothing, because the class is missing, a call fails or nothing matches, it scans entities near
 * the player that carry shopkeeper metadata or scoreboard tags. The query is stored trimmed, and a
 * blank query or "*" matches every candidate.
 */
package sk.dalsalio.gps.nav.target;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.jetbrains.annotations.Nullable;

import sk.dalsalio.gps.util.Color;

/**
 * Locator pre Shopkeepers cez API, aj s fallback cez metadata/tags.
 */
public final class ShopkeeperTarget implements TargetLocator {
    /**
     * Half-size of the box passed to getNearbyEntities on each axis, so the scan covers a cube 512
     * blocks wide centred on the player.
     */
    private static final double METADATA_FALLBACK_RANGE = 256.0;

    private final String query;
    private final String displayName;

    public ShopkeeperTarget(String query, String displayName) {
        // A null query becomes empty, and matchesQuery and the fallback treat an empty query as
        // match-all.
        this.query = query == null ? "" : query.trim();
        this.displayName = displayName;
    }

    @Override
    public String id() {
        // The query is lowercased, so "Farm" and "farm" give the same id.
        return "shopkeeper:" + query.toLowerCase(Locale.ROOT);
    }

    @Override
    public String displayName() {
        return displayName;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        // The metadata scan runs only when the API path returns null.
        Location apiLocation = resolveFromApi(player);
        if (apiLocation != null) {
            return apiLocation;
        }

        return resolveByMetadataFallback(player);
    }

    private Location resolveFromApi(Player player) {
        try {
            // Throws when the API class is not on the classpath; the catch below turns that into
            // null, which sends resolve to the fallback.
            Class<?> apiClass = Class.forName("com.nisovin.shopkeepers.api.ShopkeepersAPI");
            Method getRegistryMethod = apiClass.getMethod("getShopkeeperRegistry");
            // Static method, so it is invoked with a null receiver.
            Object registry = getRegistryMethod.invoke(null);
            if (registry == null) {
                return null;
            }
            Collection<?> candidates = extractShopkeepers(registry);
            if (candidates == null || candidates.isEmpty()) {
                return null;
            }

            Location nearest = null;
            // Starting at MAX_VALUE with a strict comparison means a candidate scored MAX_VALUE,
            // one in another world, is never chosen.
            double nearestScore = Double.MAX_VALUE;
            for (Object shopkeeper : candidates) {
                if (!matchesQuery(shopkeeper)) {
                    continue;
                }
                Location loc = extractLocation(shopkeeper);
                if (loc == null || loc.getWorld() == null) {
                    continue;
                }

                double score = scoreDistance(player, loc);
                if (score < nearestScore) {
                    nearestScore = score;
                    nearest = loc;
                }
            }
            // Any exception in this try block discards the nearest match found so far and returns
            // null.
            return nearest;
        } catch (Exception ignored) {
            // ShopkeepersAPI nie je dostupne
            return null;
        }
    }

    /**
     * Tries each accessor in order and returns the first result that is a Collection. A missing
     * method, a thrown exception or a non-collection result moves on to the next name, and null is
     * returned when none fits.
     */
    private Collection<?> extractShopkeepers(Object registry) {
        String[] methodNames = {"getAllShopkeepers", "getShopkeepers", "getActiveShopkeepers"};
        for (String methodName : methodNames) {
            try {
                Method method = registry.getClass().getMethod(methodName);
                Object value = method.invoke(registry);
                if (value instanceof Collection<?> collection) {
                    return collection;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Names match by case-insensitive substring and ids only by whole case-insensitive equality.
     * For example, the query "farm" matches the name "Farm Shop", but an id of 12 needs the query
     * "12" exactly.
     */
    private boolean matchesQuery(Object shopkeeper) {
        if (query.isBlank() || "*".equals(query)) {
            return true;
        }

        String lower = query.toLowerCase(Locale.ROOT);
        String[] nameMethods = {"getName", "getShopName", "getDisplayName"};
        for (String methodName : nameMethods) {
            Object value = invokeNoArg(shopkeeper, methodName);
            if (value != null && String.valueOf(value).toLowerCase(Locale.ROOT).contains(lower)) {
                return true;
            }
        }

        String[] idMethods = {"getId", "getUniqueId", "getIdentifier", "getUUID"};
        for (String methodName : idMethods) {
            Object value = invokeNoArg(shopkeeper, methodName);
            if (value != null && String.valueOf(value).equalsIgnoreCase(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Location getters are tried before entity getters. A non-Location result is asked for
     * toLocation() before the next getter is tried.
     */
    private Location extractLocation(Object shopkeeper) {
        String[] methods = {"getLocation", "getSpawnLocation"};
        for (String methodName : methods) {
            Object candidate = invokeNoArg(shopkeeper, methodName);
            if (candidate instanceof Location loc) {
                return loc;
            }
            if (candidate != null) {
                Object maybeLoc = invokeNoArg(candidate, "toLocation");
                if (maybeLoc instanceof Location loc) {
                    return loc;
                }
            }
        }

        String[] entityMethods = {"getEntity", "getLivingEntity"};
        for (String methodName : entityMethods) {
            Object entity = invokeNoArg(shopkeeper, methodName);
            if (entity instanceof Entity e) {
                return e.getLocation();
            }
        }
        return null;
    }

    private Location resolveByMetadataFallback(Player player) {
        Location nearest = null;
        double nearestDist = Double.MAX_VALUE;
        String lower = query.toLowerCase(Locale.ROOT);
        boolean unfiltered = query.isBlank() || "*".equals(query);

        for (Entity entity : player.getNearbyEntities(METADATA_FALLBACK_RANGE, METADATA_FALLBACK_RANGE, METADATA_FALLBACK_RANGE)) {
            boolean looksLikeShopkeeper = entity.hasMetadata("shopkeeper")
                    || entity.getScoreboardTags().contains("shopkeeper")
                    || entity.getScoreboardTags().contains("shopkeepers");

            if (!looksLikeShopkeeper) {
                continue;
            }

            // A match-all query skips the name and metadata checks.
            boolean match = unfiltered;
            if (!match && entity.customName() != null) {
                // The custom name passes through Color.strip before the substring test.
                String name = Color.strip(entity.customName()).toLowerCase(Locale.ROOT);
                if (name.contains(lower)) {
                    match = true;
                }
            }
            if (!match) {
                // Every metadata value under this key is stringified and tested as a substring. An
                // entity found only by its tag has no values here, so it can match only by name.
                for (MetadataValue meta : entity.getMetadata("shopkeeper")) {
                    if (String.valueOf(meta.value()).toLowerCase(Locale.ROOT).contains(lower)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                continue;
            }

            // Squared distance keeps the same ordering as true distance without a square root.
            double d = entity.getLocation().distanceSquared(player.getLocation());
            if (d < nearestDist) {
                nearestDist = d;
                nearest = entity.getLocation();
            }
        }

        return nearest;
    }

    /**
     * Returns squared distance in the same world and MAX_VALUE across worlds, which excludes the
     * candidate in resolveFromApi.
     */
    private double scoreDistance(Player player, Location location) {
        if (player.getWorld().equals(location.getWorld())) {
            return location.distanceSquared(player.getLocation());
        }
        return Double.MAX_VALUE;
    }

    /**
     * Any failure, such as no public method by that name or an exception from the call, yields
     * null, so a failing accessor counts the same as one that returns null.
     */
    private Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }
}
