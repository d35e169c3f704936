package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.HudLayout;

public class LayoutManager {

    private final Map<String, HudLayout> layouts = new HashMap<>();
    private final List<HudLayout> defaults = new ArrayList<>();

    public void reload(DalsalioHUD plugin) {
        layouts.clear();
        File folder = new File(plugin.getDataFolder(), "layout");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        // A missing layout folder skips loading but still resets the defaults below, which then
        // end up empty.
        if (files != null) {
            for (File file : files) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                for (String key : config.getKeys(false)) {
                    if (!config.isConfigurationSection(key)) continue;
                    try {
                        HudLayout layout = new HudLayout(config.getConfigurationSection(key));
                        layouts.put(layout.getKey(), layout);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().log(Level.WARNING, "Could not load layout '" + key + "': " + e.getMessage());
                    }
                }
            }
        }

        // Defaults are resolved only after every file is read, so a default may name a layout from
        // any file. "layout.default" may be a list or a single string, and unknown names are
        // dropped without a warning: with default [main, missing] and only "main" loaded, one
        // default remains.
        defaults.clear();
        if (plugin.cfg().isList("layout.default")) {
            for (String name : plugin.cfg().getStringList("layout.default")) {
                if (has(name)) defaults.add(get(name));
            }
        } else if (plugin.cfg().isString("layout.default")) {
            String name = plugin.cfg().getString("layout.default");
            if (has(name)) defaults.add(get(name));
        }
    }

    public boolean has(String name) {
        return name != null && layouts.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Unlike has, a null name throws NullPointerException here, so callers check with has first.
     */
    public HudLayout get(String name) {
        return layouts.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<HudLayout> getLayouts() {
        return layouts.values();
    }

    /**
     * Returns the live list, which the next reload clears and refills.
     */
    public Collection<HudLayout> getDefaults() {
        return defaults;
    }
}
