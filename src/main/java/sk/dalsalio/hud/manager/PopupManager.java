package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.HudPopup;

public class PopupManager {

    private final Map<String, HudPopup> popups = new HashMap<>();

    public void reload(DalsalioHUD plugin) {
        popups.clear();
        File folder = new File(plugin.getDataFolder(), "popup");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        // A missing or unreadable folder makes listFiles return null, which leaves no popups
        // loaded.
        if (files == null) return;

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                if (!config.isConfigurationSection(key)) continue;
                try {
                    HudPopup popup = new HudPopup(config.getConfigurationSection(key));
                    // Popups with the same key overwrite each other, and the one read last stays.
                    // The order of files from listFiles is not guaranteed.
                    popups.put(popup.getKey(), popup);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not load popup '" + key + "': " + e.getMessage());
                }
            }
        }
    }

    public boolean has(String name) {
        // Returns false for null rather than throwing.
        return name != null && popups.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public HudPopup get(String name) {
        // Unlike has, a null name throws NullPointerException here.
        return popups.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<HudPopup> getPopups() {
        return popups.values();
    }
}
