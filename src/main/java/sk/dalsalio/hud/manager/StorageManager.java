/*
 * Keeps per-player HUD settings and avatar glyph numbers in data.yml inside the plugin's data
 * folder, holding the parsed YAML in memory and answering every read from it. Player data sits
 * under players.<uuid> (preferences, layout, pack-url), and avatar data sits under
 * avatars.<uuid>.glyph beside a shared avatars.next-glyph counter. Every setter changes the
 * in-memory tree and then writes the whole file, so no separate flush call is needed. Size and
 * option preferences are checked against fixed allowed sets both on write and on read, so a
 * hand-edited bad value falls back to its default.
 */
package sk.dalsalio.hud.manager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.theme.HudTheme;

/**
 * Správa dát hráčov a avatarov v súbore data.yml
 */
public class StorageManager {
    private final DalsalioHUD plugin;
    /**
     * Both fields are replaced on each reload, and every getter and setter goes through config.
     */
    private File file;
    private FileConfiguration config;

    /**
     * Loads the file at once, so the manager can be used straight after construction.
     */
    public StorageManager(DalsalioHUD plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.file = new File(plugin.getDataFolder(), "data.yml");
        // A missing file is created empty; an IOException here is only printed and loading still
        // goes on.
        if (!file.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = config.getConfigurationSection("players");
        boolean changed = false;
        if (players != null) {
            // Drop legacy per-player keys
            for (String key : players.getKeys(false)) {
                for (String legacy : List.of("offset", "layers")) {
                    if (players.contains(key + "." + legacy)) {
                        players.set(key + "." + legacy, null);
                        changed = true;
                    }
                }
            }
        }
        // Writes only when a legacy key was removed, so a plain reload does not rewrite the file.
        if (changed) save();
    }

    /**
     * Reads players.<uuid>.preferences.<key> and returns def when that key is absent.
     */
    public boolean preference(UUID uuid, String key, boolean def) {
        return config.getBoolean("players." + uuid + ".preferences." + key, def);
    }

    public HudTheme theme(UUID uuid) {
        return HudTheme.stored(config.getString("players." + uuid + ".preferences.theme", "original"));
    }

    /**
     * Stores the id of the parsed theme rather than the raw argument, and every call also forces
     * map-frame-theme to true.
     */
    public void setTheme(UUID uuid, String id) {
        HudTheme theme = HudTheme.parse(id);
        config.set("players." + uuid + ".preferences.theme", theme.id());
        config.set("players." + uuid + ".preferences.map-frame-theme", true);
        save();
    }

    public void setPreference(UUID uuid, String key, boolean value) {
        config.set("players." + uuid + ".preferences." + key, value);
        save();
    }

    public int markerSize(UUID uuid) {
        int value = config.getInt("players." + uuid + ".preferences.marker-size", 100);
        // A value outside the allowed set, such as a hand-edited 80, is read as 100.
        return Set.of(75, 100, 125, 150).contains(value) ? value : 100;
    }

    public void setMarkerSize(UUID uuid, int percent) {
        // The check runs before config is touched, so a rejected size changes and saves nothing.
        if (!Set.of(75, 100, 125, 150).contains(percent))
            throw new IllegalArgumentException("Marker size: 75, 100, 125 or 150");
        config.set("players." + uuid + ".preferences.marker-size", percent);
        save();
    }

    public int markerStyle(UUID uuid) {
        int base = switch (markerSize(uuid)) {
            case 75 -> 1;
            case 125 -> 2;
            case 150 -> 3;
            default -> 0;
        };
        // Sizes 100, 75, 125 and 150 map to 0, 1, 2 and 3 in the low two bits, and 4 is added when
        // marker-scaling is off (it defaults to on); for example, 125 with scaling off gives 2 | 4
        // = 6.
        return base | (preference(uuid, "marker-scaling", true) ? 0 : 4);
    }

    public int questLogSize(UUID uuid) {
        int value = config.getInt("players." + uuid + ".preferences.quest-log-size", 100);
        return Set.of(50, 75, 100, 125).contains(value) ? value : 100;
    }

    public void setQuestLogSize(UUID uuid, int percent) {
        if (!Set.of(50, 75, 100, 125).contains(percent))
            throw new IllegalArgumentException("Quest log size: 50, 75, 100 or 125");
        config.set("players." + uuid + ".preferences.quest-log-size", percent);
        save();
    }

    public String partySize(UUID uuid) {
        String value = config.getString("players." + uuid + ".preferences.party-size", "small");
        return Set.of("small", "medium", "large").contains(value) ? value : "small";
    }

    public void setPartySize(UUID uuid, String size) {
        if (!Set.of("small", "medium", "large").contains(size))
            throw new IllegalArgumentException("Party size");
        config.set("players." + uuid + ".preferences.party-size", size);
        save();
    }

    public String getLayout(UUID uuid) {
        String layout = config.getString("players." + uuid + ".layout");
        // A missing or blank layout both come back as null, so callers test only for null.
        return layout == null || layout.isBlank() ? null : layout;
    }

    public void setLayout(UUID uuid, String layoutCode) {
        config.set("players." + uuid + ".layout", layoutCode);
        save();
    }

    public void clearLayout(UUID uuid) {
        config.set("players." + uuid + ".layout", null);
        save();
    }

    public String getPackUrl(UUID uuid) {
        String url = config.getString("players." + uuid + ".pack-url");
        return url == null || url.isBlank() ? null : url;
    }

    public void setPackUrl(UUID uuid, String path) {
        // A null or blank path removes the key instead of storing an empty string.
        if (path == null || path.isBlank()) {
            config.set("players." + uuid + ".pack-url", null);
        } else {
            config.set("players." + uuid + ".pack-url", path);
        }
        save();
    }

    public int getAvatarGlyph(UUID uuid) {
        // Returns 0 when the player has no glyph stored.
        return config.getInt("avatars." + uuid + ".glyph", 0);
    }

    public void setAvatarGlyph(UUID uuid, int glyph) {
        config.set("avatars." + uuid + ".glyph", glyph);
        save();
    }

    public int getNextAvatarGlyph() {
        return config.getInt("avatars.next-glyph", 0);
    }

    /**
     * The counter is never advanced here; callers must read it and store the next value
     * themselves.
     */
    public void setNextAvatarGlyph(int glyph) {
        config.set("avatars.next-glyph", glyph);
        save();
    }

    /**
     * Clears the stored layout, offset and layers of every player.
     */
    public void resetHudStateForAllPlayers() {
        ConfigurationSection players = config.getConfigurationSection("players");
        // With no players section there is nothing to clear, and nothing is saved.
        if (players == null) return;

        boolean changed = false;
        // Only layout, offset and layers go; preferences, pack-url and avatar entries stay.
        for (String key : players.getKeys(false)) {
            String base = "players." + key;
            if (config.contains(base + ".layout")) {
                config.set(base + ".layout", null);
                changed = true;
            }
            if (config.contains(base + ".offset")) {
                config.set(base + ".offset", null);
                changed = true;
            }
            if (config.contains(base + ".layers")) {
                config.set(base + ".layers", null);
                changed = true;
            }
        }

        if (changed) {
            save();
        }
    }

    /**
     * An IOException is printed and swallowed, so the in-memory change stays and the file lags
     * behind until a later save succeeds.
     */
    private void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
