/*
 * Builds one merged configuration from a fixed set of per-topic YAML files in the plugin's configs
 * folder, falling back to a legacy configuration for any key they lack. load must run before
 * config returns the merged view. It copies bundled defaults for missing files, runs the POI
 * migration, strips the deprecated protection section, and merges each file's root keys in list
 * order. On a first run that finds old-style files, it imports those files and rewrites their
 * values into the new files.
 */
package sk.dalsalio.gps.config;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class SplitConfigManager {
    /**
     * Canonical files, merged in this order, so a later file's root key replaces an earlier
     * file's.
     */
    private static final List<String> FILES = List.of(
            "core.yml",
            "navigation.yml",
            "input.yml",
            "integrations.yml",
            "poi.yml",
            "betonquest.yml"
    );

    /**
     * Old-style files, read only when none of the canonical files existed before load.
     */
    private static final List<String> LEGACY_FILES = List.of(
            "language.yml",
            "modes.yml",
            "effects.yml",
            "restrictions.yml",
            "favorites.yml",
            "gui.yml",
            "prompts.yml",
            "chat_suggestions.yml"
    );

    private final DalsalioGpsPlugin plugin;
    private final FileConfiguration legacyConfig;
    /**
     * Null until load runs; config serves legacyConfig until then.
     */
    private YamlConfiguration merged;

    public SplitConfigManager(DalsalioGpsPlugin plugin, FileConfiguration legacyConfig) {
        this.plugin = plugin;
        this.legacyConfig = legacyConfig;
    }

    public void load() {
        // Checked before ensureFiles, because copying the bundled defaults makes the canonical
        // files exist and would hide a first run.
        boolean hadCanonicalConfigs = hasAnyCanonicalConfig();
        ensureFiles();
        PlacesMigration.run(plugin, new File(new File(plugin.getDataFolder(), "configs"), "poi.yml"));
        // Removes poi from the fallback, so lookups on the merged view cannot fall back to poi
        // values from the legacy configuration once it becomes the defaults.
        legacyConfig.set("poi", null);
        pruneDeprecatedProtectionSection(new File(new File(plugin.getDataFolder(), "configs"), "core.yml"));
        merged = new YamlConfiguration();
        File configsDir = new File(plugin.getDataFolder(), "configs");
        for (String file : FILES) {
            mergeFile(new File(configsDir, file));
        }
        if (!hadCanonicalConfigs) {
            boolean importedLegacyLayout = false;
            for (String legacyFileName : LEGACY_FILES) {
                File legacyFile = new File(configsDir, legacyFileName);
                if (!legacyFile.exists()) {
                    continue;
                }
                // Merged after the canonical defaults, so a root key in a legacy file overrides
                // the same key from a freshly copied default file.
                mergeFile(legacyFile);
                importedLegacyLayout = true;
            }
            if (importedLegacyLayout) {
                migrateMergedValuesToCanonicalFiles(configsDir);
                plugin.getLogger().info("Legacy config files were imported into the new compact config layout (core.yml/navigation.yml/input.yml/...).");
            }
        }
        // Cleared after merging, so a protection section from any merged file, legacy ones
        // included, is not exposed; the defaults set next supply every key the merged files lack.
        merged.set("protection", null);
        merged.setDefaults(legacyConfig);
    }

    public FileConfiguration config() {
        return merged == null ? legacyConfig : merged;
    }

    private void ensureFiles() {
        File dir = new File(plugin.getDataFolder(), "configs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        for (String file : FILES) {
            File targetFile = new File(dir, file);
            if (targetFile.exists()) {
                continue;
            }
            // With replace set to false, the bundled resource under configs/ is copied to the same
            // relative path in the data folder.
            plugin.saveResource("configs/" + file, false);
        }
    }

    private boolean hasAnyCanonicalConfig() {
        File dir = new File(plugin.getDataFolder(), "configs");
        if (!dir.exists()) {
            return false;
        }
        for (String file : FILES) {
            if (new File(dir, file).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces whole root sections rather than merging deeply: if two files both define
     * navigation, only the later file's navigation survives.
     */
    private void mergeFile(File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String rootKey : yaml.getKeys(false)) {
            merged.set(rootKey, yaml.get(rootKey));
        }
    }

    private void pruneDeprecatedProtectionSection(File coreFile) {
        if (coreFile == null || !coreFile.exists()) {
            return;
        }
        YamlConfiguration coreConfig = YamlConfiguration.loadConfiguration(coreFile);
        if (!coreConfig.contains("protection")) {
            return;
        }
        coreConfig.set("protection", null);
        try {
            coreConfig.save(coreFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to remove deprecated protection section from core.yml: " + exception.getMessage());
        }
    }

    private void migrateMergedValuesToCanonicalFiles(File configsDir) {
        writeSections(new File(configsDir, "core.yml"), "language", "modes", "gui", "favorites");
        writeSections(new File(configsDir, "navigation.yml"), "navigation", "effects", "restrictions");
        writeSections(new File(configsDir, "input.yml"), "prompts", "chat_suggestions");
        writeSections(new File(configsDir, "integrations.yml"), "integrations");
        writeSections(new File(configsDir, "poi.yml"), "poi");
        writeSections(new File(configsDir, "betonquest.yml"), "betonquest");
    }

    /**
     * Loads the existing file so unrelated roots are kept, then overwrites each listed root with
     * the merged value and saves. A root missing from merged is set to null and so removed from
     * the file. Save failures are logged, not thrown.
     */
    private void writeSections(File targetFile, String... sectionRoots) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(targetFile);
        for (String sectionRoot : sectionRoots) {
            yaml.set(sectionRoot, merged.get(sectionRoot));
        }
        try {
            yaml.save(targetFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to migrate config file " + targetFile.getName() + ": " + exception.getMessage());
        }
    }
}
