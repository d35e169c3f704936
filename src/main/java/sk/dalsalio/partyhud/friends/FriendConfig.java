/*
 * Reads the friends settings from PartyConfig and decides whether SQLite storage can be used,
 * probing for the JDBC driver once and logging each kind of warning at most once while the class
 * is loaded.
 */
package sk.dalsalio.partyhud.friends;

import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.module.PartyConfig;

public final class FriendConfig {

    private static boolean warnedStorage;
    private static boolean warnedDriver;
    private static Boolean sqliteAvailable;

    private FriendConfig() {
    }

    public static boolean enabled(Plugin plugin) {
        // A null plugin counts as enabled; otherwise friends.enabled defaults to true.
        return plugin == null || PartyConfig.get(plugin).getBoolean("friends.enabled", true);
    }

    public static boolean useSqlite(Plugin plugin) {
        if (plugin == null) {
            return false;
        }
        String storage = PartyConfig.get(plugin).getString("friends.storage", "YAML");
        if (storage == null) {
            storage = "YAML";
        }
        // Matching ignores case, so sqlite or Sqlite also lead to the driver check; any other
        // value, including YAML, returns false.
        if (!"SQLITE".equalsIgnoreCase(storage)) {
            return false;
        }
        return sqliteDriverAvailable(plugin);
    }

    public static void ensureYaml(Plugin plugin) {
        if (plugin == null) {
            return;
        }
        String storage = PartyConfig.get(plugin).getString("friends.storage", "YAML");
        if (storage == null) {
            storage = "YAML";
        }
        // For SQLITE this only runs the driver probe so a missing driver gets reported; values
        // other than YAML get one warning.
        if ("SQLITE".equalsIgnoreCase(storage)) {
            sqliteDriverAvailable(plugin);
            return;
        }
        if (!"YAML".equalsIgnoreCase(storage) && !warnedStorage) {
            warnedStorage = true;
            plugin.getLogger().warning("friends.storage=" + storage + " is not supported; using YAML.");
        }
    }

    private static boolean sqliteDriverAvailable(Plugin plugin) {
        if (sqliteAvailable != null) {
            return sqliteAvailable;
        }
        try {
            // Catches Throwable, so class-loading errors as well as a missing class count as
            // unavailable; the answer is cached in sqliteAvailable and never rechecked.
            Class.forName("org.sqlite.JDBC");
            sqliteAvailable = Boolean.TRUE;
        } catch (Throwable t) {
            sqliteAvailable = Boolean.FALSE;
            if (!warnedDriver) {
                warnedDriver = true;
                plugin.getLogger().warning("friends.storage=SQLITE requires an SQLite JDBC driver; falling back to YAML.");
            }
        }
        return sqliteAvailable;
    }
}
