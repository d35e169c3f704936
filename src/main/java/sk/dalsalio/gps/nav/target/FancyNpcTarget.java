/*
 * Locates a FancyNpcs NPC through reflection, trying several candidate class and method names at
 * each step so it works against whichever spelling is present. Resolution runs in four steps: find
 * the plugin class, call its static instance accessor, call the NPC manager getter, look the NPC
 * up, and read its location. Any step that finds nothing returns null, and any exception thrown
 * along the way is caught and also gives null.
 */
package sk.dalsalio.gps.nav.target;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class FancyNpcTarget implements TargetLocator {

    private final String input;
    private final String displayName;

    public FancyNpcTarget(String input, String displayName) {
        this.input = input;
        this.displayName = displayName;
    }

    @Override
    public String id() {
        return "fancynpc:" + this.input;
    }

    @Override
    public String displayName() {
        return this.displayName;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        try {
            // Tries the API plugin class first and falls back to the implementation class.
            Class<?> pluginClass = this.loadFirstClass("de.oliver.fancynpcs.api.FancyNpcsPlugin", "de.oliver.fancynpcs.FancyNpcsPlugin");
            if (pluginClass == null) {
                return null;
            }
            Method instanceMethod = this.findMethod(pluginClass, "get", "getInstance");
            if (instanceMethod == null) {
                return null;
            }
            // The accessor is static, so it is invoked with a null receiver.
            Object pluginInstance = instanceMethod.invoke(null);
            if (pluginInstance == null) {
                return null;
            }
            Method managerMethod = this.findMethod(pluginInstance.getClass(), "getNpcManager", "getNPCManager");
            if (managerMethod == null) {
                return null;
            }
            Object manager = managerMethod.invoke(pluginInstance);
            if (manager == null) {
                return null;
            }
            Object npc = this.findNpc(manager, this.input);
            if (npc == null) {
                return null;
            }
            return this.extractLocation(npc);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numeric input tries the int lookups first and falls back to the string lookups when they
     * give null. For example, "12" tries getNpcById(12) and the other int lookups, then
     * getNpc("12"). The string lookups receive the input untrimmed, while parseInt trims it.
     */
    private Object findNpc(Object manager, String input) {
        Integer id = this.parseInt(input);
        Object npc;
        if (id != null && (npc = this.invokeWithInt(manager, id, "getNpcById", "getNPCById", "getById")) != null) {
            return npc;
        }
        return this.invokeWithString(manager, input, "getNpc", "getNPC", "getNpcByName", "getNPCByName", "findNpc");
    }

    /**
     * Reads the location from the NPC itself first, and otherwise from its data object. A value
     * that is not a Location counts as absent.
     */
    private Location extractLocation(Object npc) {
        Location location = this.castLocation(this.invokeNoArg(npc, "getLocation", "location"));
        if (location != null) {
            return location;
        }
        Object data = this.invokeNoArg(npc, "getData", "data");
        Location dataLocation;
        if (data != null && (dataLocation = this.castLocation(this.invokeNoArg(data, "getLocation", "location"))) != null) {
            return dataLocation;
        }
        return null;
    }

    private Class<?> loadFirstClass(String... classNames) {
        int length = classNames.length;
        int index = 0;
        while (index < length) {
            String className = classNames[index];
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                ++index;
            }
        }
        return null;
    }

    /**
     * Moves to the next name only when lookup or invocation throws. The first method that runs
     * decides the result, even when it returns null.
     */
    private Object invokeWithInt(Object target, int argument, String... methodNames) {
        int length = methodNames.length;
        int index = 0;
        while (index < length) {
            String methodName = methodNames[index];
            try {
                return target.getClass().getMethod(methodName, Integer.TYPE).invoke(target, argument);
            } catch (Exception e) {
                ++index;
            }
        }
        return null;
    }

    private Object invokeWithString(Object target, String argument, String... methodNames) {
        int length = methodNames.length;
        int index = 0;
        while (index < length) {
            String methodName = methodNames[index];
            try {
                return target.getClass().getMethod(methodName, String.class).invoke(target, argument);
            } catch (Exception e) {
                ++index;
            }
        }
        return null;
    }

    /**
     * Only a missing method moves on to the next name; if the found method throws, the result is
     * null and the remaining names are never tried.
     */
    private Object invokeNoArg(Object target, String... methodNames) {
        Method method = this.findMethod(target.getClass(), methodNames);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (Exception e) {
            return null;
        }
    }

    private Location castLocation(Object value) {
        if (value instanceof Location location) {
            return location;
        }
        return null;
    }

    /**
     * Looks only for public methods that take no arguments, including inherited ones, and returns
     * the first name found in the order given.
     */
    private Method findMethod(Class<?> type, String... methodNames) {
        int length = methodNames.length;
        int index = 0;
        while (index < length) {
            String methodName = methodNames[index];
            try {
                return type.getMethod(methodName);
            } catch (NoSuchMethodException e) {
                ++index;
            }
        }
        return null;
    }

    /**
     * Trims before parsing, so " 7 " gives 7; null, blank or non-numeric input gives null.
     */
    private Integer parseInt(String value) {
        if (value != null && !value.isBlank()) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
