/*
 * Collects each player's minimap layer updates and turns them into one Adventure text Component
 * that a GuiOverlayHost displays, rebuilt on a one-tick timer. The layer callbacks (spawnLayer,
 * despawnLayer, updateLayer, updateIconLayer, captureTerrain, captureFullscreen) write metadata
 * grids and pixel buffers into a per-player Session and set its dirty flag. flush then samples the
 * holder's pose, lets the legacy helpers draw for legacy clients, and calls compose. compose
 * returns either a cached fullscreen composite or the terrain, frame, icon and coordinate pieces.
 * Each LayerState caches its component, and changes to its inputs clear that cache so only stale
 * pieces are rebuilt.
 */
package sk.dalsalio.minimap.clientside.gui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.common.pack.ResourcePackGuard;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.avatar.SkinHead;
import sk.dalsalio.hud.compat.ClientProfiles;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.party.PartyMapTracker;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.AbstractMinimapPacketSender;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MarkerIcons;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.map.renderer.encoder.SecondaryMapEncoder;
import sk.dalsalio.minimap.map.renderer.world.cache.CacheableWorldMinimapRenderer;
import sk.dalsalio.minimap.radar.RadarLayer;

/**
 * Every access to sessions happens while holding this instance's monitor, through a synchronized
 * method, a synchronized block, or a private helper reached only from one; captureTerrain releases
 * the monitor between its steps so the terrain copy runs unlocked.
 */
public final class GuiMinimapPacketSender extends AbstractMinimapPacketSender implements AutoCloseable, Listener {
    private final DalsalioMinimap plugin;
    /**
     * Receives the composed frames; flush treats a false result from set as not delivered and
     * tries again on a later tick, and clear removes the overlay.
     */
    private final GuiOverlayHost host = new GuiOverlayHost();
    /**
     * Legacy-client helpers: flush, compose and dataComponent route drawing through them instead
     * of the text overlay when the session is legacy.
     */
    private final LegacyTerrain legacyTerrain;
    private final LegacyMarkers legacyMarkers;
    private final LegacyFullscreen legacyFullscreen;
    /**
     * Told each tick whether a legacy-pose holder with a visible primary layer is moving; forget
     * reports the player as inactive.
     */
    private final MinimapMotionClock motionClock;
    /**
     * Per-player state keyed by player UUID; entries are created only by spawnLayer and removed
     * only by forget and close.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * The one-tick flush timer, cancelled by close.
     */
    private final BukkitTask flushTask;
    /**
     * Set once by close; it is volatile, and the task queued in relocateLegacy reads it without
     * taking the monitor.
     */
    private volatile boolean closed;
    /**
     * Counts frames that host.set accepted; exposed through submittedFrames.
     */
    private long submittedFrames;
    /**
     * Counts flush runs; every 20th run lets flush ask the host whether the overlay needs a
     * refresh.
     */
    private long flushTick;
    /**
     * Scratch buffer reused by every updateIconLayer call; only the first 640 bytes (five 128-byte
     * rows) are cleared, encoded and forwarded, and the reuse depends on that method holding the
     * monitor.
     */
    private final byte[] iconHeader = new byte[16384];

    /**
     * Encodes an icon layer into the first five metadata rows of its base layer and returns true,
     * or returns false without touching anything when the renderer is not a MinimapIconRenderer,
     * or when the layer is neither a radar, nor yaw-rotating, nor a marker with a known glyph.
     */
    public synchronized boolean updateIconLayer(Minimap map, SecondaryMinimapLayer layer) {
        if (!(layer.getRenderer() instanceof MinimapIconRenderer renderer)
                || !(layer instanceof RadarLayer) && !renderer.rotateWithHolderYaw()
                && !MarkerIcons.hasGlyph(renderer.icon().key())) return false;
        // A different skin head on a party tracker invalidates the cached icon, since
        // iconComponent bakes the head into the component it builds.
        if (layer instanceof PartyMapTracker.Layer tracker) {
            Session session = sessions.get(map.holder().getUniqueId());
            LayerState state = session == null ? null : session.layers.get(layer.getBaseLayer().mapId());
            if (state != null && state.head != tracker.head) {
                state.head = tracker.head;
                state.cached = null;
                session.dirty = true;
            }
        }
        // Only 128 x 5 = 640 bytes are sent, so clearing that prefix is enough to drop what the
        // previous call left there.
        Arrays.fill(iconHeader, 0, 640, (byte) 0);
        SecondaryMapEncoder.encodeSecondaryLayer(map, layer, iconHeader);
        // Goes through updateLayer, so the header rows reach the base layer's metadata only if the
        // player already has a session, and they dirty the session only when the copy changes
        // something updateLayer treats as significant.
        updateLayer(map.holder(), layer.getBaseLayer(), 0, 0, 128, 5, iconHeader);
        return true;
    }

    /**
     * Builds the three legacy helpers and the motion clock, registers the movement, teleport and
     * respawn handlers, seeds the terrain-cache defaults and starts the flush timer.
     */
    public GuiMinimapPacketSender(DalsalioMinimap plugin) {
        this.plugin = plugin;
        legacyTerrain = new LegacyTerrain(plugin);
        legacyMarkers = new LegacyMarkers(plugin);
        legacyFullscreen = new LegacyFullscreen(plugin);
        motionClock = new MinimapMotionClock(plugin.owner());
        if (legacyTerrain != null) Bukkit.getPluginManager().registerEvents(this, plugin.owner());
        FileConfiguration config = plugin.owner().getConfig();
        boolean changed = false;
        // Defaults (a 4 MiB idle budget, 5 idle seconds) are written and the file saved only when
        // a key is missing, so existing values are never overwritten.
        if (!config.isSet("minimap-terrain-cache.max-idle-mib")) {
            config.set("minimap-terrain-cache.max-idle-mib", 4);
            changed = true;
        }
        if (!config.isSet("minimap-terrain-cache.idle-seconds")) {
            config.set("minimap-terrain-cache.idle-seconds", 5);
            changed = true;
        }
        if (changed) plugin.owner().saveConfig();
        // First run after one tick, then every tick, on the server thread; captureTerrain reads
        // the two keys seeded above on every call.
        flushTask = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::flush, 1, 1);
    }

    /** Copies the changed rectangle into the layer's metadata and marks the session dirty when it differs. */
    @Override
    public synchronized void updateLayer(Player player, MinimapLayer layer, int x, int y,
            int columns, int rows, byte[] data) {
        // Rejects the whole update, with no partial copy, when closed, when the rectangle leaves
        // the 128 x 128 grid, or when data is shorter than columns * rows; for example x = 120
        // with columns = 10 fails because 130 > 128.
        if (closed || x < 0 || y < 0 || columns < 0 || rows < 0 || x + columns > 128
                || y + rows > 128 || data.length < columns * rows) return;
        Session session = sessions.get(player.getUniqueId());
        // Updates for a player whose session spawnLayer has not yet created are dropped.
        if (session == null) return;
        LayerState state = session.layers.computeIfAbsent(layer.mapId(), id -> new LayerState(layer));
        // The fullscreen marker is read before and after the copy so that a layer moving into or
        // out of the 109 and 178 states can be detected below.
        int before = fullscreenMagic(state);
        // A 20736-byte raw buffer is a 144 x 144 terrain window; for such layers only the packed
        // terrainSettings fields decide whether caches are cleared.
        boolean fixedSized = state.raw != null && state.raw.length == 20736;
        long beforeTerrain = fixedSized ? terrainSettings(state.metadata) : 0;
        boolean changed = false;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Row-major target index: x = 10, y = 2, row = 1, column = 3 gives 3 * 128 + 13 =
                // 397, read from data[1 * columns + 3].
                int index = (y + row) * 128 + x + column;
                byte value = data[row * columns + column];
                if (state.metadata[index] != value) {
                    state.metadata[index] = value;
                    changed = true;
                }
            }
        }
        // Terrain-window layers whose changed bytes leave terrainSettings equal keep their cached
        // component and do not dirty the session; other layers invalidate on any changed byte.
        if (changed && (!fixedSized || beforeTerrain != terrainSettings(state.metadata))) {
            state.cached = null;
            session.dirty = true;
        }
        int after = fullscreenMagic(state);
        // A layer that first reaches the 178 marker joins the generation most recently opened by
        // spawnFixedLayer; later updates here never reassign it.
        if (state.fullscreenGeneration == 0 && after == 178) {
            state.fullscreenGeneration = session.currentFullscreenGeneration;
        }
        // A visible layer entering or leaving either fullscreen marker bumps the background's
        // revision, which makes composeFullscreen rebuild instead of reusing its composite.
        if (changed && state.visible && (before == 109
                || before == 178 || after == 109
                || after == 178)) {
            reviseFullscreen(session, state);
        }
        // For style 13 at metadata offset 105 the holder's yaw is sampled, only when called on the
        // primary thread, and a real change dirties the session.
        if (GuiMinimapWire.unsigned(state.metadata, 105, 0) == 13) {
            if (Bukkit.isPrimaryThread() && sampleYaw(state, player)) session.dirty = true;
        }
    }

    /**
     * Packs the values that affect terrain drawing into one long so a single comparison spots a
     * change: variant from bit 0, zoom alias from bit 6, and the values at metadata offsets 33, 41
     * and 49 from bits 12, 20 and 28.
     */
    private static long terrainSettings(byte[] metadata) {
        return GuiMinimapWire.variant(metadata)
                | (long) GuiMinimapWire.zoomAlias(metadata) << 6
                | (long) GuiMinimapWire.unsigned(metadata, 33, 2) << 12
                | (long) GuiMinimapWire.unsigned(metadata, 41, 0) << 20
                | (long) GuiMinimapWire.unsigned(metadata, 49, 0) << 28;
    }

    /**
     * Returns the first metadata value read through GuiMinimapWire.unsigned, or 0 when the first
     * byte is -98; 109 marks a fullscreen background and 178 a fullscreen data layer.
     */
    static int fullscreenMagic(LayerState state) {
        return state.metadata[0] == -98
                ? 0 : GuiMinimapWire.unsigned(state.metadata, 0, 0);
    }

    /**
     * Bumps the revision of the layer whose map id equals this layer's generation, which is the
     * background spawnFixedLayer registered; nothing happens when no layer has that id.
     */
    private static void reviseFullscreen(Session session, LayerState state) {
        LayerState background = session.layers.get(
                state.fullscreenGeneration);
        if (background != null) background.fullscreenRevision++;
    }

    /**
     * Spawns the layer as usual and then opens a fullscreen generation named after its map id: the
     * layer becomes its own generation, and layers that later reach the 178 marker in updateLayer
     * adopt the same id.
     */
    @Override
    public synchronized void spawnFixedLayer(Player player, MinimapLayer layer) {
        spawnLayer(player, layer);
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.currentFullscreenGeneration = layer.mapId();
            session.layers.get(layer.mapId()).fullscreenGeneration = layer.mapId();
        }
    }

    /**
     * Creates the session on first use, choosing the legacy path from the player's client profile
     * at that moment; the flag is final, so it holds for the session's whole life.
     */
    @Override
    public synchronized void spawnLayer(Player player, MinimapLayer layer) {
        if (closed) return;
        UUID world = player.getWorld().getUID();
        Session session = sessions.computeIfAbsent(player.getUniqueId(),
                id -> new Session(world, ClientProfiles.legacy(player)));
        // Entering another world discards every layer, the fullscreen composite and the smoothed
        // pose, since their contents and origins belong to the old world.
        if (!session.world.equals(world)) {
            session.layers.clear();
            session.clearFullscreenCache();
            session.pose.reset();
            session.world = world;
        }
        LayerState state = session.layers.computeIfAbsent(layer.mapId(), id -> new LayerState(layer));
        // Re-showing a hidden layer that belongs to a fullscreen generation changes what the
        // composite must contain, so its background's revision is bumped.
        if (!state.visible && state.fullscreenGeneration != 0) reviseFullscreen(session, state);
        state.visible = true;
        session.dirty = true;
    }

    /**
     * Only hides the layer and drops its component; flush removes hidden layers after composing,
     * so the state survives until then and is reused if spawnLayer shows it again first.
     */
    @Override
    public synchronized void despawnLayer(Player player, MinimapLayer layer) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        LayerState state = session.layers.get(layer.mapId());
        if (state != null) {
            if (state.visible && state.fullscreenGeneration != 0) reviseFullscreen(session, state);
            state.visible = false;
            state.cached = null;
            session.dirty = true;
        }
    }

    /** Stores the 144x144 terrain window around the holder for the primary layer. */
    public void captureTerrain(Minimap map, byte[] units) {
        Player player = map.holder();
        Location source = player.getLocation();
        // World-cached terrain is centred on the smoothed pose rather than the raw location, the
        // same position compose passes to terrainPose.
        boolean world = map.primaryLayer().renderer() instanceof CacheableWorldMinimapRenderer;
        if (world) {
            synchronized (this) {
                Session session = sessions.get(player.getUniqueId());
                if (session != null && session.pose.initialized
                        && session.world.equals(player.getWorld().getUID())) {
                    source.setX(session.pose.x());
                    source.setZ(session.pose.z());
                }
            }
        }
        // The default origin puts the holder at the window centre: block 1000 gives origin 928,
        // covering blocks 928 to 1071.
        int chosenOriginX = source.getBlockX() - 72;
        int chosenOriginZ = source.getBlockZ() - 72;
        // The previous origin is kept while TerrainWindow.contains accepts the source position, so
        // the window does not move on every capture.
        if (world) synchronized (this) {
            Session session = sessions.get(player.getUniqueId());
            if (session == null || closed) return;
            LayerState state = session.layers.get(map.primaryLayer().mapId());
            if (session.world.equals(player.getWorld().getUID())
                    && state != null && state.raw != null && TerrainWindow.contains(source.getX(),
                    source.getZ(), state.originX, state.originZ)) {
                chosenOriginX = state.originX;
                chosenOriginZ = state.originZ;
            }
        }
        // 144 x 144 = 20736 bytes, the length compose and preparePose use to recognise a terrain
        // window.
        byte[] terrain = new byte[20736];
        if (map.primaryLayer().renderer() instanceof CacheableWorldMinimapRenderer renderer) {
            World bukkitWorld = player.getWorld();
            // The idle-cache settings are read from the config on every capture, so a reloaded
            // config applies on the next one.
            renderer.getWorldMapCache().configureIdleCache(plugin.owner().getConfig().getInt(
                    "minimap-terrain-cache.max-idle-mib", 4), plugin.owner().getConfig()
                    .getDouble("minimap-terrain-cache.idle-seconds", 5.0));
            // Registers which chunks this viewer's window needs before copying from the cache.
            renderer.getWorldMapCache().setViewerChunks(player.getUniqueId(), TerrainWindow.keys(
                    bukkitWorld, chosenOriginX, chosenOriginZ));
            TerrainWindow.copy(chosenOriginX, chosenOriginZ, terrain, (x, z) ->
                    renderer.getWorldMapCache().get(bukkitWorld, x, z));
        } else {
            // Fallback for other renderers: the caller's 128 x 128 units are mirrored on both axes
            // and padded by 8 cells per side through clamping, so x = 0 and x = 8 both read index
            // column 127 and x = 143 reads index column 0.
            for (int y = 0; y < GuiMinimapWire.TERRAIN_WIDTH; y++) {
                for (int x = 0; x < GuiMinimapWire.TERRAIN_WIDTH; x++) {
                    int sourceX = Math.max(0, Math.min(127, x - 8));
                    int sourceY = Math.max(0, Math.min(127, y - 8));
                    terrain[y * GuiMinimapWire.TERRAIN_WIDTH + x] = units[(127 - sourceY) * 128 + (127 - sourceX)];
                }
            }
        }
        synchronized (this) {
            Session session = sessions.get(player.getUniqueId());
            if (session == null || closed) return;
            LayerState state = session.layers.computeIfAbsent(map.primaryLayer().mapId(), id -> new LayerState(map.primaryLayer()));
            // The new buffer is stored, and the session dirtied, only when the origin or the
            // contents changed.
            if (state.originX != chosenOriginX || state.originZ != chosenOriginZ || !Arrays.equals(state.raw, terrain)) {
                state.raw = terrain;
                state.originX = chosenOriginX;
                state.originZ = chosenOriginZ;
                state.cached = null;
                session.dirty = true;
            }
        }
    }

    /**
     * Stores one 128 x 128 fullscreen tile turned a quarter: output cell (x, y) reads raw[(127 -
     * x) * 128 + y], so (0, 0) takes raw[16256] and (127, 0) takes raw[0]. An identical tile is
     * ignored; a changed visible one bumps its background's revision.
     */
    public synchronized void captureFullscreen(Player player, MinimapLayer layer, byte[] raw) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || closed) return;
        LayerState state = session.layers.computeIfAbsent(layer.mapId(), id -> new LayerState(layer));
        byte[] oriented = new byte[16384];
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                oriented[y * 128 + x] = raw[(127 - x) * 128 + y];
            }
        }
        if (Arrays.equals(state.raw, oriented)) return;
        state.raw = oriented;
        state.cached = null;
        session.dirty = true;
        if (state.visible) reviseFullscreen(session, state);
    }

    /**
     * Runs every tick on the server thread and handles each online session in turn; sessions of
     * offline players stay untouched until forget removes them.
     */
    private synchronized void flush() {
        if (closed) return;
        flushTick++;
        // True on every 20th run, limiting host.needsRefresh checks to one per 20 ticks.
        boolean now = flushTick % 20 == 0;
        for (var entry : sessions.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            Session session = entry.getValue();
            if (player == null || !player.isOnline()) continue;
            // Catches world changes that happened without a spawnLayer call, resetting the session
            // just as spawnLayer does.
            if (!player.getWorld().getUID().equals(session.world)) {
                session.layers.clear();
                session.clearFullscreenCache();
                session.pose.reset();
                session.world = player.getWorld().getUID();
                session.dirty = true;
            }
            long tick = player.getWorld().getGameTime();
            preparePose(player, session, tick);
            if (session.legacy) legacyFullscreen.render(player, session);
            if (session.legacy) legacyTerrain.render(player, session);
            // A yaw turn whose duration has run out is settled here, so the next icon is built
            // with a static yaw and tick 0.
            for (LayerState state : session.layers.values()) {
                if (state.visible && state.yawInitialized && !state.yawSettled
                        && tick - state.yawTick > state.yawDuration) {
                    state.yawFrom = state.yawTo;
                    state.yawSettled = true;
                    state.cached = null;
                    session.dirty = true;
                }
            }
            // Without a dirty flag or a due refresh the session is skipped and compose is not
            // called.
            boolean refresh = now && host.needsRefresh(player);
            if (!session.dirty && !refresh) continue;
            Component frame = compose(player, session);
            // A periodic refresh resubmits the frame even when it is unchanged.
            if (!refresh && frame.equals(session.lastSubmitted)) {
                session.dirty = false;
            } else if (frame.equals(Component.empty())) {
                host.clear(player);
                session.dirty = false;
            } else if (host.set(player, frame)) {
                session.dirty = false;
                submittedFrames++;
            }
            if (!session.dirty) session.lastSubmitted = frame;
            // Layers hidden by despawnLayer are removed here, after composing; this runs even when
            // the host refused the frame.
            session.layers.values().removeIf(layer -> !layer.visible);
        }
    }

    /**
     * Samples the holder's smoothed pose and marks what depends on it stale: the motion clock, the
     * terrain window, pose-styled layers, party heads and moving radar layers. It runs under the
     * monitor held by flush.
     */
    private void preparePose(Player player, Session session, long tick) {
        var location = player.getLocation();
        boolean pose = session.pose.sample(location.getX(), location.getZ(), tick);
        Minimap map = plugin.getPlayerMinimap(player);
        if (map == null) return;
        LayerState primary = session.layers.get(map.primaryLayer().mapId());
        // The clock is active only for a legacy-pose session whose primary layer is visible while
        // no resource pack is loading, and it is told whether the pose moved since the previous
        // sample.
        motionClock.sample(player, session.pose instanceof LegacyPlayerPose
                && primary != null && primary.visible && !ResourcePackGuard.isLoading(player),
                session.pose.x() != session.pose.previousX()
                || session.pose.z() != session.pose.previousZ());
        // Re-capture the terrain once the holder drifts 3 blocks from the window centre.
        if (primary != null && primary.visible && primary.raw != null
                && primary.raw.length == 20736
                && (Math.abs(session.pose.x() - primary.originX - 72.0) >= 3.0
                || Math.abs(session.pose.z() - primary.originZ - 72.0) >= 3.0)) {
            // Example: origin 100 and pose x 174.5 give 2.5, no capture; pose x 175 gives 3.0 and
            // triggers one. Non-cacheable renderers are first rendered into fresh units, since
            // captureTerrain reads them in that case.
            byte[] units = new byte[16384];
            if (!(map.primaryLayer().renderer() instanceof CacheableWorldMinimapRenderer)) {
                map.primaryLayer().renderer().render(map, map.primaryLayer(), units);
            }
            // flush already holds the monitor here; captureTerrain's synchronized blocks re-enter
            // it.
            captureTerrain(map, units);
        }
        // Layers with style 11 to 14 at metadata offset 105 depend on the pose, so a pose change
        // clears their components.
        if (pose) {
            session.dirty = true;
            for (LayerState state : session.layers.values()) {
                int style = GuiMinimapWire.unsigned(state.metadata, 105, 0);
                if (style >= 11
                        && style <= 14) {
                    state.cached = null;
                }
            }
        }
        for (SecondaryMinimapLayer layer : map.secondaryLayers().values()) {
            if (layer instanceof PartyMapTracker.Layer body && body.head != null) {
                LayerState state = session.layers.get(layer.getBaseLayer().mapId());
                // Camera-terrain clients compare both the camera pose and the predicted moving
                // pose; others compare only the holder-relative head pose. A difference stores the
                // new pose, clears the icon and dirties the session.
                if (ClientProfiles.of(player).cameraTerrain()) {
                    var poseValue = cameraHeadPose(player, body);
                    var moving = cameraMovingHeadPose(player, body);
                    if (state != null && (!poseValue.equals(state.cameraHeadPose)
                            || !Objects.equals(moving, state.headPose))) {
                        state.cameraHeadPose = poseValue;
                        state.headPose = moving;
                        state.cached = null;
                        session.dirty = true;
                    }
                } else {
                    var poseValue = headPose(player, session, body);
                    if (state != null && !poseValue.equals(state.headPose)) {
                        state.headPose = poseValue;
                        state.cached = null;
                        session.dirty = true;
                    }
                }
            }
            // A moving radar layer is re-rendered every tick until one tick past its sample
            // interval, so sample tick 100 with interval 20 keeps it fresh through tick 121.
            if (layer instanceof RadarLayer radar
                    && (radar.deltaX() != 0 || radar.deltaZ() != 0)) {
                LayerState state = session.layers.get(layer.getBaseLayer().mapId());
                if (state != null && state.visible
                        && tick <= radar.sampleTick() + radar.intervalTicks() + 1) {
                    state.cached = null;
                    session.dirty = true;
                }
            }
        }
    }

    /** Feeds accepted non-teleport movement into the legacy pose. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public synchronized void acceptedMovement(PlayerMoveEvent event) {
        // MONITOR with ignoreCancelled observes only moves that went through; teleports are
        // excluded here, as PlayerTeleportEvent extends PlayerMoveEvent, and only sessions holding
        // a LegacyPlayerPose are fed. Moves across worlds or without a destination are ignored.
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || !(session.pose instanceof LegacyPlayerPose pose)
                || event instanceof PlayerTeleportEvent) return;
        var from = event.getFrom();
        var to = event.getTo();
        if (to != null && from.getWorld().equals(to.getWorld())) {
            pose.observe(from.getX(), from.getZ(), to.getX(), to.getZ(),
                    event.getPlayer().getWorld().getGameTime());
        }
    }

    /**
     * Updates the layer's yaw turn and returns true when anything changed. Yaw is normalised to
     * [0, 360): -90 becomes 270. A new target starts from the angle currently shown: from 0, to
     * 90, yawTick 100, duration 10 and now 105 give progress 0.5, so from becomes 45, the next
     * duration min(10, 5) = 5 ticks, and the target the new yaw.
     */
    private boolean sampleYaw(LayerState state, Player player) {
        long now = player.getWorld().getGameTime();
        double yaw = ((player.getLocation().getYaw() % 360.0) + 360.0) % 360.0;
        // The first sample jumps straight to the current yaw with no turn.
        if (!state.yawInitialized) {
            state.yawInitialized = true;
            state.yawTo = yaw;
            state.yawFrom = yaw;
            state.yawTick = now;
            state.yawSettled = true;
            state.cached = null;
            return true;
        }
        // Differences under 1e-5 degrees, measured the short way round, leave the state and the
        // cache alone.
        if (Math.abs(shortestAngle(yaw - state.yawTo)) < 1e-05) return false;
        double progress = Math.max(0, Math.min(1, (double) (now - state.yawTick) / state.yawDuration));
        state.yawFrom += shortestAngle(state.yawTo - state.yawFrom) * progress;
        state.yawDuration = (int) Math.max(1, Math.min(10, now - state.yawTick));
        state.yawTo = yaw;
        state.yawTick = now;
        state.yawSettled = false;
        state.cached = null;
        return true;
    }

    /**
     * Wraps an angle difference into [-180, 180): 350 gives -10 and -190 gives 170, so
     * interpolation turns the short way.
     */
    private static double shortestAngle(double delta) {
        return ((delta + 540) % 360 + 360) % 360 - 180;
    }

    /**
     * Resolves the font key for a piece of the map: the frame style is capped at 5, and clients
     * whose profile uses legacy terrain get frame 0 for every font except the coordinate one.
     */
    private Key mapFont(Player player, String base, int variant) {
        Minimap map = plugin.getPlayerMinimap(player);
        int frame = map == null ? 0 : Math.min(5, map.frameStyle());
        if (ClientProfiles.of(player).legacyTerrain() && !base.equals("coords")) frame = 0;
        return GuiMinimapWire.font(base, variant, frame);
    }

    /**
     * Builds one frame: a fullscreen composite when a complete background exists, otherwise
     * terrain windows with their frames, then icons in depth order, then coordinate rasters, all
     * appended to one text builder. For legacy sessions most pieces are drawn through
     * legacyMarkers between begin and end, and the returned component holds only what the overlay
     * still needs.
     */
    private Component compose(Player player, Session session) {
        Minimap minimap = plugin.getPlayerMinimap(player);
        int frameStyle = minimap == null ? 0 : minimap.frameStyle();
        // A frame style change affects every font key, so all cached and posed components are
        // discarded first.
        if (session.layoutFrame != frameStyle) {
            for (LayerState layer : session.layers.values()) {
                layer.cached = null;
                layer.posedTerrain = null;
            }
            session.layoutFrame = frameStyle;
        }
        TextComponent.Builder output = Component.text();
        LayerState fixed = fullscreenBackground(session);
        // Fullscreen takes precedence over the minimap: legacy markers are hidden and nothing else
        // is composed.
        if (fixed != null) {
            if (legacyMarkers != null) legacyMarkers.hide(player);
            return composeFullscreen(session, fixed);
        }
        if (session.legacy) legacyMarkers.begin(player, session.pose);
        // Outside fullscreen the composite is dropped, so a later fullscreen frame rebuilds it.
        session.clearFullscreenCache();
        for (LayerState layer : session.layers.values()) {
            // Only visible 144 x 144 terrain windows with style 10 at metadata offset 105 draw
            // terrain and a frame.
            if (!layer.visible || layer.raw == null
                    || layer.raw.length != 20736
                    || GuiMinimapWire.unsigned(layer.metadata, 105, 0) != 10) continue;
            if (!session.legacy) {
                // Terrain runs are derived once per raw buffer, and deriving them invalidates the
                // posed terrain built from the old runs.
                if (layer.cached == null) {
                    layer.cached = GuiMinimapWire.terrainRuns(layer.raw);
                    layer.posedTerrain = null;
                }
                var pose = ClientProfiles.of(player).cameraTerrain()
                        ? GuiMinimapWire.cameraTerrainPose(layer.originX, layer.originZ, layer.metadata)
                        : GuiMinimapWire.terrainPose(session.pose.x, session.pose.z,
                        layer.originX, layer.originZ, session.pose.dx, session.pose.dz,
                        session.pose.tick, layer.metadata);
                // The posed terrain is rebuilt only when the pose key changes; the key's low 14
                // bits are compared with pose.alias() to choose between repositioning and a full
                // rebuild.
                if (layer.posedTerrain == null || layer.poseKey != pose.key()) {
                    // With the same alias only the offset changed, so the posed terrain is repositioned.
                    layer.posedTerrain = layer.posedTerrain != null
                            && (layer.poseKey & 0x3fffL) == pose.alias()
                            ? GuiMinimapWire.reposeTerrain(layer.posedTerrain, pose)
                            : GuiMinimapWire.posedTerrain(layer.cached, GuiMinimapWire.style(
                            mapFont(player, "pose_raster",
                                    GuiMinimapWire.variant(layer.metadata)), 0), pose);
                    layer.poseKey = pose.key();
                }
                output.append(layer.posedTerrain);
            }
            // The frame is the low 3 bits at offset 41 and the shape is capped at 3; both go into
            // the style colour as frame | shape << 3, so frame 2 and shape 1 give 10, and the
            // frame is drawn as four quads.
            int frame = GuiMinimapWire.unsigned(layer.metadata, 41, 0) & 7;
            int shape = Math.min(3,
                    GuiMinimapWire.unsigned(layer.metadata, 49, 0));
            // Legacy clients get the frame through legacyMarkers and no overlay quads.
            if (session.legacy) {
                legacyMarkers.frame(player, Math.min(5, frame),
                        GuiMinimapWire.variant(layer.metadata));
                continue;
            }
            for (int part = 0; part < 4; part++) {
                output.append(GuiMinimapWire.quad(GuiMinimapWire.style(mapFont(player,
                        "frame_" + Math.min(5, frame),
                        GuiMinimapWire.variant(layer.metadata)), frame | (shape << 3)), part));
            }
        }
        var map = plugin.getPlayerMinimap(player);
        // Secondary layers are drawn in ascending depth, each only if HudAccess allows it for this
        // player and its metadata byte 256 is 4.
        if (map != null) map.secondaryLayers().values().stream()
                .sorted(Comparator.comparingDouble(SecondaryMinimapLayer::getDepth))
                .forEach(secondary -> {
                    if (!HudAccess.layer(player, secondary)) return;
                    LayerState state = session.layers.get(secondary.getBaseLayer().mapId());
                    if (state == null || !state.visible || state.metadata[256] != 4) return;
                    if (!(secondary.getRenderer() instanceof MinimapIconRenderer renderer)) return;
                    // Legacy sessions rebuild every icon each frame, since the legacy path shows
                    // markers through legacyMarkers as a side effect inside the begin and end
                    // pair.
                    if (state.cached == null || session.legacy) state.cached = iconComponent(player, session, secondary, renderer, state);
                    output.append(state.cached);
                });
        // Coordinate rasters come from visible layers whose byte 128 is 4 and whose value at
        // offset 1 reads 255.
        for (LayerState layer : session.layers.values()) {
            if (!layer.visible || layer.metadata[128] != 4
                    || GuiMinimapWire.unsigned(layer.metadata, 1, 1) != 255) continue;
            if (layer.cached == null) {
                // The raster is built from a copy with the 640 header bytes and two single bytes
                // cleared, so the layer's own metadata keeps them.
                byte[] metadata = layer.metadata.clone();
                Arrays.fill(metadata, 0, 640, (byte) 0);
                metadata[16383] = 0;
                metadata[16256] = 0;
                layer.cached = GuiMinimapWire.raster(metadata, 0,
                        metadata.length, GuiMinimapWire.style(mapFont(player, "coords",
                                GuiMinimapWire.variant(layer.metadata)), 0xffffff),
                        0, true);
            }
            output.append(layer.cached);
        }
        // Closes the legacy marker pass opened before the terrain loop.
        if (session.legacy) legacyMarkers.end(player);
        return output.asComponent();
    }

    // A metadata layer (0x6d) is only the background when a visible data layer (0xb2)
    // of the same generation with a non-zero size exists.
    static LayerState fullscreenBackground(Session session) {
        // Returns null when no background qualifies; when several do, the last one in the layers
        // map's insertion order wins.
        LayerState selected = null;
        for (LayerState layer : session.layers.values()) {
            if (!layer.visible || fullscreenMagic(layer) != 109) continue;
            boolean completeData = session.layers.values().stream().anyMatch(data -> data.visible
                    && data.fullscreenGeneration == layer.fullscreenGeneration
                    && fullscreenMagic(data) == 178
                    && GuiMinimapWire.unsigned(data.metadata, 24, 0) > 0
                    && GuiMinimapWire.unsigned(data.metadata, 32, 0) > 0);
            if (completeData) selected = layer;
        }
        return selected;
    }

    /**
     * Chooses the encoding by layer kind in this order: skin heads of party trackers (non-legacy
     * only), radar layers, yaw-rotating icons, glyph markers, custom icons without a glyph, and
     * finally per-icon pose fonts. The zoom alias splits into zoom (low 5 bits) and zoomStart (the
     * rest): alias 70 gives zoom 6 and zoomStart 2.
     */
    private Component iconComponent(Player player, Session session, SecondaryMinimapLayer secondary,
                                    MinimapIconRenderer renderer, LayerState layer) {
        byte[] metadata = layer.metadata;
        int variant = GuiMinimapWire.variant(metadata);
        int alias = GuiMinimapWire.zoomAlias(metadata);
        int alignment = GuiMinimapWire.unsigned(metadata, 33, 2);
        int zoom = alias & 31;
        int zoomStart = alias >>> 5;
        if (!session.legacy && secondary instanceof PartyMapTracker.Layer head && head.head != null) {
            // Camera-terrain clients get the motion font when cameraMovingHeadPose predicts
            // movement, otherwise a static one; variant / 3 * 3 rounds down to a multiple of 3
            // before the zoom level is added, so variant 8 with zoom level 0 gives 6.
            if (ClientProfiles.of(player).cameraTerrain()) {
                var pose = cameraHeadPose(player, head);
                layer.cameraHeadPose = pose;
                var moving = cameraMovingHeadPose(player, head);
                layer.headPose = moving;
                if (moving != null) return HeadMapWire.cameraComponent(head.head, mapFont(player,
                        "skin_head_motion", variant / 3 * 3 + pose.zoomLevel()), moving);
                return CameraHeadMapWire.component(head.head, mapFont(player, "skin_head",
                        variant / 3 * 3 + pose.zoomLevel()), pose);
            }
            var pose = headPose(player, session, head);
            layer.headPose = pose;
            return HeadMapWire.component(head.head, mapFont(player, "skin_head", variant), pose);
        }
        if (secondary instanceof RadarLayer radar) {
            if (ClientProfiles.of(player).cameraTerrain()) {
                return dataComponent(player, secondary, renderer,
                        mapFont(player, "pose_radar", variant), GuiMinimapWire.radar(radar.exactX(),
                        radar.exactZ(), radar.deltaX(), radar.deltaZ(), radar.sampleTick() + 1,
                        radar.intervalTicks(), alignment, zoom, zoomStart, radar.category().ordinal()),
                        59392);
            }
            // Non-camera radar positions are moved back along the sample delta by the remaining
            // fraction and made holder-relative: exactX 10, deltaX 4, remaining 0.25 and pose x 2
            // give 10 - 1 - 2 = 7.
            double current = radarRemaining(radar, session.pose.tick);
            double previous = radarRemaining(radar, session.pose.tick - 1);
            double x = radar.exactX() - radar.deltaX() * current - session.pose.x();
            double z = radar.exactZ() - radar.deltaZ() * current - session.pose.z();
            double previousX = radar.exactX() - radar.deltaX() * previous - session.pose.previousX();
            double previousZ = radar.exactZ() - radar.deltaZ() * previous - session.pose.previousZ();
            // Offsets are rounded to 1/32 block before the speed is taken as their difference;
            // zero speed sends tick 0 instead of the pose tick.
            x = Math.round(x * 32.0) / 32.0;
            z = Math.round(z * 32.0) / 32.0;
            previousX = Math.round(previousX * 32.0) / 32.0;
            previousZ = Math.round(previousZ * 32.0) / 32.0;
            double speedX = x - previousX;
            double speedZ = z - previousZ;
            return dataComponent(player, secondary, renderer,
                    mapFont(player, "pose_radar", variant), GuiMinimapWire.poseRadar(x, z,
                    speedX, speedZ, speedX == 0 && speedZ == 0 ? 0 : session.pose.tick,
                    alignment, zoom, zoomStart, radar.category().ordinal()),
                    59392);
        }
        // Yaw-rotating icons sample the yaw here as well and send tick 0 once the turn has
        // settled.
        if (renderer.rotateWithHolderYaw()) {
            sampleYaw(layer, player);
            return dataComponent(player, secondary, renderer,
                    mapFont(player, "player", variant), GuiMinimapWire.player(layer.yawFrom,
                            layer.yawTo, layer.yawSettled ? 0 : layer.yawTick, layer.yawDuration),
                    57344);
        }
        String icon = renderer.icon().key();
        // Party trackers with a skin head get glyph -1 and skip the glyph paths; other icons use
        // their index in MarkerIcons.GLYPHS, -1 when absent.
        int glyph = secondary instanceof PartyMapTracker.Layer head && head.head != null
                ? -1 : MarkerIcons.GLYPHS.indexOf(icon);
        boolean stable = MarkerIcons.hasGlyph(icon);
        // The rename follows the glyph lookup and stability check, so it only changes the font key
        // of the per-icon pose path.
        if ("quest_!".equals(icon)) icon = "quest_exclamation";
        // Icons without a stable glyph are rastered by customIconComponent on non-legacy clients;
        // legacy clients fall through to the data paths.
        if (!stable && !session.legacy) return customIconComponent(player, session, secondary, layer);
        double x = secondary.getPositionX();
        double z = secondary.getPositionZ();
        boolean fixed = !secondary.isTrackLocation();
        int speedX = 0;
        int speedZ = 0;
        // Camera-terrain glyph markers send world positions: fixed markers are shifted by -64, and
        // tracked ones farther than 32000 blocks are pulled in along the same direction, so dx =
        // 64000, dz = 0 lands at holder x + 32000.
        if (glyph >= 0 && ClientProfiles.of(player).cameraTerrain()) {
            if (fixed) {
                x -= 64.0;
                z -= 64.0;
            } else {
                double dx = x - player.getLocation().getX();
                double dz = z - player.getLocation().getZ();
                double distance = Math.hypot(dx, dz);
                double maximum = 32000.0;
                if (distance > maximum) {
                    x = player.getLocation().getX() + dx / distance * maximum;
                    z = player.getLocation().getZ() + dz / distance * maximum;
                }
            }
            return dataComponent(player, secondary, renderer,
                    mapFont(player, "hq_marker", variant / 3 * 3), GuiMinimapWire.cameraMarker(x, z,
                    alignment, zoom, zoomStart, secondary.isKeepOnEdge(), fixed,
                    plugin.owner().storage().markerStyle(player.getUniqueId())),
                    59392 + glyph * 16);
        }
        double dx; double dz;
        if (fixed) {
            dx = x - 64.0;
            dz = z - 64.0;
        } else {
            double previousX;
            double previousZ;
            // Party trackers carry their own previous position; other tracked markers derive it
            // from the holder's pose step by adding pose.dx / 32 and pose.dz / 32 to the current
            // offset.
            if (secondary instanceof PartyMapTracker.Layer head) {
                dx = head.x - session.pose.x();
                dz = head.z - session.pose.z();
                previousX = head.previousX - session.pose.previousX();
                previousZ = head.previousZ - session.pose.previousZ();
            } else {
                dx = x - session.pose.x();
                dz = z - session.pose.z();
                previousX = dx + session.pose.dx / 32.0;
                previousZ = dz + session.pose.dz / 32.0;
            }
            // Keep-on-edge markers are clamped to 120 blocks for glyphs and 512 for the rest, for
            // the current and the previous offset alike: an offset of (240, 0) becomes (120, 0).
            double limit = glyph >= 0 ? 120.0 : 512.0;
            double distance = Math.hypot(dx, dz);
            if (secondary.isKeepOnEdge() && distance > limit) {
                dx = dx / distance * limit;
                dz = dz / distance * limit;
            }
            double previousDistance = Math.hypot(previousX, previousZ);
            if (secondary.isKeepOnEdge() && previousDistance > limit) {
                previousX = previousX / previousDistance * limit;
                previousZ = previousZ / previousDistance * limit;
            }
            // Speed is previous minus current in 1/32 block units: previous 1.0 and current 0.5
            // give 32 - 16 = 16. Values GuiMotion.continuous rejects are sent as 0.
            speedX = (int) (Math.round(previousX * 32.0) - Math.round(dx * 32.0));
            speedZ = (int) (Math.round(previousZ * 32.0) - Math.round(dz * 32.0));
            if (!GuiMotion.continuous(speedX, speedZ)) {
                speedX = 0;
                speedZ = 0;
            }
        }
        if (glyph >= 0) {
            // Glyph markers outside a 127-block square around the holder are left out of the
            // frame.
            if (dx < -127.0 || dx > 127.0
                    || dz < -127.0 || dz > 127.0) {
                return Component.empty();
            }
            // The glyph index selects a slot 16 apart from base 59392: glyph 2 uses 59424.
            return dataComponent(player, secondary, renderer,
                    mapFont(player, "hq_marker", variant / 3 * 3), GuiMinimapWire.hqMarker(dx, dz,
                    speedX, speedZ, session.pose.tick, alignment, zoom, zoomStart,
                    secondary.isKeepOnEdge(), fixed, plugin.owner().storage().markerStyle(player.getUniqueId())),
                    59392 + glyph * 16);
        }
        return dataComponent(player, secondary, renderer, mapFont(player, "pose_icon/" + icon, variant),
                GuiMinimapWire.poseIcon(dx, dz, speedX, speedZ, speedX == 0 && speedZ == 0 ? 0
                        : session.pose.tick, alignment, zoom, zoomStart, secondary.isKeepOnEdge(), fixed),
                59392);
    }

    /** Fraction of the radar sample interval still to elapse at the given tick. */
    static double radarRemaining(RadarLayer radar, long tick) {
        // Example: sample tick 100, interval 20 and tick 105 give 1 - 5 / 20 = 0.75; an interval
        // of 0 counts as 1, and ticks before the sample give 1.
        return 1 - Math.max(0, Math.min(1, (double) (tick - radar.sampleTick())
                / Math.max(1, radar.intervalTicks())));
    }

    /** Head position and previous position relative to the holder, with the map zoom. */
    private HeadMapWire.Pose headPose(Player player, Session session,
                                      PartyMapTracker.Layer head) {
        // Zoom is taken at this tick and the previous one, matching the current and previous
        // positions passed alongside; the square flag comes from the map shape.
        Minimap map = plugin.getPlayerMinimap(player);
        long tick = player.getWorld().getGameTime();
        // Map zoom scales displacement and speed as 1 + 0.5 * zoom.
        double scale = map == null ? 1 : 1 + 0.5 * map.zoomLevel();
        double zoom = map == null ? 1 : scale * map.renderZoomAt(tick);
        double previousZoom = map == null ? 1 : scale * map.renderZoomAt(tick - 1);
        return HeadMapWire.pose(head.x - session.pose.x(), head.z - session.pose.z(),
                head.previousX - session.pose.previousX(), head.previousZ - session.pose.previousZ(),
                zoom, previousZoom, map != null && map.shape() == MinimapShape.SQUARE, tick);
    }

    /** Head pose from absolute coordinates and the map's zoom animation state. */
    private CameraHeadMapWire.Pose cameraHeadPose(Player player, PartyMapTracker.Layer head) {
        // The zoom start is encoded as (renderZoomFrom - 1) * 63 rounded, so 1.5 gives 32; without
        // a map every zoom field is 0.
        Minimap map = plugin.getPlayerMinimap(player);
        var self = player.getLocation();
        return CameraHeadMapWire.pose(head.x, head.z, self.getX(), self.getZ(),
                map == null ? 0 : Math.round((map.renderZoomFrom() - 1.0F) * 63.0F),
                map == null ? 0 : map.renderZoomStartTick(),
                map != null && map.renderZoomTarget() > 1.0F ? 1 : 0, map == null ? 0 : map.zoomLevel());
    }

    /** Predicts a moving head's pose while the zoom is stable. */
    private HeadMapWire.Pose cameraMovingHeadPose(Player player, PartyMapTracker.Layer head) {
        // Returns null while the zoom is animating. Example: zoom level 2 gives scale 2, so a head
        // whose farther position is 30 blocks away (60 scaled) is not predicted. Positions are
        // scaled and reduced modulo 256, the velocity scaled likewise, for tick + 1.
        Minimap map = plugin.getPlayerMinimap(player);
        long tick = player.getWorld().getGameTime();
        if (map == null || map.renderZoomAt(tick) != 1 || map.renderZoomAt(tick - 1) != 1) return null;
        double scale = 1 + 0.5 * map.zoomLevel();
        double vx = head.previousX - head.x;
        double vz = head.previousZ - head.z;
        // Stationary heads and jumps over 8 blocks are not predicted.
        if (vx == 0 && vz == 0 || Math.hypot(vx, vz) > 8) return null;
        var self = player.getLocation();
        double reference = Math.max(Math.hypot(head.x - self.getX(), head.z - self.getZ()),
                Math.hypot(head.previousX - self.getX(), head.previousZ - self.getZ()));
        if (reference * scale > 48.0) return null;
        return new HeadMapWire.Pose(head.x * scale % 256.0,
                head.z * scale % 256.0, vx * scale, vz * scale, tick + 1);
    }

    /**
     * Resets the smoothed pose of any session, legacy or not, so no motion is interpolated across
     * the jump; legacy clients then also relocate their helpers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public synchronized void legacyTeleport(PlayerTeleportEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) session.pose.reset();
        relocateLegacy(event.getPlayer());
    }

    /**
     * Respawns reset no pose here; only legacy clients get their helpers relocated.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void legacyRespawn(PlayerRespawnEvent event) { relocateLegacy(event.getPlayer()); }

    /**
     * The relocation runs in a task scheduled for a later tick, after the event has finished, and
     * is skipped if the sender was closed or the player left meanwhile.
     */
    private void relocateLegacy(Player player) {
        if (!ClientProfiles.legacy(player)) return;
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            if (closed || !player.isOnline()) return;
            legacyTerrain.relocate(player);
            legacyMarkers.relocate(player);
            legacyFullscreen.relocate(player);
        });
    }

    /**
     * Native clients get the encoded glyph component; legacy clients have the marker shown through
     * legacyMarkers and contribute nothing to the overlay.
     */
    private Component dataComponent(Player player, SecondaryMinimapLayer layer,
            MinimapIconRenderer renderer, Key key, GuiMinimapWire.DataGlyph glyph, int variant) {
        if (!ClientProfiles.legacy(player)) {
            return GuiMinimapWire.dataComponent(key, glyph, variant);
        }
        legacyMarkers.show(player, layer, renderer, key.value(), glyph, variant);
        return Component.empty();
    }

    /** Draws a marker without a glyph as a raster of its map data. */
    private Component customIconComponent(Player player, Session session,
            SecondaryMinimapLayer secondary, LayerState layer) {
        // Fixed markers add 64; tracked ones are made holder-relative, scaled by zoom,
        // edge-clamped, scaled back and offset by 128. At scale 1 with a square clamp (offset 33
        // value above 0), half-size 4, x = 100 and z = 20, the factor is min(1, 59 / 100, 59 / 20)
        // = 0.59, giving 59 and 11.8.
        MinimapIconRenderer renderer = (MinimapIconRenderer) secondary.getRenderer();
        byte[] metadata = layer.metadata;
        int alias = GuiMinimapWire.zoomAlias(metadata);
        int alignment = GuiMinimapWire.unsigned(metadata, 33, 2);
        double x = secondary.getPositionX();
        double z = secondary.getPositionZ();
        boolean fixed = !secondary.isTrackLocation();
        if (fixed) {
            x += 64.0;
            z += 64.0;
        } else {
            x -= session.pose.x();
            z -= session.pose.z();
            var map = plugin.getPlayerMinimap(player);
            double scale = map == null ? 1
                    : (1 + 0.5 * map.zoomLevel())
                    * map.renderZoomAt(player.getWorld().getGameTime());
            x *= scale;
            z *= scale;
            double halfWidth = renderer.icon().width() / 2.0;
            double halfHeight = renderer.icon().height() / 2.0;
            if (secondary.isKeepOnEdge()
                    && GuiMinimapWire.unsigned(metadata, 33, 0) > 0) {
                double factor = Math.min(1,
                        Math.min(Math.max(1, 63.0 - halfWidth)
                                / Math.max(1e-6, Math.abs(x)),
                                Math.max(1, 63.0 - halfHeight)
                                / Math.max(1e-6, Math.abs(z))));
                x *= factor; z *= factor;
            } else if (secondary.isKeepOnEdge()) {
                double distance = Math.hypot(x, z);
                // The round clamp uses radius 60 minus the larger half-size, at least 1.
                double limit = Math.max(1, 60.0 - Math.max(halfWidth, halfHeight));
                if (distance > limit) { x *= limit / distance; z *= limit / distance; }
            }
            x = 128.0 + x / scale; z = 128.0 + z / scale;
        }
        // Camera-terrain clients get tracked markers back in world coordinates.
        if (!fixed && ClientProfiles.of(player).cameraTerrain()) {
            x = x - 128.0 + session.pose.x();
            z = z - 128.0 + session.pose.z();
        }
        // Coordinates are packed in 1/8 block steps into 11 bits each, so they wrap modulo 256
        // blocks: x = 128 packs to 1024. Alignment starts at bit 22 and bit 30 flags fixed
        // markers; the value travels in the shadow colour, shifted left with bit 0 set.
        int packedX = (int) (Math.round(x * 8) & 0x7ffL);
        int packedZ = (int) (Math.round(z * 8) & 0x7ffL);
        int packed = packedX | packedZ << 11 | alignment << 22;
        if (fixed) packed |= 1 << 30;
        Style style = GuiMinimapWire.style(mapFont(player, "custom",
                GuiMinimapWire.variant(metadata)), 0);
        style = TextCompat.shadow(style, packed << 1 | 1);
        // The raster is drawn from a copy with the 640 header bytes and two single bytes cleared.
        byte[] raster = metadata.clone();
        Arrays.fill(raster, 0, 640, (byte) 0);
        raster[16383] = 0;
        raster[16256] = 0;
        return GuiMinimapWire.raster(raster, 0, 16384,
                style, alias, true, -8388608);
    }

    /**
     * The profile comes from the first terrain-window layer in map order (offset 57, capped at 2)
     * and defaults to 0.
     */
    private Component composeFullscreen(Session session, LayerState background) {
        int profile = 0;
        for (LayerState candidate : session.layers.values()) {
            if (candidate.raw != null && candidate.raw.length == 20736) {
                profile = Math.min(2, GuiMinimapWire.unsigned(candidate.metadata, 57, 0));
                break;
            }
        }
        // Reuse the composite while generation, revision and profile are unchanged.
        if (session.fullscreenComposite != null
                && session.cachedFullscreenGeneration == background.fullscreenGeneration
                && session.cachedFullscreenRevision == background.fullscreenRevision
                && session.cachedFullscreenProfile == profile) return session.fullscreenComposite;
        // A rebuild stores the composite with the keys it was built for and is counted for
        // fullscreenCompositeBuildCount.
        Component composite = buildFullscreen(session, background, profile);
        session.fullscreenComposite = composite;
        session.cachedFullscreenGeneration = background.fullscreenGeneration;
        session.cachedFullscreenRevision = background.fullscreenRevision;
        session.cachedFullscreenProfile = profile;
        session.fullscreenCompositeBuilds++;
        return composite;
    }

    /**
     * Starts with the background quad picked by the value at offset 8 of the background's
     * metadata; legacy sessions get only this quad, and flush calls legacyFullscreen for them
     * separately.
     */
    private Component buildFullscreen(Session session, LayerState background, int profile) {
        int variant = GuiMinimapWire.unsigned(background.metadata, 8, 0);
        TextComponent.Builder output = Component.text();
        output.append(GuiMinimapWire.quad(GuiMinimapWire.style(Key.key("dalsalio_gui:background"),
                0xffffff), variant));
        if (session.legacy) return output.asComponent();
        List<LayerState> bundles = session.layers.values().stream().filter(layer -> layer.visible
                && layer.fullscreenGeneration == background.fullscreenGeneration
                && fullscreenMagic(layer) == 178).toList();
        if (bundles.isEmpty()) return output.asComponent();
        // The grid size in 128-pixel tiles comes from the first bundle only.
        int columns = GuiMinimapWire.unsigned(bundles.get(0).metadata, 24, 0);
        int rows = GuiMinimapWire.unsigned(bundles.get(0).metadata, 32, 0);
        int width = columns * 128;
        int height = rows * 128;
        // Bound the size of the unpacked bitmap.
        if (width <= 0 || height <= 0 || width > 16_000 || (long) width * height > 4_000_000L) {
            return output.asComponent();
        }
        // The bitmap is also limited to 256 chunks of at most 16000 pixels: columns 4 give width
        // 512 and 31 rows per chunk, so rows 8 (height 1024) need 34 chunks and pass.
        int chunkRows = 16_000 / width;
        if ((height + chunkRows - 1) / chunkRows > 256) return output.asComponent();
        byte[] pixels = new byte[width * height];
        // Tiles land at their grid origin (offsets 8 and 16 of the bundle's metadata); bundles
        // without a 16384-byte tile or outside the grid are skipped and their area stays 0. With
        // width 512, tile (1, 0) row 0 starts at pixel 128.
        for (LayerState bundle : bundles) {
            if (bundle.raw == null || bundle.raw.length != 16384) continue;
            int originX = GuiMinimapWire.unsigned(bundle.metadata, 8, 0);
            int originY = GuiMinimapWire.unsigned(bundle.metadata, 16, 0);
            if (originX >= columns || originY >= rows) continue;
            for (int row = 0; row < 128; row++) {
                System.arraycopy(bundle.raw, row * 128,
                        pixels, (originY * 128 + row) * width
                                + originX * 128, 128);
            }
        }
        output.append(GuiFullscreenBundles.encode(pixels, width, height, profile, variant));
        return output.asComponent();
    }

    /**
     * Clears every cached component and dirties the session, so the next flush composes again and
     * re-runs the HudAccess checks.
     */
    public synchronized void refreshPermissions(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        session.dirty = true;
        for (LayerState layer : session.layers.values()) layer.cached = null;
    }

    /**
     * Tells the motion clock the player is inactive, releases the legacy helpers' per-player
     * state, drops the session and clears the overlay.
     */
    public synchronized void forget(Player player) {
        motionClock.sample(player, false, false);
        if (legacyTerrain != null) legacyTerrain.forget(player);
        if (legacyMarkers != null) legacyMarkers.forget(player);
        if (legacyFullscreen != null) legacyFullscreen.forget(player);
        sessions.remove(player.getUniqueId());
        host.clear(player);
    }

    /**
     * Counts visible layers only; hidden ones awaiting removal in flush are not included.
     */
    public synchronized int visibleLayerCount(Player player) {
        Session session = sessions.get(player.getUniqueId());
        return session == null ? 0 : (int) session.layers.values().stream().filter(assetLayer -> assetLayer.visible).count();
    }

    public synchronized long submittedFrames() { return submittedFrames; }

    /** Number of fullscreen composites built for the player. */
    public synchronized long fullscreenCompositeBuildCount(Player player) {
        // The counter lives in the session, so it starts again from 0 when the session is
        // recreated.
        Session session = sessions.get(player.getUniqueId());
        return session == null ? 0 : session.fullscreenCompositeBuilds;
    }

    /**
     * closed is set first, so layer callbacks, captures and queued relocation tasks return early
     * from then on; overlays are cleared only for players Bukkit still resolves by UUID.
     */
    @Override public synchronized void close() {
        closed = true;
        flushTask.cancel();
        motionClock.close();
        HandlerList.unregisterAll(this);
        if (legacyTerrain != null) legacyTerrain.close();
        if (legacyMarkers != null) legacyMarkers.close();
        if (legacyFullscreen != null) legacyFullscreen.close();
        for (UUID id : sessions.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) host.clear(player);
        }
        sessions.clear();
    }

    static final class Session {
        UUID world;
        int currentFullscreenGeneration;
        /**
         * Starts at -1 so the first compose treats the frame style as changed and clears caches.
         */
        int layoutFrame = -1;
        /**
         * Insertion-ordered, which fixes the order compose draws terrain windows and which
         * background fullscreenBackground selects.
         */
        final Map<Integer, LayerState> layers = new LinkedHashMap<>();
        final GuiPlayerPose pose;
        /**
         * Starts true so the first flush composes a frame.
         */
        boolean dirty = true;
        /**
         * Last frame the host accepted or cleared; flush compares against it to skip resubmitting
         * an equal frame.
         */
        Component lastSubmitted;
        Component fullscreenComposite;
        /**
         * Keys the cached fullscreen composite was built for; composeFullscreen reuses it only
         * while all three match.
         */
        int cachedFullscreenGeneration;
        int cachedFullscreenProfile;
        long cachedFullscreenRevision;
        long fullscreenCompositeBuilds;
        /**
         * Fixed at creation; selects LegacyPlayerPose, which acceptedMovement feeds, and the
         * legacy drawing paths.
         */
        final boolean legacy;
        /**
         * Uses the native render profile's legacyTerrain flag.
         */
        Session(UUID world) { this(world, ClientRenderProfile.nativeProfile().legacyTerrain()); }
        Session(UUID world, boolean legacy) {
            this.world = world;
            this.legacy = legacy;
            this.pose = legacy ? new LegacyPlayerPose() : new GuiPlayerPose();
        }

        void clearFullscreenCache() { fullscreenComposite = null; }
    }

    static final class LayerState {
        final MinimapLayer layer;
        /**
         * 128 x 128 row-major metadata grid filled by updateLayer.
         */
        final byte[] metadata = new byte[16384];
        /**
         * Either a 144 x 144 terrain window (20736 bytes) or a 128 x 128 fullscreen tile (16384
         * bytes); the length decides which paths use it.
         */
        byte[] raw;
        /**
         * Block origin of the terrain window's corner; a fresh window puts the holder at origin +
         * 72.
         */
        int originX;
        int originZ;
        /**
         * Map id of the fullscreen background this layer belongs to, 0 until assigned.
         */
        int fullscreenGeneration;
        /**
         * Bumped on the background whenever its generation's content changes; part of the
         * composite cache key.
         */
        long fullscreenRevision;
        boolean visible;
        /**
         * Cached component for this layer, null when it must be rebuilt.
         */
        Component cached;
        /**
         * Skin head last seen from a party tracker; a different one clears cached.
         */
        SkinHead head;
        HeadMapWire.Pose headPose;
        CameraHeadMapWire.Pose cameraHeadPose;
        Component posedTerrain;
        /**
         * Key of the pose posedTerrain was built for.
         */
        long poseKey;
        boolean yawInitialized;
        boolean yawSettled;
        double yawFrom;
        double yawTo;
        long yawTick;
        /**
         * Starts at 1 and sampleYaw keeps it between 1 and 10, so dividing by it never divides by
         * zero.
         */
        int yawDuration = 1;
        LayerState(MinimapLayer layer) { this.layer = layer; }
    }
}
