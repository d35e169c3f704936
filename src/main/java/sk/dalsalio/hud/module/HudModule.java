/*
 * Gives each module its own subfolder inside the owner's data folder, with resource, save and
 * config methods modeled on a plugin's but scoped to that subfolder. The constructor creates the
 * subfolder, first importing a legacy sibling folder if the subfolder is absent. Resources are
 * read from the owner's bundled files under modules/<key>/, and the config is loaded lazily and
 * cached until reloaded. Logger, server, description and commands come straight from the owner, so
 * all modules share them.
 */
package sk.dalsalio.hud.module;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

import sk.dalsalio.hud.DalsalioHUD;

/** Plugin-like data folder, resource and config handling for a module of DalsalioHUD. */
public abstract class HudModule {

    private final DalsalioHUD owner;
    private final String key;
    private final File folder;
    private FileConfiguration config;

    protected HudModule(DalsalioHUD owner, String key, String legacyFolder) {
        this.owner = owner;
        this.key = key;
        this.folder = new File(owner.getDataFolder(), key);
        // The legacy folder is looked up beside the owner's data folder, not inside it.
        Path legacy = owner.getDataFolder().toPath().resolveSibling(legacyFolder);
        try {
            // Copy data from the legacy sibling folder once; the original is left in place
            if (!folder.exists() && Files.isDirectory(legacy)) {
                try (var paths = Files.walk(legacy)) {
                    for (Path source : paths.toList()) {
                        Path target = folder.toPath().resolve(legacy.relativize(source));
                        if (Files.isDirectory(source)) Files.createDirectories(target);
                        else if (Files.isRegularFile(source)) {
                            Files.createDirectories(target.getParent());
                            Files.copy(source, target);
                        }
                    }
                }
                getLogger().info("Imported " + legacyFolder + " data into " + key + "; original retained.");
            }
            // Runs whether or not an import happened, so the folder exists before any later save.
            Files.createDirectories(folder.toPath());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot import " + legacyFolder, exception);
        }
    }

    public DalsalioHUD owner() { return owner; }
    public File getDataFolder() { return folder; }
    public Logger getLogger() { return owner.getLogger(); }
    public Server getServer() { return owner.getServer(); }
    public boolean isEnabled() { return owner.isEnabled(); }
    public PluginDescriptionFile getDescription() { return owner.getDescription(); }

    public InputStream getResource(String path) {
        InputStream resource = owner.getResource("modules/" + key + "/" + path);
        // Only the minimap module falls back: gui-pack/assets/icon.png is retried as
        // default/pack/assets/icon.png.
        if (resource == null && key.equals("minimap") && path.startsWith("gui-pack/assets/")) {
            resource = owner.getResource("default/pack/" + path.substring("gui-pack/".length()));
        }
        return resource;
    }

    public void saveResource(String path, boolean replace) {
        // Normalizing before the prefix check rejects paths such as ../other.yml that would escape
        // the module folder.
        Path target = folder.toPath().resolve(path).normalize();
        if (!target.startsWith(folder.toPath())) throw new IllegalArgumentException(path);
        if (Files.exists(target) && !replace) return;
        try (InputStream resource = getResource(path)) {
            // I/O failures here and during the copy are rethrown as IllegalStateException.
            if (resource == null) throw new IllegalArgumentException("Missing module resource: " + path);
            Files.createDirectories(target.getParent());
            Files.copy(resource, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Loads on first access and then returns the cached object, so edits on disk show only after
     * reloadConfig.
     */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
        // Reloading keeps the cache in step with the file on disk, whether it was just written or
        // kept.
        reloadConfig();
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(folder, "config.yml"));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public PluginCommand getCommand(String name) { return owner.getCommand(name); }

    public abstract void onEnable();

    public abstract void onDisable();
}
