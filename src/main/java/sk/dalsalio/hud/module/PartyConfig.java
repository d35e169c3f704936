/*
 * Static shortcuts that cast the given plugin to DalsalioHUD and forward to its party module, so
 * passing any other plugin type fails with ClassCastException.
 */
package sk.dalsalio.hud.module;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;

/** Static accessors for the party module's configuration and data folder. */
public final class PartyConfig {

    private PartyConfig() {
    }

    public static FileConfiguration get(Plugin plugin) {
        return ((DalsalioHUD) plugin).party().getConfig();
    }

    /**
     * Returns the party module's own subfolder, not the owner's data folder.
     */
    public static File folder(Plugin plugin) {
        return ((DalsalioHUD) plugin).party().getDataFolder();
    }

    public static void saveConfig(Plugin plugin) {
        ((DalsalioHUD) plugin).party().saveConfig();
    }

    public static void reloadConfig(Plugin plugin) {
        ((DalsalioHUD) plugin).party().reloadConfig();
    }
}
