/*
 * Keeps one minimap and at most one fullscreen map per player, keyed by UUID, and ties them to
 * player events. enableMinimap builds the layers, registers the minimap, spawns it and sends a
 * first update; disableMinimap removes it from the client. Joins restore saved settings and quits
 * queue a save before removal. World changes and respawns resend the layers, respawns a tick
 * later.
 */
package sk.dalsalio.minimap.listener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.ClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.SteerableLockedView;
import sk.dalsalio.minimap.clientside.gui.GuiMinimapPacketSender;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.CoordinatesOverlayRenderer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;

/** Holds the players' minimaps and open fullscreen maps and follows them through joins, deaths and worlds. */
public class MinimapListener implements Listener {
    /** Row of the coordinates text on maps drawn without the GUI font. */
    private static final int COORDINATES_Y = 118;

    private final DalsalioMinimap plugin;
    private final Map<UUID, Minimap> minimaps = new HashMap<>();
    /**
     * A read-only live view handed to other classes, so they see changes but cannot add or remove
     * minimaps.
     */
    private final Map<UUID, Minimap> minimapsView = Collections.unmodifiableMap(minimaps);
    private final Map<UUID, Fullscreen> fullscreens = new HashMap<>();

    public MinimapListener(DalsalioMinimap plugin) {
        this.plugin = plugin;
    }

    public Map<UUID, Minimap> getPlayerMinimaps() {
        return minimapsView;
    }

    /** Replaces the player's minimap by a new one with default settings, the player arrow and coordinates. */
    public Minimap enableMinimap(Player player) {
        // Clears any earlier minimap and fullscreen map first, so an earlier minimap's layers are
        // despawned before the new ones are sent.
        disableMinimap(player);
        ClientsideMinimapFactory factory = plugin.clientsideMinimapFactory();
        World world = player.getWorld();
        Minimap minimap = factory.createMinimap(player, Config.instance().defaultPosition,
                factory.createMinimapLayer(world, plugin.worldRendererProvider().get(world)));
        MinimapIcon arrow = plugin.iconProvider().getIcon("player");
        // Without a "player" icon the minimap gets no arrow layer.
        if (arrow != null) {
            minimap.secondaryLayers().put("player", new MarkerMinimapLayer(factory.createMinimapLayer(world, null),
                    new MinimapIconRenderer(arrow, arrow, true), false, false, null, 64, 64, 1F));
        }
        // Keys keep their insertion order and updates walk them in that order, so the arrow layer
        // is sent before the coordinates layer.
        minimap.secondaryLayers().put("__coords__", new SecondaryMinimapLayer(factory.createMinimapLayer(world, null),
                new CoordinatesOverlayRenderer(COORDINATES_Y), false, false, null, 64, 64, 0F));
        minimaps.put(player.getUniqueId(), minimap);
        // Spawned first, then filled by the first update.
        plugin.packetSender().spawnMinimap(minimap);
        minimap.update(plugin);
        return minimap;
    }

    /** Removes the player's minimap (and fullscreen map) from the client; the saved settings stay. */
    public void disableMinimap(Player player) {
        // Closed even when the player has no minimap, since a fullscreen map can be open on its
        // own.
        closeFullscreen(player);
        Minimap minimap = minimaps.remove(player.getUniqueId());
        if (minimap == null) return;
        plugin.packetSender().despawnMinimap(minimap);
        // The GUI sender is also told to forget the player.
        if (plugin.packetSender() instanceof GuiMinimapPacketSender sender) sender.forget(player);
    }

    /** Shows the fullscreen map and holds the player in a locked view until it is closed. */
    public SteerableLockedView openFullscreen(FullscreenMinimap minimap) {
        Player player = minimap.getHolder();
        // Only one fullscreen map per player: an open one is despawned and its view destroyed
        // first.
        closeFullscreen(player);
        SteerableLockedView view = plugin.steerableViewFactory().lockedView(player);
        fullscreens.put(player.getUniqueId(), new Fullscreen(minimap, view));
        minimap.spawn();
        return view;
    }

    public void closeFullscreen(Player player) {
        Fullscreen fullscreen = fullscreens.remove(player.getUniqueId());
        if (fullscreen == null) return;
        // The map is despawned before its locked view is released.
        fullscreen.minimap().despawn();
        fullscreen.view().destroy();
    }

    public FullscreenMinimap getFullscreenMinimap(Player player) {
        Fullscreen fullscreen = fullscreens.get(player.getUniqueId());
        return fullscreen == null ? null : fullscreen.minimap();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        restore(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Minimap minimap = minimaps.get(player.getUniqueId());
        // Queued before disableMinimap, which removes the minimap from the map it is read from.
        if (minimap != null) plugin.queueMinimapSave(minimap);
        disableMinimap(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        closeFullscreen(player);
        Minimap minimap = minimaps.get(player.getUniqueId());
        // Sent anew so that layers bound to the old world are skipped.
        if (minimap != null) minimap.respawn(plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Any fullscreen map closes on death, even when the death marker is off.
        closeFullscreen(player);
        Minimap minimap = minimaps.get(player.getUniqueId());
        // With the death marker off, the death point is neither recorded nor saved.
        if (minimap == null || !Config.instance().markers.deathMarker.enabled) return;
        minimap.setDeathPoint(plugin, player.getLocation());
        plugin.queueMinimapSave(minimap);
    }

    /** The respawn location applies after the event, so the layers are sent anew on the next tick. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            Minimap minimap = minimaps.get(player.getUniqueId());
            // Looked up when the task runs, so it is skipped if the minimap was disabled or the
            // player left in the meantime.
            if (minimap != null && player.isOnline()) minimap.respawn(plugin);
        });
    }

    /** Rebuilds the player's minimap from the saved settings (nothing while the pack or access is missing). */
    public void restore(Player player) {
        // A failure while loading saved settings is logged and does not reach the join handler, so
        // the join event goes on.
        try {
            plugin.playerDataStorage().restore(plugin, player);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Could not restore the minimap of " + player.getName(), exception);
        }
    }

    /**
     * Pairs the open fullscreen map with the locked view that holds the player, so both end
     * together.
     */
    private record Fullscreen(FullscreenMinimap minimap, SteerableLockedView view) {}
}
