/*
 * Persists each player's minimap settings and custom markers in an SQLite database through
 * ORMLite, and restores them onto a freshly enabled minimap. Saves first capture a snapshot of the
 * live minimap, then write it either on the caller's thread or through a single background writer
 * that drains a per-player queue. The map of latest snapshots ties the two paths together: a write
 * goes ahead only if its snapshot is still the newest for that player. Every read first flushes
 * the player's newest unwritten snapshot so it sees current data. Two monitors split the work: one
 * guards the queue and shutdown flags, the other serializes all database access.
 */
package sk.dalsalio.minimap.storage;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.listener.MinimapListener;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.MinimapPreset;
import sk.dalsalio.minimap.map.MinimapProvider;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.marker.MarkerCategory;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.radar.RadarCategory;

/**
 * Callers should stop using an instance after close, which refuses further saves and closes the
 * connection pool.
 */
public class MinimapPlayerDatabase {

    private final JdbcPooledConnectionSource connectionSource;
    private final Dao<DatabasePlayerModel, UUID> playerDao;
    private final Dao<DatabaseMarkerModel, Integer> markerDao;
    /**
     * Monitor held around every database read and write, so a flush and the query after it cannot
     * interleave with a writer-thread write.
     */
    private final Object writes = new Object();
    /**
     * Guards pending, draining and closing, and orders puts into latest against the closing check.
     */
    private final Object queueLock = new Object();
    /**
     * Newest captured snapshot per player that is not yet written; an entry is removed only by the
     * write that stored exactly that snapshot.
     */
    private final ConcurrentMap<UUID, SavedState> latest = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered queue with one slot per player; re-putting an existing player replaces the
     * snapshot but keeps its original place in line.
     */
    private final LinkedHashMap<UUID, SavedState> pending = new LinkedHashMap<>();
    /**
     * A single daemon thread, so queued writes run one at a time and never keep the JVM alive on
     * their own.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DalsalioHUD-minimap-save");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True while a drain task is scheduled or running, so queueSave submits at most one task at a
     * time.
     */
    private boolean draining;
    /**
     * Set once by close; after that save throws and queueSave silently drops the snapshot.
     */
    private boolean closing;

    public MinimapPlayerDatabase(Path databaseFile) throws SQLException {
        // Registered before the DAOs are created, so Location fields on the models can be mapped
        // to a column.
        DataPersisterManager.registerDataPersisters(LocationPersister.getSingleton());
        connectionSource = new JdbcPooledConnectionSource("jdbc:sqlite:" + databaseFile.toAbsolutePath());
        TableUtils.createTableIfNotExists(connectionSource, DatabasePlayerModel.class);
        TableUtils.createTableIfNotExists(connectionSource, DatabaseMarkerModel.class);
        this.playerDao = DaoManager.createDao(connectionSource, DatabasePlayerModel.class);
        this.markerDao = DaoManager.createDao(connectionSource, DatabaseMarkerModel.class);

        // Adds columns that older database files are missing.
        for (String booleanColumn : new String[] { "coordinates_enabled", "combat_zoom_enabled", "radar_master_enabled" }) {
            // Rows that predate these columns read back as NULL, which applySettings maps to
            // configured defaults.
            if (!hasColumn("player", booleanColumn)) playerDao.executeRaw("ALTER TABLE player ADD COLUMN " + booleanColumn + " BOOLEAN");
        }
        for (String integerColumn : new String[] { "frame_style", "color_profile", "zoom_level" }) {
            if (!hasColumn("player", integerColumn)) playerDao.executeRaw("ALTER TABLE player ADD COLUMN " + integerColumn + " INTEGER");
        }
        if (!hasColumn("marker", "public_marker")) markerDao.executeRaw("ALTER TABLE marker ADD COLUMN public_marker BOOLEAN");
        // Builds radar_aggressive_enabled, radar_neutral_enabled and radar_friendly_enabled.
        for (String radarColumn : new String[] { "aggressive", "neutral", "friendly" }) {
            String column = "radar_" + radarColumn + "_enabled";
            if (!hasColumn("player", column)) playerDao.executeRaw("ALTER TABLE player ADD COLUMN " + column + " BOOLEAN");
        }
        // Unlike the columns above, these carry SQL defaults, so existing rows get LARGE, CIRCLE,
        // false and true rather than NULL.
        if (!hasColumn("player", "size")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN size VARCHAR DEFAULT 'LARGE'");
        if (!hasColumn("player", "shape")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN shape VARCHAR DEFAULT 'CIRCLE'");
        if (!hasColumn("player", "danger_ring_enabled")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN danger_ring_enabled BOOLEAN DEFAULT 0");
        if (!hasColumn("player", "fog_styling_enabled")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN fog_styling_enabled BOOLEAN DEFAULT 1");
        if (!hasColumn("player", "preset_1")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN preset_1 VARCHAR");
        if (!hasColumn("player", "preset_2")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN preset_2 VARCHAR");
        if (!hasColumn("player", "preset_3")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN preset_3 VARCHAR");
        if (!hasColumn("player", "last_seen_at")) playerDao.executeRaw("ALTER TABLE player ADD COLUMN last_seen_at BIGINT");
        if (!hasColumn("marker", "max_visible_distance")) playerDao.executeRaw("ALTER TABLE marker ADD COLUMN max_visible_distance INTEGER");
        if (!hasColumn("marker", "category")) playerDao.executeRaw("ALTER TABLE marker ADD COLUMN category VARCHAR DEFAULT 'GENERAL'");
        if (!hasColumn("marker", "created_at")) playerDao.executeRaw("ALTER TABLE marker ADD COLUMN created_at BIGINT");
        if (!hasColumn("marker", "expires_at")) playerDao.executeRaw("ALTER TABLE marker ADD COLUMN expires_at BIGINT");
    }

    private boolean hasColumn(String tableName, String columnName) throws SQLException {
        GenericRawResults<String[]> results = null;
        try {
            // SQLite returns one row per column, with the column name at index 1; the match below
            // ignores case.
            results = playerDao.queryRaw("PRAGMA table_info(" + tableName + ")");
            for (String[] row : results.getResults())
                if (row.length > 1 && columnName.equalsIgnoreCase(row[1])) return true;
            return false;
        } finally {
            // The result set is closed on both return paths and on failure, and an error while
            // closing never hides the result.
            try {
                if (results != null) results.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the player's newest unwritten snapshot first, so a save queued just before this call
     * is visible. Returns null when the player has no row.
     */
    public DatabasePlayerModel queryPlayer(UUID holder) throws SQLException {
        synchronized (writes) {
            flush(holder);
            return playerDao.queryForId(holder);
        }
    }

    public DatabasePlayerModel queryPlayer(Player holder) throws SQLException {
        return queryPlayer(holder.getUniqueId());
    }

    /**
     * Returns the number of updated rows, so 0 means the player has no saved row.
     */
    public int clearDeathLocation(UUID holder) throws SQLException {
        synchronized (writes) {
            // Flushing first matters: otherwise a pending snapshot that still holds the old death
            // location would be written after this update and bring it back.
            flush(holder);
            UpdateBuilder<DatabasePlayerModel, UUID> update = playerDao.updateBuilder();
            update.updateColumnValue("deathLocation", null);
            update.where().eq("holder", holder);
            return update.update();
        }
    }

    /**
     * Flushes every player's pending snapshot so newly saved public markers appear. A null or
     * non-positive expires_at counts as never expiring; for example, with now at 1000, markers
     * expiring at 0 and 2000 are kept and one expiring at 1000 is dropped.
     */
    public List<DatabaseMarkerModel> publicMarkers() throws SQLException {
        synchronized (writes) {
            flushAll();
            long now = System.currentTimeMillis();
            return markerDao.queryForEq("public_marker", true).stream()
                    .filter(marker -> marker.getExpiresAt() == null || marker.getExpiresAt() <= 0L || marker.getExpiresAt() > now)
                    .toList();
        }
    }

    /**
     * Runs only for players with map access. It disables any current minimap first, then decides
     * from the saved row whether to enable one again. No row with enabledByDefault set gives a
     * minimap with default settings and no stored markers. A row marked disabled leaves the
     * minimap off.
     */
    public void restore(MinimapProvider provider, Player holder) throws Exception {
        if (!HudAccess.map(holder)) return;
        MinimapListener listener = provider.minimapListener();
        listener.disableMinimap(holder);
        DatabasePlayerModel savedPlayer = queryPlayer(holder);
        if (savedPlayer == null) {
            if (!Config.instance().enabledByDefault) return;
        } else if (savedPlayer.isEnabled()) {
            // Deletes the player's expired marker rows and stamps last_seen_at, then reloads the
            // row so the code below works from the updated record.
            removeExpiredMarkersForPlayer(holder.getUniqueId(), System.currentTimeMillis());
            savedPlayer = queryPlayer(holder);
            if (savedPlayer == null) return;
        } else {
            return;
        }
        // savedPlayer is null here only in the enabledByDefault case, and that case skips the
        // settings and marker restore below.
        Minimap minimap = listener.enableMinimap(holder);
        if (savedPlayer != null) {
            applySettings(minimap, savedPlayer);
            if (savedPlayer.getDeathLocation() != null)
                minimap.setDeathPoint(provider, savedPlayer.getDeathLocation());
            long now = System.currentTimeMillis();
            // Expired markers are filtered again here with the same rule as publicMarkers, so a
            // null or non-positive expiry is kept.
            for (DatabaseMarkerModel marker : markerDao.queryForEq("player_id", holder.getUniqueId())) {
                Long expiresAt = marker.getExpiresAt();
                if (expiresAt == null || expiresAt <= 0L || expiresAt > now) restoreMarker(provider, minimap, marker);
            }
            minimap.update(provider);
        }
        // Public and hidden markers are applied only when the provider is the main plugin class,
        // and this also happens for players without a saved row.
        if (provider instanceof DalsalioMinimap main) {
            main.menuListener().applyPublicMarkers(minimap);
            main.menuListener().applyHiddenMarkers(minimap);
        }
    }

    /**
     * Markers whose saved icon key is no longer known are skipped without error and stay out of
     * the minimap's layers.
     */
    private void restoreMarker(MinimapProvider provider, Minimap minimap, DatabaseMarkerModel saved) {
        MinimapIcon icon = provider.iconProvider().getIcon(saved.getIcon());
        if (icon == null) return;
        Location location = saved.getLocation();
        Player holder = minimap.holder();
        MinimapLayer layer = provider.clientsideMinimapFactory().createMinimapLayer(
                holder.getWorld(), null);
        // The priority argument grows with each layer already present: with three secondary layers
        // it is 0.05 + 3 × 0.01 = 0.08.
        MarkerMinimapLayer marker = new MarkerMinimapLayer(
                layer,
                new MinimapIconRenderer(icon),
                true,
                Config.instance().markers.customMarkers.stickToBorder,
                location.getWorld(),
                location.getBlockX(),
                location.getBlockZ(),
                0.05f + (float) minimap.secondaryLayers().size() * 0.01f,
                saved.getMaxVisibleDistance(),
                MarkerCategory.fromString(saved.getCategory()),
                saved.getCreatedAt(),
                saved.getExpiresAt()
        );
        // The world identity is stored from the saved location, so a marker in a world that is not
        // loaded can still be kept and saved back later.
        marker.setWorldId(LocationPersister.worldIdentity(location));
        marker.setPublic(Boolean.TRUE.equals(saved.getPublicMarker()));
        minimap.secondaryLayers().put(saved.getName(), marker);
        // The layer is always registered, but its packet is sent only when the marker's world is
        // available and either unset or the player's current world.
        if (!marker.hasUnavailableWorld() && (marker.getWorld() == null || holder.getWorld().equals(marker.getWorld()))) {
            provider.packetSender().spawnLayer(holder, layer);
        }
    }

    /**
     * Returns value itself when it is not null, otherwise the fallback.
     */
    private static <T> T orDefault(T value, T fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Null columns fall back to the current config, so old rows follow config changes until they
     * are saved again. Zoom falls back to 0 and the radar master switch to true. Frame style and
     * color profile are set only when stored.
     */
    private void applySettings(Minimap minimap, DatabasePlayerModel saved) {
        Config config = Config.instance();
        minimap.screenPosition(saved.getPosition());
        minimap.size(orDefault(saved.getSize(), config.defaultSize));
        minimap.shape(orDefault(saved.getShape(), config.defaultShape));
        minimap.restoreDangerRing(orDefault(saved.getDangerRingEnabled(), config.defaultDangerRingEnabled));
        minimap.fogStylingEnabled(orDefault(saved.getFogStylingEnabled(), config.defaultFogStylingEnabled));
        minimap.coordinatesEnabled(orDefault(saved.getCoordinatesEnabled(), config.coordinates.enabled));
        if (saved.getFrameStyle() != null) minimap.restoreFrameStyle(saved.getFrameStyle());
        if (saved.getColorProfile() != null) minimap.colorProfile(saved.getColorProfile());
        minimap.combatZoomEnabled(orDefault(saved.getCombatZoomEnabled(), config.defaultCombatZoomEnabled));
        minimap.zoomLevel(orDefault(saved.getZoomLevel(), 0));
        minimap.radarMasterEnabled(orDefault(saved.getRadarMasterEnabled(), true));
        minimap.radarEnabled(RadarCategory.AGGRESSIVE, orDefault(saved.getRadarAggressiveEnabled(), config.radar.defaultAggressiveEnabled));
        minimap.radarEnabled(RadarCategory.NEUTRAL, orDefault(saved.getRadarNeutralEnabled(), config.radar.defaultNeutralEnabled));
        minimap.radarEnabled(RadarCategory.FRIENDLY, orDefault(saved.getRadarFriendlyEnabled(), config.radar.defaultFriendlyEnabled));
        // All three slots are passed to the minimap, including those whose stored string is null.
        String[] presets = { saved.getPreset1(), saved.getPreset2(), saved.getPreset3() };
        for (int slot = 0; slot < presets.length; slot++)
            minimap.preset(slot, MinimapPreset.deserialize(presets[slot]));
    }

    /**
     * Builds a detached snapshot on the caller's thread, so the writer thread never reads the live
     * minimap. The snapshot is always marked enabled.
     */
    private SavedState capture(Minimap minimap) {
        DatabasePlayerModel player = new DatabasePlayerModel();
        player.setHolder(minimap.holder().getUniqueId());
        player.setEnabled(true);
        player.setPosition(minimap.screenPosition());
        player.setSize(minimap.size());
        player.setShape(minimap.shape());
        player.setDangerRingEnabled(minimap.dangerRingEnabled());
        player.setFogStylingEnabled(minimap.fogStylingEnabled());
        player.setCoordinatesEnabled(minimap.coordinatesEnabled());
        player.setFrameStyle(minimap.frameStyle());
        player.setColorProfile(minimap.colorProfile());
        player.setCombatZoomEnabled(minimap.combatZoomEnabled());
        player.setZoomLevel(minimap.zoomLevel());
        player.setRadarMasterEnabled(minimap.radarMasterEnabled());
        player.setRadarAggressiveEnabled(minimap.radarEnabled(RadarCategory.AGGRESSIVE));
        player.setRadarNeutralEnabled(minimap.radarEnabled(RadarCategory.NEUTRAL));
        player.setRadarFriendlyEnabled(minimap.radarEnabled(RadarCategory.FRIENDLY));
        player.setPreset1(minimap.preset(0) == null ? null : minimap.preset(0).serialize());
        player.setPreset2(minimap.preset(1) == null ? null : minimap.preset(1).serialize());
        player.setPreset3(minimap.preset(2) == null ? null : minimap.preset(2).serialize());
        player.setLastSeenAt(System.currentTimeMillis());
        // When death markers are turned off in config, the stored death location is cleared on the
        // next write.
        Location death = Config.instance().markers.deathMarker.enabled ? minimap.getDeathPoint() : null;
        player.setDeathLocation(death == null ? null : death.clone());
        List<DatabaseMarkerModel> markers = new ArrayList<>();
        for (Map.Entry<String, SecondaryMinimapLayer> entry : minimap.secondaryLayers().entrySet()) {
            String key = entry.getKey();
            // Built-in layer keys and public:: entries are left out; only the player's own icon
            // markers are stored.
            if (key.equals("player") || key.equals("death_point") || key.equals("__coords__")
                    || key.startsWith("public::")) continue;
            if (entry.getValue() instanceof MarkerMinimapLayer layer
                    && layer.getRenderer() instanceof MinimapIconRenderer renderer) {
                // Only the block X and Z are kept; the stored height is always 0.
                Location storedLocation = LocationPersister.atWorld(
                        layer.getWorldId(),
                        layer.getPositionX(),
                        0.0d,
                        layer.getPositionZ());
                // Each marker refers to the same player model as the snapshot, and 0 is passed as
                // its id.
                DatabaseMarkerModel marker = new DatabaseMarkerModel(0, key, storedLocation, renderer.icon().key(),
                        layer.getMaxVisibleDistance(), layer.getCategory().name(), layer.getCreatedAt(), layer.getExpiresAt(), player);
                marker.setPublicMarker(layer.isPublic());
                markers.add(marker);
            }
        }
        // The copied list cannot be changed, so the snapshot stays fixed while it waits in the
        // queue.
        return new SavedState(player, List.copyOf(markers));
    }

    /**
     * Writes on the calling thread and blocks until done. A failing write leaves the snapshot in
     * latest, so a later flush tries it again.
     */
    public void save(Minimap minimap) throws Exception {
        SavedState state = capture(minimap);
        synchronized (queueLock) {
            if (closing) throw new IllegalStateException("Minimap storage is closed");
            latest.put(state.player().getHolder(), state);
        }
        // Publishing to latest before taking writes also makes any older queued snapshot for this
        // player stale, so the writer skips it.
        synchronized (writes) {
            write(state);
        }
    }

    /**
     * Returns at once. Repeated calls for one player before the writer reaches it collapse into a
     * single write of the newest snapshot.
     */
    public void queueSave(Minimap minimap, Logger logger) {
        SavedState state = capture(minimap);
        UUID holder = state.player().getHolder();
        synchronized (queueLock) {
            if (closing) return;
            latest.put(holder, state);
            pending.put(holder, state);
            // Starts a drain only if none is scheduled; a running drain picks up the new entry on
            // its next loop.
            if (!draining) {
                draining = true;
                writer.execute(() -> drain(logger));
            }
        }
    }

    /**
     * Takes the oldest queued player one at a time and releases queueLock before writing, so
     * queueSave is never blocked by database work.
     */
    private void drain(Logger logger) {
        while (true) {
            SavedState state;
            synchronized (queueLock) {
                // draining is cleared under the same lock that queueSave checks, so an entry added
                // after this point starts a new task and is not left in the queue.
                if (pending.isEmpty()) {
                    draining = false;
                    return;
                }
                Iterator<Map.Entry<UUID, SavedState>> iterator = pending.entrySet().iterator();
                state = iterator.next().getValue();
                iterator.remove();
            }
            // A failure is logged and the loop goes on with the next player; the failed snapshot
            // stays in latest, so the next flush or close retries it.
            try {
                synchronized (writes) {
                    write(state);
                }
            } catch (Exception exception) {
                logger.log(Level.WARNING, "Could not save minimap for " + state.player().getHolder(), exception);
            }
        }
    }

    /**
     * Callers must hold writes. The player's markers are replaced as a whole inside one
     * transaction, so a failure leaves the old rows in place.
     */
    private void write(SavedState state) throws SQLException {
        UUID holder = state.player().getHolder();
        // Compares by identity: a snapshot that is no longer the newest, or was already written,
        // is skipped.
        if (latest.get(holder) != state) return;
        TransactionManager.callInTransaction(connectionSource, () -> {
            DeleteBuilder<DatabaseMarkerModel, Integer> removeOldMarkers = markerDao.deleteBuilder();
            removeOldMarkers.where().eq("player_id", holder);
            removeOldMarkers.delete();
            playerDao.createOrUpdate(state.player());
            long now = System.currentTimeMillis();
            for (DatabaseMarkerModel marker : state.markers()) {
                // Markers that already expired by write time are not stored, while null or
                // non-positive expiry counts as permanent.
                if (marker.getExpiresAt() != null && marker.getExpiresAt() > 0L && marker.getExpiresAt() <= now) continue;
                markerDao.create(marker);
            }
            return null;
        });
        // Removes the entry only if it is still this snapshot, so a newer save that arrived during
        // the transaction stays pending.
        latest.remove(holder, state);
    }

    private void flush(UUID holder) throws SQLException {
        SavedState state = latest.get(holder);
        if (state != null) write(state);
    }

    private void flushAll() throws SQLException {
        // Iterates a copy, since each successful write removes its entry from latest.
        for (SavedState state : List.copyOf(latest.values())) write(state);
    }

    /**
     * Stores only enabled = false and last_seen_at on an existing row, keeping its settings and
     * markers. A missing row is created from config defaults.
     */
    public void disableMinimap(Player holder) throws SQLException {
        synchronized (writes) {
            flush(holder.getUniqueId());
            // Re-entering the writes monitor through queryPlayer is allowed, and its flush finds
            // nothing left to write.
            DatabasePlayerModel saved = queryPlayer(holder);
            if (saved == null) {
                saved = new DatabasePlayerModel();
                saved.setHolder(holder.getUniqueId());
                saved.setPosition(Config.instance().defaultPosition);
                saved.setSize(Config.instance().defaultSize);
                saved.setShape(Config.instance().defaultShape);
                saved.setDangerRingEnabled(Config.instance().defaultDangerRingEnabled);
                saved.setFogStylingEnabled(Config.instance().defaultFogStylingEnabled);
            }
            saved.setEnabled(false);
            saved.setLastSeenAt(System.currentTimeMillis());
            playerDao.createOrUpdate(saved);
        }
    }

    /**
     * Same as disableMinimap except that the row is marked enabled.
     */
    public void enableMinimap(Player holder) throws SQLException {
        synchronized (writes) {
            flush(holder.getUniqueId());
            DatabasePlayerModel saved = queryPlayer(holder);
            if (saved == null) {
                saved = new DatabasePlayerModel();
                saved.setHolder(holder.getUniqueId());
                saved.setPosition(Config.instance().defaultPosition);
                saved.setSize(Config.instance().defaultSize);
                saved.setShape(Config.instance().defaultShape);
                saved.setDangerRingEnabled(Config.instance().defaultDangerRingEnabled);
                saved.setFogStylingEnabled(Config.instance().defaultFogStylingEnabled);
            }
            saved.setEnabled(true);
            saved.setLastSeenAt(System.currentTimeMillis());
            playerDao.createOrUpdate(saved);
        }
    }

    /**
     * Deletes the player's marker rows whose expires_at is set and not greater than now, and
     * returns how many went. last_seen_at is also set to now, which counts toward the retention
     * check in cleanupExpiredData.
     */
    public int removeExpiredMarkersForPlayer(UUID holder, long now) throws SQLException {
        synchronized (writes) {
            flush(holder);
            DeleteBuilder<DatabaseMarkerModel, Integer> expiredMarkers = markerDao.deleteBuilder();
            expiredMarkers.where().eq("player_id", holder)
                    .and().isNotNull("expires_at")
                    .and().le("expires_at", now);
            int removed = expiredMarkers.delete();
            DatabasePlayerModel saved = queryPlayer(holder);
            if (saved != null) {
                saved.setLastSeenAt(now);
                playerDao.update(saved);
            }
            return removed;
        }
    }

    /**
     * The returned count adds expired marker rows to removed players. A removed player's own
     * markers are deleted but not counted.
     */
    public int cleanupExpiredData(long now) throws SQLException {
        synchronized (writes) {
            flushAll();
            int removed = 0;
            DeleteBuilder<DatabaseMarkerModel, Integer> expiredMarkers = markerDao.deleteBuilder();
            expiredMarkers.where().isNotNull("expires_at").and().le("expires_at", now);
            removed += expiredMarkers.delete();
            int retentionDays = Config.instance().dataRetention.playerDataDays;
            // A retention of 0 or less turns off player deletion.
            if (retentionDays > 0) {
                // The long cast prevents int overflow: 30 days gives 30 × 24 × 60 × 60 × 1000 =
                // 2,592,000,000 ms, which is above the int maximum.
                long cutoff = now - ((long) retentionDays * 24L * 60L * 60L * 1000L);
                for (DatabasePlayerModel player : playerDao.queryForAll()) {
                    Long lastSeenAt = player.getLastSeenAt();
                    // Rows with no last_seen_at are never expired by age.
                    if (lastSeenAt == null || lastSeenAt >= cutoff) continue;
                    DeleteBuilder<DatabaseMarkerModel, Integer> playerMarkers = markerDao.deleteBuilder();
                    playerMarkers.where().eq("player_id", player.getHolder());
                    playerMarkers.delete();
                    playerDao.deleteById(player.getHolder());
                    removed++;
                }
            }
            return removed;
        }
    }

    /**
     * Stops new saves, lets the writer finish its queue, then writes anything still pending and
     * closes the pool.
     */
    public void close() throws Exception {
        synchronized (queueLock) {
            // Set together with shutdown under queueLock, so no queueSave can submit a task after
            // shutdown.
            closing = true;
            writer.shutdown();
        }
        // On timeout the exception is thrown before the final flush, and the connection pool stays
        // open.
        if (!writer.awaitTermination(10L, TimeUnit.SECONDS))
            throw new IllegalStateException("Minimap writer did not finish before shutdown");
        synchronized (writes) {
            // Covers snapshots whose earlier writes failed, so they get one last try before the
            // pool closes.
            flushAll();
            connectionSource.close();
        }
    }

    /**
     * One player's row plus the full set of markers that replaces their stored markers on write.
     */
    private record SavedState(DatabasePlayerModel player, List<DatabaseMarkerModel> markers) {}
}
