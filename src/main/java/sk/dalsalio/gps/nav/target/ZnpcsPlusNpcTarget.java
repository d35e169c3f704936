/*
 * Locates an NPC by an input that may be a numeric id or a name, by reflectively probing several
 * possible API shapes. Static accessors on candidate API classes return container objects.
 * Registry or manager getters are read from each container, and each registry is tried with an int
 * lookup, then a String lookup, then iteration, then as a collection itself. If the API classes
 * give nothing, the plugin instance looked up by name goes through the same container search. The
 * first match found is returned, not the nearest, and the player is not consulted. Each failed
 * attempt is swallowed and tried with the next name, and null means nothing was found.
 */
package sk.dalsalio.gps.nav.target;

import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class ZnpcsPlusNpcTarget implements TargetLocator {
    private final String input;
    private final String displayName;

    public ZnpcsPlusNpcTarget(String input, String displayName) {
        // Stored untrimmed: parseInt trims only for numeric parsing, while name comparisons use
        // the input verbatim.
        this.input = input;
        this.displayName = displayName;
    }

    @Override
    public String id() {
        // Uses the raw input, so ids differ by case, for example "znpcs:Guard" and "znpcs:guard".
        return "znpcs:" + input;
    }

    @Override
    public String displayName() {
        return displayName;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        Location apiLocation = resolveViaApiEntryPoints();
        if (apiLocation != null) {
            return apiLocation;
        }

        // The plugin object itself is treated as the container.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ZNPCsPlus");
        if (plugin == null) {
            return null;
        }
        return resolveFromContainer(plugin);
    }

    private Location resolveViaApiEntryPoints() {
        String[] candidates = {
                "lol.pyr.znpcsplus.api.ZNPCsPlusAPI",
                "lol.pyr.znpcsplus.api.ZNPCsPlusApi",
                "lol.pyr.znpcsplus.api.ZnpcsPlusApi"
        };
        // Every accessor name is tried on each class. A missing class throws and skips to the next
        // class.
        String[] methods = {"get", "getInstance", "api", "instance"};

        for (String className : candidates) {
            try {
                Class<?> holder = Class.forName(className);
                for (String methodName : methods) {
                    Method m = findMethod(holder, methodName);
                    if (m == null) {
                        continue;
                    }
                    // An instance method with a null receiver throws here. Because the catch sits
                    // outside the inner loop, that also ends the search of the remaining names in
                    // this class.
                    Object container = m.invoke(null);
                    Location loc = resolveFromContainer(container);
                    if (loc != null) {
                        return loc;
                    }
                }
            } catch (Exception ignored) {
                // API nie je prítomné alebo sa nepodarilo zavolať
            }
        }
        return null;
    }

    private Location resolveFromContainer(Object container) {
        if (container == null) {
            return null;
        }

        // Each getter's result is searched as a registry. If none yields a location, the container
        // itself is searched as one.
        String[] methodNames = {"getNpcRegistry", "getNPCRegistry", "getNpcManager", "getNPCManager", "getNpcs", "getNPCs", "getAllNpcs"};

        for (String name : methodNames) {
            try {
                Method method = findMethod(container.getClass(), name);
                if (method == null) {
                    continue;
                }
                Object source = method.invoke(container);
                Location location = resolveFromRegistry(source);
                if (location != null) {
                    return location;
                }
            } catch (Exception ignored) {
            }
        }
        return resolveFromRegistry(container);
    }

    private Location resolveFromRegistry(Object source) {
        if (source == null) {
            return null;
        }

        // Numeric input such as "7" tries int-keyed lookups first. Non-numeric input such as
        // "guard" goes straight to the name lookups.
        Integer id = parseInt(input);
        if (id != null) {
            String[] idMethods = {"getById", "getNPC", "getNpc", "findById", "get"};
            for (String methodName : idMethods) {
                try {
                    // getMethod with int.class matches only methods whose single parameter is a
                    // primitive int; the Integer is unboxed on invoke.
                    Method method = source.getClass().getMethod(methodName, int.class);
                    Location loc = extractLocation(method.invoke(source, id));
                    if (loc != null) {
                        return loc;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Runs for numeric input as well, passing the raw input string.
        String[] nameMethods = {"getByName", "getNPC", "getNpc", "findByName", "get"};
        for (String methodName : nameMethods) {
            try {
                Method method = source.getClass().getMethod(methodName, String.class);
                Location loc = extractLocation(method.invoke(source, input));
                if (loc != null) {
                    return loc;
                }
            } catch (Exception ignored) {
            }
        }

        String[] iterableMethods = {"values", "getNpcs", "getNPCs", "getAll", "all", "list", "stream"};
        for (String methodName : iterableMethods) {
            try {
                Method method = findMethod(source.getClass(), methodName);
                if (method == null) {
                    continue;
                }
                // The result is searched as a Map, an Iterable, or a single candidate.
                Object result = method.invoke(source);
                Location loc = findInCollection(result);
                if (loc != null) {
                    return loc;
                }
            } catch (Exception ignored) {
            }
        }

        // Last resort: the source itself is searched as a collection or a single candidate.
        return findInCollection(source);
    }

    /**
     * Only Map values are searched, not keys. The first matching entry in iteration order wins, so
     * when several entries match, the order of the underlying collection decides.
     */
    private Location findInCollection(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Map<?, ?> map) {
            for (Object obj : map.values()) {
                Location loc = matchAndExtract(obj);
                if (loc != null) {
                    return loc;
                }
            }
            return null;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object obj : iterable) {
                Location loc = matchAndExtract(obj);
                if (loc != null) {
                    return loc;
                }
            }
            return null;
        }
        return matchAndExtract(value);
    }

    /**
     * Entries found by iteration must pass matchesInput, unlike results of the direct id or name
     * lookups, which go straight to extractLocation.
     */
    private Location matchAndExtract(Object candidate) {
        if (candidate == null) {
            return null;
        }

        if (!matchesInput(candidate)) {
            return null;
        }

        return extractLocation(candidate);
    }

    /**
     * Tries three checks in order: an int id compared with the numeric input, a name by
     * case-insensitive equality, and the id's string form by case-insensitive equality. For
     * example, input "5" matches getId() returning 5 or "5", and input "Guard" matches the name
     * "guard" but not "Guard 2".
     */
    private boolean matchesInput(Object candidate) {
        Integer id = parseInt(input);
        if (id != null) {
            Integer cid = readInt(candidate, "getId", "getID", "id");
            if (cid != null && id.equals(cid)) {
                return true;
            }
        }
        String name = readString(candidate, "getName", "name", "getNpcName", "getNPCName");
        if (name != null && name.equalsIgnoreCase(input)) {
            return true;
        }
        String id2 = readString(candidate, "getId", "getID");
        return id2 != null && id2.equalsIgnoreCase(input);
    }

    /**
     * Location getters are tried before entity getters, and each getter's result goes through
     * toLocation.
     */
    private Location extractLocation(Object source) {
        if (source == null) {
            return null;
        }

        if (source instanceof Location location) {
            return location;
        }

        String[] candidates = {"getLocation", "getBukkitLocation", "getSpawnLocation", "getNpcLocation", "getNPCLocation", "location"};
        for (String name : candidates) {
            Object value = invokeNoArgs(source, name);
            Location location = toLocation(value);
            if (location != null) {
                return location;
            }
        }

        String[] entityNames = {"getEntity", "getBukkitEntity", "getNpcEntity", "getNPCEntity"};
        for (String name : entityNames) {
            Object value = invokeNoArgs(source, name);
            if (value instanceof Entity entity) {
                return entity.getLocation();
            }
        }
        return null;
    }

    /**
     * A value that is not a Location is asked for toLocation(), and any other result gives null.
     */
    private Location toLocation(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Location loc) {
            return loc;
        }
        Object m = invokeNoArgs(value, "toLocation");
        if (m instanceof Location mLoc) {
            return mLoc;
        }
        return null;
    }

    /**
     * Only public no-argument methods are found. An absent method or a failing call returns null.
     */
    private Object invokeNoArgs(Object target, String methodName) {
        try {
            Method method = findMethod(target.getClass(), methodName);
            if (method == null) {
                return null;
            }
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The first accessor that returns a Number or a parseable String wins. intValue narrows larger
     * numbers, so 4294967301L becomes 5.
     */
    private Integer readInt(Object source, String... methods) {
        for (String m : methods) {
            Object value = invokeNoArgs(source, m);
            if (value instanceof Number n) {
                return n.intValue();
            }
            if (value instanceof String s) {
                Integer parsed = parseInt(s);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return null;
    }

    /**
     * Values are stringified and trimmed, and blank results fall through to the next accessor.
     */
    private String readString(Object source, String... methods) {
        for (String m : methods) {
            Object value = invokeNoArgs(source, m);
            if (value != null) {
                String s = String.valueOf(value).trim();
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Trims before parsing, so " 12 " gives 12. "12a" or an out-of-range "3000000000" throws
     * NumberFormatException and gives null.
     */
    private Integer parseInt(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * getMethod finds public methods, including inherited ones, with no parameters, and a missing
     * method gives null.
     */
    private Method findMethod(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
