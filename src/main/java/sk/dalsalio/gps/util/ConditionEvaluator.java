/*
 * Decides whether a player meets a list of text conditions, each picked by a prefix: betonquest:,
 * permission:, world:, placeholder_true:, placeholder_equals: or near:. checkAll walks the list
 * and check handles one entry. The two placeholder forms go through resolvePlaceholder, which
 * finds PlaceholderAPI's setPlaceholders by reflection on first use and caches it.
 */
package sk.dalsalio.gps.util;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.integration.BetonQuestBridge;
import sk.dalsalio.hud.access.HudAccess;

public final class ConditionEvaluator {
    private final BetonQuestBridge betonQuest;
    private Method placeholderMethod;
    private boolean placeholderApiChecked;

    /**
     * The BetonQuest bridge exists only when the argument is a DalsalioGpsPlugin; otherwise it
     * stays null and every betonquest: condition fails.
     */
    public ConditionEvaluator(Object plugin) {
        betonQuest = plugin instanceof DalsalioGpsPlugin p ? new BetonQuestBridge(p) : null;
    }

    /**
     * Conditions are ANDed and evaluation stops at the first failure, so an empty list passes.
     */
    public boolean checkAll(Player player, List<String> conditions) {
        for (String condition : conditions) {
            if (!check(player, condition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or blank entries pass, while an entry with no recognised prefix fails; prefixes are
     * matched case-sensitively.
     */
    private boolean check(Player player, String condition) {
        if (condition == null || condition.isBlank()) {
            return true;
        }
        if (condition.startsWith("betonquest:")) {
            return betonQuest != null && betonQuest.test(player, condition.substring("betonquest:".length()));
        }
        if (condition.startsWith("permission:")) {
            return HudAccess.has(player, condition.substring("permission:".length()));
        }
        if (condition.startsWith("world:")) {
            return player.getWorld().getName().equalsIgnoreCase(condition.substring("world:".length()));
        }
        if (condition.startsWith("placeholder_true:")) {
            String value = resolvePlaceholder(player, condition.substring("placeholder_true:".length()));
            return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
        }
        if (condition.startsWith("placeholder_equals:")) {
            String payload = condition.substring("placeholder_equals:".length());
            // Splits at the first ==, so placeholder_equals:%rank%==vip compares the resolved
            // %rank% to vip ignoring case; a payload without == fails.
            int index = payload.indexOf("==");
            if (index == -1) {
                return false;
            }
            String placeholder = payload.substring(0, index);
            String expected = payload.substring(index + 2);
            return resolvePlaceholder(player, placeholder).equalsIgnoreCase(expected);
        }
        if (condition.startsWith("near:")) {
            try {
                // Expects world,x,y,z,radius: near:spawn,0,64,0,10 passes within 10 blocks of
                // (0,64,0) in world spawn. Fewer than five parts fails, and an unparsable number
                // lands in the catch and fails.
                String[] parts = condition.substring("near:".length()).split(",");
                if (parts.length < 5) {
                    return false;
                }
                String worldName = parts[0];
                double x = Double.parseDouble(parts[1]), y = Double.parseDouble(parts[2]), z = Double.parseDouble(parts[3]);
                double radius = Double.parseDouble(parts[4]);
                World world = Bukkit.getWorld(worldName);
                if (world == null) return false;
                // Comparing world names ignoring case rejects players elsewhere before distance()
                // would measure between locations in different worlds.
                if (!player.getWorld().getName().equalsIgnoreCase(worldName)) return false;
                Location loc = new Location(world, x, y, z);
                return player.getLocation().distance(loc) <= radius;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Without PlaceholderAPI, or when the call throws, the raw placeholder text comes back, so
     * placeholder_true then passes only if that text is itself true, yes or 1.
     */
    private String resolvePlaceholder(Player player, String placeholder) {
        Method method = getPlaceholderMethod();
        if (method == null) {
            return placeholder;
        }
        try {
            return String.valueOf(method.invoke(null, player, placeholder));
        } catch (Exception ignored) {
            return placeholder;
        }
    }

    private Method getPlaceholderMethod() {
        // The lookup runs once per evaluator because the flag is set first, so PlaceholderAPI
        // enabled after the first call is not picked up.
        if (placeholderApiChecked) {
            return placeholderMethod;
        }
        placeholderApiChecked = true;
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (plugin == null || !plugin.isEnabled()) {
            placeholderMethod = null;
            return null;
        }
        try {
            Class<?> clazz = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            placeholderMethod = clazz.getMethod("setPlaceholders", Player.class, String.class);
        } catch (Exception ignored) {
            placeholderMethod = null;
        }
        return placeholderMethod;
    }
}
