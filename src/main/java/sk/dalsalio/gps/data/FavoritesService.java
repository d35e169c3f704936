/*
 * Stores each player's favorite keys as a list in favorites.yml under a players path keyed by
 * UUID. The file is loaded once at construction and rewritten on every change. Reads return a
 * fresh ordered set; toggle and remove edit that copy and then write it back through save.
 */
package sk.dalsalio.gps.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class FavoritesService {
    private final DalsalioGpsPlugin plugin;
    private final File file;
    private YamlConfiguration cfg;

    public FavoritesService(DalsalioGpsPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "favorites.yml");
        load();
    }

    private void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }

        cfg = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns a new LinkedHashSet, so duplicates in the file collapse, file order is kept, and
     * callers may change the set without touching the stored list.
     */
    public Set<String> getFavorites(UUID uuid) {
        List<String> values = cfg.getStringList(path(uuid));
        return new LinkedHashSet<>(values);
    }

    public ToggleResult toggle(UUID uuid, String key, int maxFavorites) {
        Set<String> favorites = getFavorites(uuid);
        if (favorites.remove(key)) {
            save(uuid, favorites);
            return ToggleResult.REMOVED;
        }

        // Reached only when the key was absent. Example: with maxFavorites 3 and [a, b, c],
        // toggling d returns LIMIT_REACHED and writes nothing, while toggling b removes it; a
        // limit of 0 or less blocks every add.
        if (favorites.size() >= maxFavorites) {
            return ToggleResult.LIMIT_REACHED;
        }

        favorites.add(key);
        save(uuid, favorites);
        return ToggleResult.ADDED;
    }

    public boolean remove(UUID uuid, String key) {
        Set<String> favorites = getFavorites(uuid);
        boolean removed = favorites.remove(key);
        if (removed) {
            save(uuid, favorites);
        }
        return removed;
    }

    private void save(UUID uuid, Set<String> favorites) {
        // The whole file is written each time; if saving fails only a warning is logged, and the
        // change stays in memory until a later save succeeds.
        cfg.set(path(uuid), new ArrayList<>(favorites));
        try {
            cfg.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save favorites.yml: " + exception.getMessage());
        }
    }

    private String path(UUID uuid) {
        return "players." + uuid;
    }

    public enum ToggleResult {
        ADDED,
        REMOVED,
        LIMIT_REACHED
    }
}
