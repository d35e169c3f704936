package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.HudLayout;

/** Extra layouts from the display folder; they are built into the pack beside the regular layouts. */
public class DisplayManager {

    public record Display(HudLayout layout) { }

    private final Map<String, Display> displays = new HashMap<>();

    public void reload(DalsalioHUD plugin) {
        displays.clear();
        File folder = new File(plugin.getDataFolder(), "display");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                if (!config.isConfigurationSection(key)) continue;
                try {
                    HudLayout layout = new HudLayout(config.getConfigurationSection(key));
                    if (plugin.layouts().has(layout.getKey()))
                        throw new IllegalArgumentException("A layout with this name already exists.");
                    displays.put(layout.getKey(), new Display(layout));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not load display '" + key + "': " + e.getMessage());
                }
            }
        }
    }

    public boolean hasDisplays() {
        return !displays.isEmpty();
    }

    public Collection<Display> getDisplays() {
        return displays.values();
    }
}
