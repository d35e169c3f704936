/*
 * Runs the minimap as a module of the HUD plugin. onEnable loads the config and block colours,
 * opens minimap.db in the data folder and builds the shared services: icons, packet sender, world
 * renderer, locked views, resource pack builder, entity radar and commands. It then registers the
 * listeners and tick tasks under the owner plugin and restores minimaps for players already
 * online. onDisable cancels the tasks, unregisters the placeholder expansions, closes fullscreen
 * maps, saves each open minimap and then closes the packet sender and the database. The accessors
 * return null until onEnable has run.
 */
package sk.dalsalio.minimap;

import com.mojang.brigadier.CommandDispatcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.minecraft.commands.CommandListenerWrapper;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.module.HudModule;
import sk.dalsalio.minimap.clientside.ClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.MinimapPacketSender;
import sk.dalsalio.minimap.clientside.SteerableViewFactory;
import sk.dalsalio.minimap.clientside.gui.GuiClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.gui.GuiMinimapPacketSender;
import sk.dalsalio.minimap.clientside.impl.LockedSteerableViewFactory;
import sk.dalsalio.minimap.command.MinimapCommand;
import sk.dalsalio.minimap.config.BlockConfig;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.injection.PassengerRewriter;
import sk.dalsalio.minimap.listener.MinimapBlockListener;
import sk.dalsalio.minimap.listener.MinimapListener;
import sk.dalsalio.minimap.listener.VersionedResourcePackDispatcher;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapProvider;
import sk.dalsalio.minimap.map.VisualSettingsManager;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.icon.provider.DefaultMinimapIconProvider;
import sk.dalsalio.minimap.map.icon.provider.MinimapIconProvider;
import sk.dalsalio.minimap.map.renderer.world.VanillaWorldMinimapRenderer;
import sk.dalsalio.minimap.map.renderer.world.WorldMinimapRenderer;
import sk.dalsalio.minimap.map.renderer.world.provider.MinimapWorldRendererProvider;
import sk.dalsalio.minimap.menu.EnomapMenuListener;
import sk.dalsalio.minimap.placeholder.CoordDashExpansion;
import sk.dalsalio.minimap.placeholder.EnomapExpansion;
import sk.dalsalio.minimap.quest.BetonQuestMarkers;
import sk.dalsalio.minimap.radar.EntityRadar;
import sk.dalsalio.minimap.resourcepack.MinimapResourcePackBuilder;
import sk.dalsalio.minimap.storage.MinimapPlayerDatabase;

/**
 * Implements MinimapProvider so the shared minimap code reaches the factory, packet sender, icon
 * provider and listener through this module.
 */
public final class DalsalioMinimap extends HudModule implements MinimapProvider {
    private CommandDispatcher<CommandListenerWrapper> commands;
    private GuiClientsideMinimapFactory clientsideMinimapFactory;
    private GuiMinimapPacketSender packetSender;
    private VanillaWorldMinimapRenderer worldRenderer;
    private MinimapWorldRendererProvider worldRendererProvider;
    private MinimapIconProvider iconProvider;
    private MinimapListener minimapListener;
    private MinimapBlockListener minimapBlockListener;
    private EnomapMenuListener menuListener;
    private LockedSteerableViewFactory steerableViewFactory;
    private MinimapPlayerDatabase playerDataStorage;
    private MinimapResourcePackBuilder resourcePackBuilder;
    private EntityRadar entityRadar;
    /**
     * Repeating tasks started in onEnable, kept so onDisable can cancel them.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();
    /**
     * Expansions registered with PlaceholderAPI, kept so onDisable can unregister them.
     */
    private final List<PlaceholderExpansion> expansions = new ArrayList<>();

    public DalsalioMinimap(DalsalioHUD owner) {
        super(owner, "minimap", "DalsalioMinimap");
    }

    @Override
    public void onEnable() {
        // Defaults are saved before loading, so a fresh install reads a complete config file.
        saveDefaultConfig();
        Config.load(getConfig());
        BlockConfig.load(getConfig().getConfigurationSection("block-colors"), getLogger());
        try {
            // A database that cannot be opened aborts enabling with IllegalStateException, before
            // any listener or task is registered.
            playerDataStorage = new MinimapPlayerDatabase(getDataFolder().toPath().resolve("minimap.db"));
        } catch (SQLException exception) {
            throw new IllegalStateException("Cannot open the minimap database", exception);
        }
        iconProvider = new DefaultMinimapIconProvider(this);
        clientsideMinimapFactory = new GuiClientsideMinimapFactory();
        packetSender = new GuiMinimapPacketSender(this);
        worldRenderer = new VanillaWorldMinimapRenderer();
        worldRendererProvider = new MinimapWorldRendererProvider(worldRenderer);
        steerableViewFactory = new LockedSteerableViewFactory(this);
        resourcePackBuilder = new MinimapResourcePackBuilder(this);
        entityRadar = new EntityRadar(this);
        commands = new CommandDispatcher<>();
        // Commands go into a Brigadier dispatcher owned by this module, which commands() exposes.
        new MinimapCommand(this).register(commands);

        menuListener = new EnomapMenuListener(this);
        VisualSettingsManager visualSettings = new VisualSettingsManager(this);
        minimapListener = new MinimapListener(this);
        minimapBlockListener = new MinimapBlockListener(this);
        // All listeners, including the marker wizard held by the menu listener, are registered
        // under owner().
        PluginManager plugins = getServer().getPluginManager();
        for (Listener listener : List.of(menuListener, menuListener.markerWizard(), visualSettings, minimapListener,
                minimapBlockListener, new VersionedResourcePackDispatcher(this))) {
            plugins.registerEvents(listener, owner());
        }
        // Visual settings tick every server tick, starting one tick after enabling.
        tasks.add(Bukkit.getScheduler().runTaskTimer(owner(), visualSettings::tick, 1L, 1L));
        // Radar layers are sampled every 2 ticks, their default interpolation interval.
        tasks.add(Bukkit.getScheduler().runTaskTimer(owner(), entityRadar::tick, 2L, 2L));

        // Expired rows are purged at startup; a failure is only logged, so the module still
        // enables.
        try {
            playerDataStorage.cleanupExpiredData(System.currentTimeMillis());
        } catch (SQLException exception) {
            getLogger().log(Level.WARNING, "Could not remove expired minimap data", exception);
        }
        menuListener.loadStoredPublicMarkers();
        BetonQuestMarkers.install(this);
        // Expansions are only created when PlaceholderAPI is enabled: one EnomapExpansion plus one
        // CoordDashExpansion for each Axis value, all registered together.
        if (plugins.isPluginEnabled("PlaceholderAPI")) {
            // EnomapExpansion covers everything DalsalioMinimapPlaceholders offers under the same id "enomap".
            expansions.add(new EnomapExpansion(this));
            for (CoordDashExpansion.Axis axis : CoordDashExpansion.Axis.values())
                expansions.add(new CoordDashExpansion(this, axis));
            expansions.forEach(PlaceholderExpansion::register);
        }
        // Players who are already online, as after a reload, get their minimaps restored here
        // because no join event will fire for them.
        for (Player player : Bukkit.getOnlinePlayers()) minimapListener.restore(player);
        getLogger().info("Minimap module enabled.");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first, so no tick runs while minimaps are saved and the database is
        // closed.
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        expansions.forEach(PlaceholderExpansion::unregister);
        expansions.clear();
        // Guards against an onEnable that failed before these fields were set, such as when the
        // database could not be opened.
        if (minimapListener != null && playerDataStorage != null) {
            // A copy is iterated, so changes to the live map during closing or saving cannot
            // disturb the loop.
            for (Minimap minimap : List.copyOf(minimapListener.getPlayerMinimaps().values())) {
                // Each fullscreen map is closed before its minimap is saved; a failed save is
                // logged and the loop moves on to the next player.
                minimapListener.closeFullscreen(minimap.holder());
                try {
                    playerDataStorage.save(minimap);
                } catch (Exception exception) {
                    getLogger().log(Level.WARNING, "Could not save the minimap of " + minimap.holder().getName(), exception);
                }
            }
        }
        // The packet sender is closed only after all saves have finished, and before the database.
        if (packetSender != null) packetSender.close();
        if (playerDataStorage != null) {
            try {
                playerDataStorage.close();
            } catch (Exception exception) {
                getLogger().log(Level.WARNING, "Could not close the minimap database", exception);
            }
        }
        getLogger().info("Minimap module disabled.");
    }

    public CommandDispatcher<CommandListenerWrapper> commands() {
        return commands;
    }

    @Override
    public ClientsideMinimapFactory clientsideMinimapFactory() {
        return clientsideMinimapFactory;
    }

    @Override
    public MinimapPacketSender packetSender() {
        return packetSender;
    }

    @Override
    public MinimapIconProvider iconProvider() {
        return iconProvider;
    }

    @Override
    public MinimapListener minimapListener() {
        return minimapListener;
    }

    public WorldMinimapRenderer worldRenderer() {
        return worldRenderer;
    }

    public MinimapWorldRendererProvider worldRendererProvider() {
        return worldRendererProvider;
    }

    public MinimapBlockListener minimapBlockListener() {
        return minimapBlockListener;
    }

    public EnomapMenuListener menuListener() {
        return menuListener;
    }

    public SteerableViewFactory steerableViewFactory() {
        return steerableViewFactory;
    }

    public MinimapPlayerDatabase playerDataStorage() {
        return playerDataStorage;
    }

    public MinimapResourcePackBuilder resourcePackBuilder() {
        return resourcePackBuilder;
    }

    public EntityRadar entityRadar() {
        return entityRadar;
    }

    /**
     * Looks the minimap up by UUID; null before onEnable or for a player without a minimap.
     */
    public Minimap getPlayerMinimap(Player player) {
        return minimapListener == null ? null : minimapListener.getPlayerMinimaps().get(player.getUniqueId());
    }

    public FullscreenMinimap getFullscreenMinimap(Player player) {
        return minimapListener == null ? null : minimapListener.getFullscreenMinimap(player);
    }

    /** The player's locked fullscreen view, or null while no fullscreen map is open. */
    public PassengerRewriter getPassengerRewriter(Player player) {
        // Delegates to the view factory's per-player map, and is null before onEnable as well.
        return steerableViewFactory == null ? null : steerableViewFactory.rewriter(player);
    }

    public void queueMinimapSave(Minimap minimap) {
        // Hands the save to the database queue, with this module's logger for errors; it needs
        // onEnable to have run, since playerDataStorage is null before that.
        playerDataStorage.queueSave(minimap, getLogger());
    }
}
