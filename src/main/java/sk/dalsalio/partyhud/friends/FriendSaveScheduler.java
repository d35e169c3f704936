/*
 * Saves a FriendService off the main thread after a 40-tick delay, keeping at most one pending
 * task per service in a shared map so repeated queue calls within the delay fold into one save.
 * The plugin is read reflectively from the service's field named plugin, and nothing is scheduled
 * when it is missing, disabled or has friends turned off.
 */
package sk.dalsalio.partyhud.friends;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Coalesces friend saves into one delayed asynchronous save task per service.
 */
public final class FriendSaveScheduler {

    private static final long SAVE_DELAY_TICKS = 40L;
    private static final Map<FriendService, BukkitTask> TASKS = new ConcurrentHashMap<>();
    private static volatile Field pluginField;

    private FriendSaveScheduler() {
    }

    public static void queue(FriendService service) {
        if (service == null) {
            return;
        }
        Plugin plugin = getPlugin(service);
        if (plugin == null || !plugin.isEnabled() || !FriendConfig.enabled(plugin)) {
            return;
        }
        // compute runs atomically for the key, so two concurrent calls cannot both schedule; for
        // example three calls within the 40 ticks still give one save.
        TASKS.compute(service, (key, existing) -> {
            if (existing != null && !existing.isCancelled()) {
                return existing;
            }
            return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                // The entry is removed before saving, so a queue call made while a save runs
                // schedules a fresh one instead of being folded into this one.
                TASKS.remove(key);
                try {
                    service.save();
                } catch (Throwable ex) {
                    plugin.getLogger().warning("Failed to save friends asynchronously: " + ex.getMessage());
                }
            }, SAVE_DELAY_TICKS);
        });
    }

    private static Plugin getPlugin(FriendService service) {
        Field field = pluginField;
        if (field == null) {
            field = pluginField = resolvePluginField(service.getClass());
        }
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(service);
            return value instanceof Plugin ? (Plugin) value : null;
        } catch (IllegalAccessException ex) {
            return null;
        }
    }

    private static Field resolvePluginField(Class<?> type) {
        try {
            Field field = type.getDeclaredField("plugin");
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
