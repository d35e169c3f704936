package sk.dalsalio.hud.betonquest;

import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;

/** Installs the filter for BetonQuest's expected version-policy warnings on BetonQuest's logger. */
public final class BetonQuestWarningBridge {
    private final ExpectedVersionWarnings warnings;

    private BetonQuestWarningBridge(ExpectedVersionWarnings warnings) {
        this.warnings = warnings;
    }

    /** Returns null when BetonQuest is not installed, as there is nothing to filter. */
    public static BetonQuestWarningBridge install(DalsalioHUD plugin) {
        // Looked up by plugin name; without BetonQuest the bridge is never built and callers
        // receive null.
        Plugin betonQuest = plugin.getServer().getPluginManager().getPlugin("BetonQuest");
        if (betonQuest == null) return null;
        return new BetonQuestWarningBridge(ExpectedVersionWarnings.install(
                betonQuest.getLogger(), plugin.getServer().getMinecraftVersion()));
    }

    /**
     * Closes the filter that install placed on BetonQuest's logger.
     */
    public void close() {
        warnings.close();
    }
}
