/*
 * Boots the GPS module inside the HUD host. On enable it loads the base config and layers the
 * split config over it, exports the bundled docs, builds the navigation services, and wires them
 * into listeners, a command object and a Bukkit service. NavigationManager is passed to chat
 * input, the GUI, the API, the command and the session listener, so it has to be built before all
 * of them. Until onEnable has run, the accessors return null and config() fails.
 */
package sk.dalsalio.gps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;

import sk.dalsalio.gps.api.DalsalioGpsApi;
import sk.dalsalio.gps.api.internal.DalsalioGpsApiImpl;
import sk.dalsalio.gps.command.GpsApiCommand;
import sk.dalsalio.gps.config.SplitConfigManager;
import sk.dalsalio.gps.data.FavoritesService;
import sk.dalsalio.gps.data.QuestRouteService;
import sk.dalsalio.gps.data.RoutePersistenceService;
import sk.dalsalio.gps.gui.GpsGuiListener;
import sk.dalsalio.gps.gui.GpsGuiService;
import sk.dalsalio.gps.input.ChatInputListener;
import sk.dalsalio.gps.input.ChatInputService;
import sk.dalsalio.gps.integration.BetonQuestBridge;
import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.gps.listener.PlayerSessionListener;
import sk.dalsalio.gps.nav.NavigationManager;
import sk.dalsalio.gps.util.DetailedErrorLogService;
import sk.dalsalio.gps.util.Message;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.module.HudModule;
import sk.dalsalio.minimap.quest.QuestMarkerMappings;

public final class DalsalioGpsPlugin extends HudModule {
    private GpsGuiService gui;
    private GpsApiCommand apiCommand;
    private Message message;
    private NavigationManager navigationManager;
    private DalsalioGpsApi apiService;
    private SplitConfigManager splitConfigManager;
    private DetailedErrorLogService detailedErrorLogService;
    private sk.dalsalio.minimap.quest.QuestMarkerMappings.Store questMarkerMappings;

    public DalsalioGpsPlugin(DalsalioHUD hub) {
        super(hub, "gps", "DalsalioGPS");
    }

    public GpsGuiService gui() {
        return gui;
    }

    public NavigationManager navigation() {
        return navigationManager;
    }

    public GpsApiCommand apiCommand() {
        return apiCommand;
    }

    public DalsalioGpsApi api() {
        return apiService;
    }

    /**
     * Before onEnable the store is null, so callers get the default mappings. After that, each
     * call returns whatever the store's reloadIfChanged yields.
     */
    public sk.dalsalio.minimap.quest.QuestMarkerMappings questMarkerMappings() {
        return questMarkerMappings == null
                ? sk.dalsalio.minimap.quest.QuestMarkerMappings.defaults()
                : questMarkerMappings.reloadIfChanged();
    }

    @Override
    public void onEnable() {
        // A literal "${" means the version placeholder in plugin.yml was not substituted at build
        // time. Enabling still carries on after the warning.
        if (getDescription().getVersion().contains("${")) {
            getLogger().warning("plugin.yml version token was not expanded. Rebuild the jar with Gradle before deploying.");
        }
        // saveDefaultConfig writes config.yml only when it is absent, and reloadConfig makes
        // getConfig reflect the disk copy. Both must happen before the split manager is given that
        // config.
        saveDefaultConfig();
        reloadConfig();
        splitConfigManager = new SplitConfigManager(this, super.getConfig());
        splitConfigManager.load();
        questMarkerMappings = new sk.dalsalio.minimap.quest.QuestMarkerMappings.Store(this);
        exportDeveloperApiFileOnFirstSetup();
        exportEulaFileOnFirstSetup();
        detailedErrorLogService = new DetailedErrorLogService(this);
        detailedErrorLogService.install();
        message = new Message(this);

        // The services are created in dependency order. navigationManager must be assigned before
        // chat input, the GUI, the API impl and the command receive it.
        QuestRouteService questRoutes = new QuestRouteService(this);
        IntegrationManager integrations = new IntegrationManager(this, questRoutes);
        BetonQuestBridge betonQuestBridge = new BetonQuestBridge(this);
        RoutePersistenceService routePersistence = new RoutePersistenceService(this);

        FavoritesService favorites = new FavoritesService(this);
        navigationManager = new NavigationManager(this, integrations, betonQuestBridge, routePersistence);
        ChatInputService chatInput = new ChatInputService(this, navigationManager, integrations);
        GpsGuiService guiService = new GpsGuiService(this, navigationManager, chatInput, integrations, favorites);
        apiService = new DalsalioGpsApiImpl(this, navigationManager, integrations);
        gui = guiService;
        apiCommand = new GpsApiCommand(navigationManager, integrations);
        // The listeners go in after every service exists. registerListeners reads the
        // navigationManager field, so this call cannot move above that assignment.
        registerListeners(guiService, chatInput);
        // Publishes the API under the host's owner plugin with Normal priority.
        // DalsalioGpsApiProvider.get() finds it through this registration.
        getServer().getServicesManager().register(DalsalioGpsApi.class, apiService, owner(), ServicePriority.Normal);
        getLogger().info("GPS module enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks let disable run even if enable stopped part way. Unregistering and
        // clearing apiService means the provider lookup no longer returns this instance.
        if (navigationManager != null) navigationManager.shutdown();
        if (apiService != null) {
            getServer().getServicesManager().unregister(apiService);
        }
        apiService = null;
        if (detailedErrorLogService != null) {
            detailedErrorLogService.uninstall();
            detailedErrorLogService = null;
        }
        getLogger().info("GPS module disabled.");
    }

    private void registerListeners(GpsGuiService guiService, ChatInputService chatInput) {
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new GpsGuiListener(guiService), owner());
        pluginManager.registerEvents(new ChatInputListener(this, chatInput), owner());
        pluginManager.registerEvents(new PlayerSessionListener(navigationManager), owner());
    }


    public Message msg() {
        return message;
    }

    /**
     * Re-runs the split config load. It needs the manager that onEnable creates.
     */
    public void reloadPlaces() {
        splitConfigManager.load();
    }

    /**
     * Settings come from the split manager rather than directly from getConfig, so every mode
     * lookup below goes through it.
     */
    public FileConfiguration config() {
        return splitConfigManager.config();
    }

    public boolean isModeEnabled(NavigationMode mode) {
        // HUD is always allowed. Other modes read modes.<lowercase name>, and only ACTIONBAR
        // defaults to true, so with no key present BOSSBAR and COMPASS are off.
        if (mode == NavigationMode.HUD) return true;
        return config().getBoolean("modes." + mode.name().toLowerCase(), mode == NavigationMode.ACTIONBAR);
    }

    public NavigationMode getDefaultMode() {
        // hudMode turns every mode except COMPASS into HUD, so default_mode "bossbar" gives HUD.
        // Because HUD is always enabled, the ACTIONBAR fallback only fires for "compass" when
        // modes.compass is false.
        NavigationMode mode = NavigationMode.hudMode(NavigationMode.fromConfig(config().getString("modes.default_mode", "hud")));
        if (isModeEnabled(mode)) return mode;
        return NavigationMode.ACTIONBAR;
    }

    private void exportDeveloperApiFileOnFirstSetup() {
        exportBundledDocIfMissing(
                "docs/DEVELOPER_API_COMPLETE.md",
                "DEVELOPER_API_COMPLETE.md",
                "developer API file"
        );
    }

    private void exportEulaFileOnFirstSetup() {
        exportBundledDocIfMissing(
                "docs/EULA.md",
                "EULA.md",
                "EULA file"
        );
    }

    /**
     * Copies a jar resource into the data folder once, and an existing file is left untouched
     * because of the exists check. A missing resource returns silently, and an IOException is only
     * logged, so onEnable continues either way.
     */
    private void exportBundledDocIfMissing(String resourcePath, String fileName, String label) {
        File target = new File(getDataFolder(), fileName);
        if (target.exists()) return;
        if (!getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
        }
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) return;
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().warning("Failed to export " + label + ": " + exception.getMessage());
        }
    }

}
